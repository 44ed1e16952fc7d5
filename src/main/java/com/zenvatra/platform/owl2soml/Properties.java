/*
 * Collects the RDF properties of the loaded model into Property objects keyed by IRI and turns
 * them into SOML property maps. collect must run first. It gathers each IRI typed with one of
 * PROP_CLASSES, drops the excluded ones, builds a Property from each IRI's label, description and
 * type statements, and then links inverse pairs. toSomlProps, values, get and add then read or
 * extend that same map. Warnings go into the messages list that the caller passes in.
 */
package com.zenvatra.platform.owl2soml;

import static com.zenvatra.platform.owl2soml.Constants.PROP_CLASSES;
import static com.zenvatra.platform.owl2soml.Owl2SomlConverter.Message.warning;
import static com.zenvatra.platform.owl2soml.Utils.RDF_TYPE;
import static com.zenvatra.platform.owl2soml.Utils.isExcludedProp;
import static com.zenvatra.platform.owl2soml.Utils.objectsAreIris;
import static com.zenvatra.platform.owl2soml.Utils.putIfNotNull;
import static com.zenvatra.platform.owl2soml.Utils.subjectsAreIris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;

public class Properties {

    private final Data data;
    private List<Owl2SomlConverter.Message> messages;
    /**
     * Keyed by property IRI. collect uses put, so it replaces any entry already there, while add
     * keeps an existing entry.
     */
    private Map<IRI, Property> props = new HashMap<>();

    Properties(Data data, List<Owl2SomlConverter.Message> messages) {
        this.data = data;
        this.messages = messages;
    }

    void collect() {
        Set<IRI> propIris = findAllPropsInTheModel();
        for (IRI prop : propIris) {
            props.put(prop, buildPropObject(prop));
        }
        setInverseOf();
    }

    Map<String, Object> toSomlProps() {
        // The TreeMap sorts the output by property name. Two IRIs with the same name collapse into
        // one entry, and the one visited last in HashMap order wins.
        Map<String, Object> somlProps = new TreeMap<>();
        for (Property prop : props.values()) {
            somlProps.put(prop.getName(), prop.somlObject());
        }
        return somlProps;
    }

    List<Property> values() {
        // Returns a new list, so changing it leaves the map unchanged.
        return new ArrayList<>(props.values());
    }

    Property get(IRI iri) {
        return props.get(iri);
    }

    void add(IRI iri) {
        // Creates a bare Property, with only its name and short IRI, when the IRI is unknown; an
        // entry that collect already filled is left as it is.
        props.computeIfAbsent(iri, key -> new Property(key));
    }

    private Property buildPropObject(IRI propIri) {
        Property prop = new Property(propIri);

        data.getLabel(propIri).ifPresent(prop::setLabel);
        data.getDescription(propIri).ifPresent(prop::setDescription);
        // rdfProp reuses the short form of the IRI.
        prop.setRdfProp(prop.shortIri);
        // A property not typed owl:FunctionalProperty gets max "inf", so it is multi-valued. A
        // functional one keeps max null, so no max key appears in its output.
        if (!data.hasStatement(propIri, RDF_TYPE, iri("owl:FunctionalProperty"))) {
            prop.setMax("inf");
        }
        if (data.hasStatement(propIri, RDF_TYPE, iri("owl:SymmetricProperty"))) {
            prop.setSymmetric(true);
        }
        return prop;
    }

    private void setInverseOf() {
        for (Property property : props.values()) {
            // Only the first owl:inverseOf or schema:inverseOf statement whose object is an IRI is
            // used; any others are ignored.
            Optional<Statement> inverseOf = data.getFirstStatement(property.getIri(), Arrays.asList(iri("owl:inverseOf"), iri("schema:inverseOf")), objectsAreIris());
            if (inverseOf.isPresent()) {
                IRI scndProp = (IRI) inverseOf.get().getObject();
                // Both sides are linked. So if a later pair involves the same property, it
                // replaces that property's earlier link, and the result follows HashMap iteration
                // order.
                if (props.containsKey(scndProp)) {
                    Property inverseOfProp = props.get(scndProp);
                    property.setInverseOf(inverseOfProp);
                    inverseOfProp.setInverseOf(property);
                } else {
                    // The target was not collected as a property, so no link is made and only a
                    // warning is recorded.
                    messages.add(warning("property.inverseOf.undefined", scndProp.stringValue(), property.getName()));
                }
            }
        }
    }

    private Set<IRI> findAllPropsInTheModel() {
        // The LinkedHashSet drops duplicates when an IRI is typed with several property classes,
        // and it keeps first-seen order.
        Set<IRI> props = new LinkedHashSet<>();
        for (IRI propClass : PROP_CLASSES) {
            data.getAllStatements(null, RDF_TYPE, propClass, subjectsAreIris(), statement -> props.add((IRI) statement.getSubject()));
        }
        props.removeIf(isExcludedProp());
        return props;
    }

    private IRI iri(String string) {
        return data.iri(string);
    }

    /**
     * An inner, non-static class, because its constructor reads the enclosing Properties' data to
     * derive the name and short IRI. Fields left null are omitted from somlObject.
     */
    class Property {
        private IRI iri;
        private String name;
        private String shortIri;
        private String label;
        private String description;
        private String rdfProp;
        private Integer min;
        private String max;
        private Boolean symmetric;
        private String range;
        private String kind;
        private Property inverseOf;

        Property(IRI iri) {
            this.iri = iri;
            this.name = data.gqlName(iri.stringValue());
            this.shortIri = data.shortIri(iri.stringValue());
        }

        Map<String, Object> somlObject() {
            Map<String, Object> object = new TreeMap<>();
            putIfNotNull(object, "label", label);
            putIfNotNull(object, "descr", description);
            putIfNotNull(object, "rdfProp", rdfProp);
            putIfNotNull(object, "min", min);
            putIfNotNull(object, "max", max);
            putIfNotNull(object, "symmetric", symmetric);
            putIfNotNull(object, "range", range);
            putIfNotNull(object, "kind", kind);
            // The inverse is written as the other property's name. Embedding its somlObject would
            // recurse forever, because the two members of an inverse pair point at each other.
            if (inverseOf != null) {
                object.put("inverseOf", inverseOf.getName());
            }
            return object;
        }

        IRI getIri() {
            return iri;
        }

        String getName() {
            return name;
        }

        String getShortIri() {
            return shortIri;
        }

        void setLabel(String label) {
            this.label = label;
        }

        void setDescription(String description) {
            this.description = description;
        }

        void setRdfProp(String rdfProp) {
            this.rdfProp = rdfProp;
        }

        void setMax(String max) {
            this.max = max;
        }

        public void setMin(Integer min) {
            this.min = min;
        }

        void setSymmetric(Boolean symmetric) {
            this.symmetric = symmetric;
        }

        public String getRange() {
            return range;
        }

        void setRange(String range) {
            this.range = range;
        }

        void setKind(String kind) {
            this.kind = kind;
        }

        void setInverseOf(Property inverseOf) {
            this.inverseOf = inverseOf;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
