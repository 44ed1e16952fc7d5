/*
 * Wraps an RDF4J Model together with the prefixes in use and the shared message list, and answers
 * the converter's queries against it. Most queries call model.filter, where null stands for any
 * subject, predicate or object, then pass the result through the given Predicate filters via
 * filterStream before collecting or streaming it. It also flattens RDF lists and owl:unionOf
 * chains, resolves short names to cached IRIs, and derives GraphQL names, which depend on the
 * vocabulary IRI taken from the prefixes. Warnings such as ambiguous labels are appended to the
 * shared list.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.Prefixes;
import com.zenvatra.platform.owl2soml.Owl2SomlConverter.Message;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

import static com.zenvatra.platform.owl2soml.Constants.DESCR_PROPS;
import static com.zenvatra.platform.owl2soml.Constants.ESCAPE_CHARS;
import static com.zenvatra.platform.owl2soml.Constants.LABEL_PROPS;
import static com.zenvatra.platform.owl2soml.Owl2SomlConverter.Message.warning;
import static java.util.stream.Collectors.toList;

/**
 * Data object containing the source model data, the default prefixes used and the converter messages.
 */
public class Data {

    private static final ValueFactory vf = SimpleValueFactory.getInstance();
    /**
     * Keyed by the short name passed to iri(), so each name is resolved once and later calls
     * return the same IRI object.
     */
    private Map<String, IRI> iriCache = new HashMap<>();

    private Model model;
    private Prefixes prefixes;
    private List<Message> messages;
    private String vocabIri;

    Data(Model model, Prefixes prefixes, List<Message> messages) {
        this.model = model;
        this.prefixes = prefixes;
        this.messages = messages;

    }

    /** @return the vocabulary IRI used */
    String getVocabIri() {
        // Looked up on first use; if the lookup gives null, it is tried again on the next call.
        if (vocabIri == null) {
            vocabIri = prefixes.get(prefixes.getVocabPrefix().orElse(null));
        }
        return vocabIri;
    }

    /** A Label is a human readable name for a resource. There may be several qualified labels, e.g.
     * rdfs:label, skos:prefLabel, dct:title...
     *
     * @param iri of an entity
     * @return the first of the entity's labels in sorted order; a warning is added when there are several
     */
    Optional<String> getLabel(IRI iri) {
        // Labels from every LABEL_PROPS predicate that pass Utils.objectsAreEnStrings are sorted,
        // so the pick is stable: for "Car" and "Automobile", "Automobile" is returned and a
        // warning lists both.
        List<String> labels = streamOfFilteredObjects(iri, LABEL_PROPS, null, Utils.objectsAreEnStrings())
                .sorted()
                .collect(toList());
        if (labels.isEmpty()) {
            return Optional.empty();
        }
        if (labels.size() > 1) {
            messages.add(warning("label.ambiguous", gqlName(iri.stringValue()), labels, labels.get(0)));
        }
        return Optional.of(labels.get(0));
    }

    /** A Description is a statement or text describing a resource. There may be several qualified descriptions,
     * e.g. rdfs:comment, skos:definition, skos:description, ...
     * @param iri of an entity
     * @return the text
     */
    Optional<String> getDescription(IRI iri) {
        // All description texts are merged into one string, separated by ". ".
        return getJoinedProperty(iri, DESCR_PROPS, ". ", Utils.objectsAreEnStrings());
    }

    private Optional<String> getJoinedProperty(Resource subject, Set<IRI> predicates, String delimiter, Predicate<Statement> ... filters) {
        // Values are made distinct and sorted after Utils.removeTrailingDots, so repeated texts
        // appear once and the order doesn't depend on the model; e.g. texts "b" and "a" give "a.
        // b".
        String joined = streamOfFilteredObjects(subject, predicates, null, filters)
                .map(Utils.removeTrailingDots())
                .distinct()
                .sorted()
                .collect(Collectors.joining(delimiter));
        // No matching statement yields an empty string, reported as an empty Optional.
        if (!joined.isEmpty()) {
            return Optional.of(joined);
        }
        return Optional.empty();
    }

    Optional<Statement> getFirstStatement(Resource subject, IRI predicate, Predicate<Statement> ... filters) {
        return getFirstStatement(subject, Collections.singletonList(predicate), filters);
    }

    Optional<Statement> getFirstStatement(Resource subject, Collection<IRI> predicates, Predicate<Statement> ... filters) {
        // Predicates are tried in collection order, so the result is the first match for the
        // earliest predicate that has one; all matches are gathered before the first is taken.
        List<Statement> statements = predicates
                .stream()
                .flatMap(pred -> filterStream(model.filter(subject, pred, null).stream(), filters))
                .collect(Collectors.toList());
        if (!statements.isEmpty()) {
            return Optional.of(statements.get(0));
        }
        return Optional.empty();
    }

    /**
     * Return as a List all the statements for a given subject/predicate/object.
     * @param subject or null
     * @param predicate or null
     * @param object or null
     * @param filters predicates
     * @return the resulting List of statements
     */
    Collection<Statement> getAllStatements(Resource subject, IRI predicate, Resource object, Predicate<Statement> ... filters) {
        // Null arguments act as wildcards; distinct drops equal statements.
        return filterStream(
                model.filter(subject, predicate, object).stream(), filters)
                .distinct()
                .collect(Collectors.toList());
    }

    Collection<Statement> getAllStatementsForMultiplePredicated(Resource subject, Collection<IRI> predicates, IRI object, Predicate<Statement> ... filters) {
        // Results for each predicate are concatenated in collection order before duplicates are
        // dropped.
        return predicates.stream().flatMap(
                predicate -> filterStream(model.filter(subject, predicate, object).stream(), filters))
                .distinct()
                .collect(Collectors.toList());
    }

    Collection<Statement> getAllStatementsForMultipleObjects(Resource subject, IRI predicate, Collection<IRI> objects, Predicate<Statement> ... filters) {
        // Same pattern over several objects; Classes uses it to find subjects typed by any of the
        // class types.
        return objects.stream().flatMap(
                object -> filterStream(model.filter(subject, predicate, object).stream(), filters))
                .distinct()
                .collect(Collectors.toList());
    }

    boolean hasStatement(Resource subject, IRI predicate, Value ... objects) {
        return hasStatement(subject, Collections.singletonList(predicate), objects);
    }

    boolean hasStatement(Resource subject, Collection<IRI> predicates, Value ... objects) {
        // True if any given object is found under any given predicate for the subject; with no
        // objects passed it is always false.
        return Arrays.stream(objects)
               .flatMap(object -> streamOfFilteredObjects(subject, predicates, object))
               .findFirst()
               .isPresent();
    }

    Stream<String> streamOfFilteredObjects(Resource subject, Collection<IRI> predicates, Value object, Predicate<Statement> ... filters) {
        Stream<Statement> stream = predicates
                 .stream()
                 .flatMap(s -> model.filter(subject, s, object).stream());
        stream = filterStream(stream, filters);
        // Yields only the string value of each matching object.
        return stream.map(Statement::getObject).map(Value::stringValue);
    }

    Stream<Statement> filterStream(Stream<Statement> stream, Predicate<Statement>[] filters) {
        // Filters are chained, so a statement must pass all of them; an empty array leaves the
        // stream unchanged.
        for (Predicate<Statement> filter : filters) {
            stream = stream.filter(filter);
        }
        return stream;
    }

    List<Value> expandOverUnionOf(List<Value> subjects) {
        // RDF lists are flattened first, so a list of classes counts as its members.
        subjects = subjects.stream().flatMap(sub -> expandList(sub).stream()).collect(Collectors.toList());
        List<Value> unionClasses = new LinkedList<>();
        for (Value subject : subjects) {
            // Only resources can carry owl:unionOf; literals are kept but not searched.
            if (subject instanceof Resource) {
                unionClasses.addAll(getAllStatements((Resource) subject, iri("owl:unionOf"), null)
                        .stream()
                        .map(Statement::getObject)
                        .collect(Collectors.toList()));
            }
        }
        // Recursion ends when no subject carries owl:unionOf. The result keeps the union node as
        // well as its members: for [U] where U owl:unionOf the list (A B), the result is [U, A,
        // B].
        if (unionClasses.isEmpty()) {
            return subjects;
        } else {
            List<Value> combined = new LinkedList<>(subjects);
            combined.addAll(expandOverUnionOf(unionClasses));
            return combined;
        }
    }

    Collection<Value> expandList(Value value) {
        // Literals are returned as single items.
        if (!(value instanceof Resource)) {
            return Collections.singletonList(value);
        }
        // rdf:nil ends an RDF list and gives no items.
        if (value.equals(iri("rdf:nil"))) {
            return Collections.EMPTY_LIST;
        }
        Resource list = (Resource) value;
        Optional<Statement> first = getFirstStatement(list, iri("rdf:first"));
        // A resource without rdf:first is not treated as a list node and is returned as itself.
        if (!first.isPresent()) {
            return Collections.singletonList(list);
        }
        List<Value> result = new LinkedList<>();
        result.add(first.get().getObject());
        // Follows rdf:rest recursively; e.g. node L1 (first A, rest L2) and L2 (first B, rest
        // rdf:nil) give [A, B]. A node without rdf:rest ends the list after its first item.
        Optional<Statement> next = getFirstStatement(list, iri("rdf:rest"));
        if (!next.isPresent()) {
            return result;
        }
        result.addAll(expandList(next.get().getObject()));
        return result;
    }

    IRI iri(String iri) {
        // Resolves short forms such as "owl:unionOf" through the prefixes; the result is cached
        // per input string.
        return iriCache.computeIfAbsent(iri, key -> vf.createIRI(prefixes.toIri(key)));
    }

    String shortIri(String iri) {
        return prefixes.toShortIri(iri);
    }

    /** From an iri take the local name if it is in the vocabulary, otherwise the short iri, with dots removed.
     *
     * @param iriString to extract the name from
     * @return the name
     */
    String gqlName(String iriString) {
        String className;
        // The input goes through prefixes.toIri before the test against the vocabulary IRI; inside
        // that namespace toName gives the name, elsewhere the short IRI is used.
        if (prefixes.toIri(iriString).startsWith(getVocabIri())) {
            className = prefixes.toName(iriString);
        } else {
            className = prefixes.toShortIri(iriString);
        }
        // Every dot is removed, e.g. "ex.org:Item" becomes "exorg:Item".
        className = ESCAPE_CHARS.matcher(className).replaceAll("");
        return className;
    }
}
