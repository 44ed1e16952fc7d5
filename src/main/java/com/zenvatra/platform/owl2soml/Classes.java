/*
 * Collects the classes of an RDF model and renders them as sorted SOML entries. collect() must run
 * before the other lookups. It gathers subjects typed rdfs:Class or owl:Class and drops any typed
 * schema:DataType. It then reduces each class's rdfs:subClassOf links to one chosen parent and
 * inserts an abstract "...Interface" class for every chosen parent, which that parent and its
 * children then inherit. Classes are held twice, by IRI and by GraphQL name; the name index is
 * filled last so the generated interfaces appear in it too. Each Class takes its names from the
 * shared Data and can gain properties before toSomlObjects builds the output map.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.platform.owl2soml.Owl2SomlConverter.Message;
import com.zenvatra.platform.owl2soml.Properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

import static com.zenvatra.platform.owl2soml.Constants.CLASSES;
import static com.zenvatra.platform.owl2soml.Owl2SomlConverter.Message.warning;
import static com.zenvatra.platform.owl2soml.Utils.putIfNotNull;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Class and interface collector.
 *
 */
public class Classes {

    /**
     * Shared factory used to mint the IRIs of generated interface classes.
     */
    private static final ValueFactory vf = SimpleValueFactory.getInstance();

    public static final String INTERFACE_SUFFIX = "Interface";

    private final Data data;
    /**
     * Shared with the caller; ambiguity warnings are appended here rather than thrown.
     */
    private final List<Message> messages;
    /**
     * Primary index; classes created during the hierarchy step are added here only, and are copied
     * to the name index at the end of collect.
     */
    private Map<IRI, Class> classesByIri = new HashMap<>();
    /**
     * TreeMap, so values() and toSomlObjects iterate in name order; two IRIs with the same GraphQL
     * name leave only the one put last.
     */
    private Map<String, Class> classesByName = new TreeMap<>();

    Classes(Data data, List<Message> messages) {
        this.data = data;
        this.messages = messages;
    }

    /**
     * The order is required: the hierarchy step reads the explicit classes to choose parents, and
     * the name index must be built after both steps so it includes the interfaces.
     */
    void collect() {
        findExplicitClassesInModel();
        createSuperClasses();
        classesByIri.values().forEach(clazz -> classesByName.put(clazz.getName(), clazz));
    }

    Collection<Class> values() {
        // Returns a copy, so callers can't change the index through it.
        return new ArrayList<>(classesByName.values());
    }

    Class get(String name) {
        return classesByName.get(name);
    }

    Class get(IRI iri) {
        return classesByIri.get(iri);
    }

    /**
     * Registers the new class under both keys, replacing any entry already held under the same IRI
     * or name.
     */
    Class add(IRI iri) {
        Class clazz = new Class(iri);
        classesByIri.put(iri, clazz);
        classesByName.put(clazz.getName(), clazz);
        return clazz;
    }

    boolean contains(IRI iri) {
        return classesByIri.containsKey(iri);
    }

    /**
     * Build the object model which represents the resulting SOML.
     *
     * @return Map containing all classes and properties of the SOML file
     */
    Map<String, Object> toSomlObjects() {
        // Keys are class names, so the output is sorted by name.
        Map<String, Object> somlObjects = new TreeMap<>();
        for (Class clazz : classesByName.values()) {
            somlObjects.put(clazz.getName(), clazz.toSomlObject());
        }
        return somlObjects;
    }

    private void findExplicitClassesInModel() {
        // A set, so a subject typed both rdfs:Class and owl:Class is kept once.
        Set<IRI> classesIris = new HashSet<>();
        data.getAllStatementsForMultipleObjects(null, Utils.RDF_TYPE, CLASSES, Utils.subjectsAreValidClasses()).forEach(
                statement -> classesIris.add((IRI) statement.getSubject()));
        // Subjects also typed schema:DataType are removed from the class set.
        data.getAllStatements(null, Utils.RDF_TYPE, iri("schema:DataType"), Utils.subjectsAreIris()).forEach(
                statement -> classesIris.remove(statement.getSubject()));
        // Keys come from a set, so toMap meets no duplicate keys.
        classesByIri.putAll(classesIris
                .stream()
                .collect(Collectors.toMap(iri -> iri, iri -> new Class(iri))));
    }

    /**
     * Make sure we are left with version of all subClassOf relations suitable for GraphQL (i.e. which are {@literal 1-to-1})
     * - collecting all the pairs of "class - chosen parent class", warning when a class has more than <b>one</b> parent
     * - extracting all the classes whose parent is not a subclass itself
     * - creating an abstract interface for every such parent, inherited by the parent and its children,
     * until there are no classes left
     */
    private void createSuperClasses() {
        // Each pass removes at least one entry from the map or clears it, so the loop ends.
        // Parents are handled top-down: for A subClassOf B and B subClassOf C, the first pass
        // takes only B (its parent C is not a child), giving C and B the parent CInterface. The
        // second pass takes A and creates BInterface, which inherits CInterface, the parent B
        // already had.
        Map<Class, IRI> clasesWithParents = createParentChildMap();
        while (!clasesWithParents.isEmpty()) {
            Map<Class, IRI> mostSignificantClasses = extractMostSignificantClasses(clasesWithParents);
            processChildParentMap(mostSignificantClasses);
        }
    }

    private Map<Class, IRI> createParentChildMap() {
        Map<Class, IRI> clasesWithParents = new HashMap<>();
        for (Class concreteClass : classesByIri.values()) {
            // Parents are sorted by short IRI so the choice below does not depend on model order.
            List<IRI> parentClasses = data.getAllStatements(concreteClass.getIri(), iri("rdfs:subClassOf"), null, Utils.objectsAreValidClasses())
                    .stream()
                    .map(Statement::getObject)
                    .map(IRI.class::cast)
                    .sorted(comparing(val -> data.shortIri(val.toString())))
                    .collect(toList());
            // Classes without any parent get no entry and keep a null parent unless they later
            // serve as a parent.
            if (parentClasses.isEmpty()) {
                continue;
            }
            IRI chosenParent = null;
            // The first parent that is itself a collected class wins; e.g. for sorted parents
            // ex:Animal (not collected) and ex:Zebra (collected), ex:Zebra is chosen. If none is
            // collected, the first in sorted order is used.
            for (IRI parentClass : parentClasses) {
                if (classesByIri.containsKey(parentClass)) {
                    chosenParent = parentClass;
                    break;
                }
            }
            if (chosenParent == null) {
                chosenParent = parentClasses.get(0);
            }
            clasesWithParents.put(concreteClass, chosenParent);
            // Any class with two or more parents triggers a warning naming all of them and the one
            // chosen.
            if (parentClasses.size() > 1) {
                messages.add(warning("parent.ambiguous", concreteClass.getName(),
                        parentClasses.stream().map(Value::stringValue).map(data::gqlName).collect(toList()),
                        data.gqlName(chosenParent.stringValue())));
            }
        }
        return clasesWithParents;
    }

    private Map<Class, IRI> extractMostSignificantClasses(Map<Class, IRI> clasesWithParents) {
        // IRIs of classes still waiting to be processed; an entry whose parent is in this set must
        // wait until that parent has been handled.
        Set<IRI> children = clasesWithParents.keySet().stream().map(Class::getIri).collect(toSet());
        Map<Class, IRI> mostSignificant = new HashMap<>();
        for (Map.Entry<Class, IRI> pair : clasesWithParents.entrySet()) {
            IRI parent = pair.getValue();
            if (!children.contains(parent)) {
                mostSignificant.put(pair.getKey(), pair.getValue());
            }
        }
        if (mostSignificant.isEmpty()) {
            // every remaining parent is itself a subclass (a cycle), so take all remaining classes at once
            mostSignificant.putAll(clasesWithParents);
            clasesWithParents.clear();
            return mostSignificant;
        }
        // Removes the returned entries from the caller's map, which is what moves the loop in
        // createSuperClasses forward.
        mostSignificant.keySet().forEach(clasesWithParents::remove);
        return mostSignificant;
    }

    private void processChildParentMap(Map<Class, IRI> mostSignificantClasses) {
        for (Map.Entry<Class, IRI> classParentPair : mostSignificantClasses.entrySet()) {
            IRI parentIri = classParentPair.getValue();
            // One interface per parent IRI; the containsKey check means siblings sharing a parent
            // reuse the same interface.
            IRI chosenParentInterfaceIri = vf.createIRI(parentIri.stringValue() + INTERFACE_SUFFIX);
            if (!classesByIri.containsKey(chosenParentInterfaceIri)) {
                createSuperClass(parentIri, chosenParentInterfaceIri);
            }
            Class subClass = classParentPair.getKey();
            // The child inherits the interface, not the concrete parent class.
            subClass.setParent(classesByIri.get(chosenParentInterfaceIri));
        }
    }

    private void createSuperClass(IRI concreteClassIri, IRI classInterfaceIri) {
        // A parent that was never collected as an explicit class is created here, so it still gets
        // an entry and an interface.
        Class concreteClass = classesByIri.computeIfAbsent(concreteClassIri, iri -> new Class(iri));
        Class classInterface = new Class(classInterfaceIri);
        classInterface.setAbstract(true);
        classInterface.setDescription("Abstract superclass of " + data.gqlName(concreteClassIri.stringValue()));
        // The interface takes over the parent the concrete class already had, keeping the chain to
        // higher levels once the concrete class is repointed below.
        if (concreteClass.getParent() != null) {
            classInterface.setParent(concreteClass.getParent());
        }
        // Registered by IRI only; collect adds it to the name index later.
        classesByIri.put(classInterface.getIri(), classInterface);
        concreteClass.setParent(classInterface);
        // superClass is set only here, on the concrete class that an interface was made for.
        concreteClass.setSuperClass(classInterface);
    }

    private IRI iri(String iri) {
        return data.iri(iri);
    }

    /**
     * Inner (non-static) class so it can use the enclosing Data to derive its short IRI and
     * GraphQL name once, at construction.
     */
    class Class {
        private IRI iri;
        private String shortIri;
        private String gqlName;
        private boolean isAbstract = false;
        private Class parent;
        private Class superClass;
        /**
         * Null until the first property is added; toSomlObject then omits "props" entirely.
         */
        private Map<String, Property> properties;

        private String kind;
        private String type;
        private String label;
        private String description;

        Class(IRI iri) {
            this.iri = iri;
            this.shortIri = data.shortIri(iri.stringValue());
            this.gqlName = data.gqlName(iri.stringValue());
        }

        /**
         * Build the object which represents the SOML class.
         *
         * @return Object representing a SOML entry
         */
        Map<String, Object> toSomlObject() {

            // TreeMap, so the keys of each entry come out sorted.
            Map<String, Object> object = new TreeMap<>();
            putIfNotNull(object, "kind", kind);
            putIfNotNull(object, "type", type);
            putIfNotNull(object, "label", label);
            putIfNotNull(object, "descr", description);
            if (parent != null) {
                // Written as the parent's name; for children of a processed parent this is the
                // interface name.
                object.put("inherits", parent.getName());
            }
            if (properties != null) {
                Map<String, Object> props = new TreeMap<>();
                // Properties are rekeyed by name into a TreeMap, so output order is sorted rather
                // than insertion order.
                properties.values().forEach(prop -> props.put(prop.getName(), prop.somlObject()));
                object.put("props", props);
            }
            return object;
        }

        IRI getIri() {
            return iri;
        }

        String getShortIri() {
            return shortIri;
        }

        String getName() {
            return gqlName;
        }

        public Class getParent() {
            return parent;
        }

        void setParent(Class parent) {
            this.parent = parent;
        }

        Class getSuperClass() {
            return superClass;
        }

        void setSuperClass(Class superClass) {
            this.superClass = superClass;
        }

        boolean isAbstract() {
            return isAbstract;
        }

        void setAbstract(boolean anAbstract) {
            isAbstract = anAbstract;
        }

        void addProperty(Property property) {
            if (properties == null) {
                properties = new LinkedHashMap<>();
            }
            properties.put(property.getName(), property);
        }

        Property getOrAddProperty(IRI propIri, Supplier<Property> supplier) {
            if (properties == null) {
                properties = new LinkedHashMap<>();
            }
            // Lookup is by the GraphQL name of the property IRI; the supplier is called only when
            // that name is absent, and its result is stored under it.
            String propName = data.gqlName(propIri.stringValue());
            return properties.computeIfAbsent(propName, key -> supplier.get());
        }

        public String getKind() {
            return kind;
        }

        public void setKind(String kind) {
            this.kind = kind;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return gqlName;
        }

    }
}
