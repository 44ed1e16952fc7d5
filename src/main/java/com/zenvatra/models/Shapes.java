/*
 * Holds a schema's object shapes keyed by name in insertion order and turns their declared
 * inheritance into full per-shape property sets. expand must run first: it binds the owning schema
 * and fills in default ids, labels and type properties. It then walks the inheritance tree several
 * times, leaf-to-root and root-to-leaf, merging parent, base, Object and Nameable properties, and
 * finally computes each shape's complete property list from getHierarchy. The parent-to-child
 * index and the type-descriptor set are lazily built caches, and expand rebuilds the index. A
 * ModelTracker records which keys were put, and toYaml prints only tracked, non-synthetic shapes.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Shapes extends LinkedHashMap<String, Shape> implements ContainedIn<SomlSchema>, TrackedModel, YamlRepresentable, Sanitizable {
    public static final String OBJECT = "Object";
    public static final String NAMEABLE = "Nameable";
    public static final String LITERAL = "Literal";
    public static final String MUTATION_RESPONSE = "MutationResponse";
    public static final String HEALTH_CHECK = "HealthCheck";
    public static final String SERVICE = "_Service";
    public static final String AFFECTED_COUNT_TYPENAME = "AffectedCount";
    public static final String AFFECTED_OBJECTS_TYPENAME = "AffectedObjects";
    public static final Set<String> AFFECTED_TYPES = Stream.of(AFFECTED_COUNT_TYPENAME, AFFECTED_OBJECTS_TYPENAME)
            .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
    public static final Set<String> SYSTEM_SHAPES = Stream.of(OBJECT, NAMEABLE, LITERAL,
                    MUTATION_RESPONSE, HEALTH_CHECK, SERVICE, AFFECTED_COUNT_TYPENAME, AFFECTED_OBJECTS_TYPENAME)
            .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
    /**
     * Shapes in this set get no implicit Object ancestor in getHierarchy and are not listed under
     * Object in getParentToChildMapping; HealthCheck and _Service are system shapes but are not
     * here, so they do inherit Object.
     */
    public static final Set<String> TYPES_THAT_NOT_INHERIT_OBJECT = Stream.of(LITERAL, NAMEABLE, OBJECT,
                    MUTATION_RESPONSE, AFFECTED_COUNT_TYPENAME, AFFECTED_OBJECTS_TYPENAME)
            .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
    /**
     * Set only by expand, so getSoTypeDescriptors, resolveShape and the consumers that call
     * getContainedIn need expand to have run.
     */
    private transient SomlSchema schema;
    /**
     * Null means the index must be rebuilt on the next getParentToChildMapping call; expand clears
     * it before changing ids and names.
     */
    private Map<String, List<Shape>> parentToChildMapping;
    private Set<String> typeDescriptors;
    /**
     * Only the no-argument constructor swaps this for a tracking instance; the boolean constructor
     * keeps this default whatever flag it is given.
     */
    private transient ModelTracker tracker = ModelTracker.notTracked();

    public Shapes() {
        this.tracker = ModelTracker.tracked();
    }

    public Shapes(final boolean notTrack) {
        // A secondary constructor with extra signature that leaves the Shapes not tracked
    }


    /**
     * Recurses through the child index and collects descendants, with the LinkedHashSet keeping
     * first-seen order and dropping repeats. Example: B inherits A and C inherits B, so
     * getSubTypes("A") yields [B, C].
     */
    public Collection<Shape> getSubTypes(final String id) {
        final List<Shape> children = getParentToChildMapping().getOrDefault(id, Collections.emptyList());
        final Set<Shape> shapesTree = new LinkedHashSet<>(children);
        for (final Shape shape : children) {
            shapesTree.addAll(getSubTypes(shape.getId()));
        }

        return shapesTree;
    }

    /**
     * Each shape is listed under its declared parent when its hierarchy is valid, under Object
     * unless it is in TYPES_THAT_NOT_INHERIT_OBJECT, and under Nameable if it has a name, so one
     * shape can appear in up to three lists.
     */
    public Map<String, List<Shape>> getParentToChildMapping() {
        if (parentToChildMapping == null) {
            synchronized (this) {
                final Map<String, List<Shape>> mapping = new LinkedHashMap<>();
                for (final Shape value: values()) {
                    if (value.getInherits() != null && !value.isHierarchyInvalid(this)) {
                        mapping.computeIfAbsent(value.getInherits(), k -> new LinkedList<>()).add(value);
                    }
                    if (!TYPES_THAT_NOT_INHERIT_OBJECT.contains(value.getId())) {
                        mapping.computeIfAbsent(OBJECT, k -> new LinkedList<>()).add(value);
                    }
                    if (value.getName() != null) {
                        mapping.computeIfAbsent(NAMEABLE, k -> new LinkedList<>()).add(value);
                    }
                }
                // Both the lists and the outer map are made unmodifiable, so callers cannot alter
                // the cached index.
                mapping.replaceAll((parent, children) -> Collections.unmodifiableList(children));
                parentToChildMapping = Collections.unmodifiableMap(mapping);
            }
        }

        return parentToChildMapping;
    }

    public Properties getAllShapeProperties(final String shapeName) {
        return get(shapeName).getAllProperties();
    }

    /**
     * Builds the ancestor chain root-first. Example: C inherits B, B inherits A, and only B has a
     * name, which gives [C], then [B, C], then [A, B, C]; Nameable and then Object are prepended,
     * giving [Object, Nameable, A, B, C].
     */
    public List<Shape> getHierarchy(final String shapeName) {
        Shape shape = get(shapeName);
        if (shape == null) {
            throw new IllegalArgumentException(ErrorMessages.get("undefined.type", shapeName));
        }
        final LinkedList<Shape> hierarchy = new LinkedList<>();
        hierarchy.add(shape);
        // Stops the walk once a parent name repeats, so an inheritance cycle ends instead of
        // looping forever.
        final Set<String> hierarchyNames = new HashSet<>();
        String definedName = shape.getName();
        String parent = shape.getInherits();
        while (parent != null && !hierarchyNames.contains(parent)) {
            final Shape parentShape = get(parent);
            if (parentShape == null) {
                // A missing parent throws here, and computeAllShapeProperties catches this to
                // leave that shape's properties empty.
                throw new InvalidSchemaException(ErrorMessages.get("undefined.referenced.type", shape.getId(), parent));
            }
            hierarchy.addFirst(parentShape);
            hierarchyNames.add(parent);
            shape = parentShape;
            parent = parentShape.getInherits();
            // The nearest named shape up the chain decides whether Nameable is included.
            if (null == definedName) {
                definedName = shape.getName();
            }
        }
        if (null != definedName) {
            // If no Nameable shape is defined, get returns null and a null entry is added;
            // computeAllShapeProperties skips nulls.
            hierarchy.addFirst(get(NAMEABLE));
        }
        // This check uses the name passed in, not the shape's id.
        if (!TYPES_THAT_NOT_INHERIT_OBJECT.contains(shapeName)) {
            hierarchy.addFirst(get(OBJECT));
        }
        return hierarchy;
    }

    /**
     * Built once from the schema's object shapes that have a type, mapping each to its type
     * property IRI; the cached set is returned on later calls.
     */
    public Set<String> getSoTypeDescriptors() {
        if (typeDescriptors == null) {
            synchronized (this)  {
                typeDescriptors = schema.getObjects().values().stream()
                        .filter(sh -> sh.getType() != null)
                        .map(Shape::getTypePropIri)
                        .collect(Collectors.toSet());
            }
        }

        return typeDescriptors;
    }

    void expand(final SomlSchema somlSchema, final Properties baseProperties, final ScalarTypes scalars) {
        this.schema = somlSchema;
        // The vocabulary prefix, or null, is used to shorten ids and type properties below.
        final String vocPfx = schema.getSpecialPrefixes().getVocabPrefix()
                .orElse(null);
        this.parentToChildMapping = null;

        // Defaults: the id is the key shortened by the vocabulary prefix, the label is the raw
        // key, and the type property is rdf:type unless one is given.
        forEach((key, value) -> {
            if (value.getId() == null) {
                value.setId(Properties.simplifyName(vocPfx, key));
            }
            if (value.getLabel() == null) {
                value.setLabel(key);
            }

            if (value.getTypeProp() == null) {
                value.setTypeProp("rdf:type");
            } else {
                value.setTypeProp(Properties.simplifyName(vocPfx, value.getTypeProp()));
            }
        });

        // Base properties plus Object's own properties; every shape receives these in the passes
        // below.
        final Properties baseAndSmlObjectProperties = new Properties(true);
        baseAndSmlObjectProperties.merge(baseProperties);
        // Object and Nameable are expanded before any other shape because the later passes copy
        // their properties into the rest.
        final Shape smlObject = get(OBJECT);
        if (smlObject != null) {
            expandShape(smlObject, baseProperties, scalars);
            smlObject.setAllProperties(computeAllShapeProperties(OBJECT));
            baseAndSmlObjectProperties.merge(smlObject.getProps());
        }

        final Properties nameableProperties = new Properties(true);
        final Shape nameable = get(NAMEABLE);
        if (nameable != null) {
            expandShape(nameable, baseProperties, scalars);
            nameable.setAllProperties(computeAllShapeProperties(NAMEABLE));
            nameableProperties.merge(nameable.getProps());
        }

        // Every later consumer dereferences getProps without a null check, so containment and
        // empty property sets must be in place first.
        values().forEach(setContainedIn());
        values().forEach(addPropertiesIfNon());

        traverseChildrenFirsts(addInheritedProperties(scalars));

        traverseChildrenFirsts(addBaseProperties(baseAndSmlObjectProperties, scalars));

        // At this point only shapes that declare their own name get Nameable's properties, because
        // setNameProperty has not yet copied names down to children.
        traverseChildrenFirsts(addBasePropertiesIf(nameableProperties, scalars, shape -> shape.getName() != null));

        traverseChildrenFirsts(setDefaults());

        // Parent-first order lets a name travel several levels. Example: A is named n, B inherits
        // A and C inherits B, so B takes n from A and then C takes n from B.
        traverseParentsFirsts(setNameProperty());
        traverseParentsFirsts(addBaseProperties(baseAndSmlObjectProperties, scalars));
        traverseParentsFirsts(copyLangConfigFromRoot());
        traverseParentsFirsts(setDefaults());
        // Runs last so each full property list reflects every earlier merge and default.
        traverseParentsFirsts(setAllProperties());

        // Ensure each shape has an id pattern, defaulting to uuid
        values().forEach(v -> v.setPattern(Objects.toString(v.getPattern(), "uuid")));

        // Names may have changed, and they decide Nameable membership, so the index is rebuilt
        // from the final state.
        this.parentToChildMapping = null;
        getParentToChildMapping();
    }

    private Consumer<Shape> setContainedIn() {
        return sh -> sh.setContainedIn(this);
    }

    private Consumer<Shape> addPropertiesIfNon() {
        return shape -> {
            if (shape.getProps() == null) {
                final Properties props = new Properties(true);
                props.setContainedIn(shape);
                shape.setProps(props);
            }
            if (shape.getAllProperties() == null) {
                final Properties props = new Properties(true);
                props.setContainedIn(shape);
                shape.setAllProperties(props);
            }
        };
    }

    /**
     * A shape without a parent is expanded against Object; nothing happens if Object is not
     * defined.
     */
    private Consumer<Shape> addInheritedProperties(final ScalarTypes scalars) {
        return shape -> {
            String inherits = shape.getInherits();
            if (inherits == null) {
                inherits = OBJECT;
            }

            final Shape parentShape = get(inherits);
            if (parentShape != null) {
                shape.expand(parentShape, parentShape.getProps(), scalars, this);
            }
        };
    }

    private Consumer<Shape> addBaseProperties(final Properties baseProperties, final ScalarTypes scalars) {
        return shape -> {
            // Containment is filled in before expand so the merged properties link back to this
            // shape.
            shape.getProps().fillInContainedIn();
            shape.getProps().expand(baseProperties, scalars, shape,
                    getContainedIn().getSpecialPrefixes().getVocabPrefix().orElse(null));
        };
    }

    private Consumer<Shape> addBasePropertiesIf(final Properties nameableProperties,
                                                final ScalarTypes scalars,
                                                final Predicate<Shape> predicate) {
        return shape -> {
            if (predicate.test(shape)) {
                addBaseProperties(nameableProperties, scalars).accept(shape);
            }
        };
    }

    private Consumer<Shape> setDefaults() {
        return shape -> shape.getProps().setDefaults();
    }

    private Consumer<Shape> setAllProperties() {
        return shape -> shape.setAllProperties(computeAllShapeProperties(shape.getId()));
    }

    /**
     * Copies the parent's name only when the shape has none; an already set name is never
     * overwritten.
     */
    private Consumer<Shape> setNameProperty() {
        return shape -> {
            if (shape.getName() != null) {
                return;
            }

            final Shape parentShape = get(shape.getInherits());
            if (parentShape == null) {
                return;
            }

            shape.setName(parentShape.getName());
        };
    }

    @SuppressWarnings("java:S1066")
    private Consumer<Shape> copyLangConfigFromRoot() {
        // The language config is read once when the consumer is built; without one, the returned
        // consumer does nothing.
        final LangConfig langConfig = getContainedIn().getConfig().getLang().orElse(null);
        if (langConfig == null) {
            return shape -> {
            };
        }

        return shape -> {
            shape.getProps().values().forEach(property -> property.copyLangConfigFrom(langConfig));
        };
    }

    /**
     * Roots are shapes with no parent, looked up again by id, so a root whose id differs from its
     * map key is not visited.
     */
    void traverseParentsFirsts(final Consumer<Shape> shapeConsumer) {
        final List<Shape> roots = values().stream()
                .filter(v -> v.getInherits() == null)
                .map(Shape::getId)
                .map(this::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (final Shape root: roots) {
            traverseParentFirst(root, shapeConsumer);
        }
    }

    /**
     * Children are found by matching their parent name to this shape's id; a shape whose hierarchy
     * is invalid is skipped along with its whole subtree.
     */
    private void traverseParentFirst(final Shape parent, final Consumer<Shape> shapeConsumer) {
        if (parent == null || parent.isHierarchyInvalid()) {
            return;
        }
        shapeConsumer.accept(parent);

        final List<Shape> children = values().stream()
                .filter(v -> Objects.equals(v.getInherits(), parent.getId()))
                .collect(Collectors.toList());
        for (final Shape child: children) {
            traverseParentFirst(child, shapeConsumer);
        }
    }

    /**
     * Starts from leaves, meaning shapes no other shape names as parent, and climbs to the root. A
     * shared ancestor is consumed once per leaf below it: with B and C both inheriting A, A is
     * visited twice. Shapes inside a pure cycle have no leaf and are never visited.
     */
    private void traverseChildrenFirsts(final Consumer<Shape> shapeConsumer) {
        final Set<Shape> children = new HashSet<>();
        children.addAll(values());
        values().stream()
                .map(Shape::getInherits)
                .filter(Objects::nonNull)
                .forEach(id -> children.remove(get(id)));

        for (final Shape child: children) {
            traverseChildFirst(child, shapeConsumer);
        }
    }

    private void traverseChildFirst(final Shape child, final Consumer<Shape> shapeConsumer) {
        if (child == null || child.isHierarchyInvalid()) {
            return;
        }
        shapeConsumer.accept(child);

        if (child.getInherits() != null) {
            traverseChildFirst(get(child.getInherits()), shapeConsumer);
        }
    }

    /**
     * Copies props root-first along getHierarchy into a fresh set, so a derived shape's property
     * replaces a same-named one from an ancestor. An unknown name still throws
     * IllegalArgumentException, since only InvalidSchemaException is caught.
     */
    private Properties computeAllShapeProperties(final String shapeName) {
        final Properties allProperties = new Properties(true);
        allProperties.setContainedIn(get(shapeName));
        try {
            Collection<Shape> hierarchy = getHierarchy(shapeName);
            for (Shape shape : hierarchy) {
                if (shape == null || shape.isHierarchyInvalid()) {
                    continue;
                }
                updateCovariance(hierarchy, shape);
                clonePropsIntoAllProperties(allProperties, shape);
            }
        } catch (InvalidSchemaException e) {
            // an invalid hierarchy leaves the properties empty
        }
        return allProperties;
    }

    /**
     * For a non-abstract shape, each of its own properties is flagged when another shape in the
     * same hierarchy declares that name with a different range. Example: A.name ranges over string
     * and B.name over X, so in B's hierarchy both are flagged. The flag is set on the shape's own
     * PropertyShape objects, not on the clones.
     */
    private void updateCovariance(Collection<Shape> hierarchy, Shape shape) {
        if (!shape.isAbstract()) {
            for (PropertyShape ps : shape.getProps().values()) {
                ps.setHasCovariant(hierarchy.stream().anyMatch(it -> it != null && !it.equals(shape) &&
                        it.getProps().containsKey(ps.getName()) && !it.getProps().get(ps.getName()).getRange().equals(ps.getRange())));
            }
        }
    }

    public String resolveShape(String shape) {
        return getContainedIn().getPrefixes().nameToShortIri(shape);
    }

    /**
     * The second expand runs after defaults have been applied to the props by the first.
     */
    private void expandShape(final Shape shape, final Properties objProps, final ScalarTypes scalars) {
        shape.expand(null, objProps, scalars, this);
        shape.getProps().setDefaults();
        shape.expand(null, objProps, scalars, this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the map entries; the schema, cached index and tracker are
        // ignored.
        if (this == o) return true;
        if (!(o instanceof Shapes)) return false;

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Shape put(String key, Shape value) {
        // The key is tracked even when the value is null, and a null value is stored as a new
        // Shape(true).
        tracker.trackModelEntry(key);
        if (value == null) {
            return super.put(key, new Shape(true));
        }
        return super.put(key, value);
    }

    /**
     * Puts all the elements in the entry set of the given Shapes object to the current Shapes,
     * without wiping out the existing elements of the same.
     * @param toMerge the Shapes that should be merged into this
     */
    public void merge(Shapes toMerge){
        // Existing entries with the same key are replaced; entries under other keys stay.
        this.putAll(toMerge);
        toMerge.keySet().forEach(tracker::trackModelEntry);
    }

    @Override
    public SomlSchema getContainedIn() {
        return schema;
    }

    @Override
    public void stopTracking() {
        // Tracking is disabled here and on every contained shape.
        tracker = ModelTracker.disableTracking(tracker);
        values().forEach(TrackedModel::stopTracking);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
        values().forEach(TrackedModel::clearTrackedInformation);
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Writes under the objects key, skipping synthetic shapes and shapes whose id the tracker
        // does not report as tracked.
        return new YamlPrinter(configuration)
                .addMapValues("objects", this, sh -> !sh.isSynthetic() && isTracked(sh.getId()))
                .asString();
    }

    private void clonePropsIntoAllProperties(Properties allProperties, Shape shape) {
        for (final PropertyShape prop : shape.getProps().values()) {
            // Each property is copied and re-parented to the full set, so the shape's own props
            // are not shared; a later shape's same-named property replaces an earlier one.
            final PropertyShape clone = prop.copy();
            clone.setContainedIn(allProperties);
            allProperties.put(prop.getName(), clone);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sanitize(Sanitizable.Context context) {
        // The returned key mapping is applied to the tracker and stored on the context, so the
        // shape-level sanitizing below can see renamed ids; system shapes are not sanitized.
        Map<String, String> sanitizedObjectIds = SchemaSanitizerUtils.sanitizeMap(this, context.getOperationReport());
        sanitizedObjectIds.forEach(tracker::updateKey);

        context.setSanitizedObjectIds(sanitizedObjectIds);

        values().stream().filter(shape -> !SYSTEM_SHAPES.contains(shape.getId())).forEach(shape -> Sanitizable.sanitize(context, shape));
    }

    /**
     * Replaces the map keys and all references for the properties inside shapes with their simple version.
     * The simple version is the identifier of the shape.
     *
     * Example -
     * For a shape with ID - http://example.com/Product
     * The map key will be replaced by Product
     * Analogous is the behaviour for the ranges in props, which become Product
     */
    public void simplifyNames() {
        // Keys to change are collected first and re-keyed after forEach, because removing or
        // inserting during forEach would throw ConcurrentModificationException.
        Set<String> shapesToReinsert = new HashSet<>();
        this.forEach((key, shape) -> {
            String newId = shape.getProps().simplifyName(shape.getId());
            if (null != shape.getInherits() &&
                    !shape.getInherits().equals(shape.getProps().simplifyName(shape.getInherits()))) {
                shape.setInherits(shape.getProps().simplifyName(shape.getInherits()));
            }
            // Shapes are re-keyed when their key differs from the simple id. The id may already be
            // simple while the key is not, since the schema expansion sets the ids first.
            shape.setId(newId);
            if (!key.equals(newId)) {
                shapesToReinsert.add(key);
            }
            // Only non-scalar ranges name shapes, so only those are shortened.
            shape.getProps().values().stream()
                    .filter(prop -> !prop.isScalarType())
                    .forEach(prop -> prop.setRange(shape.getProps().simplifyName(prop.getRange())));
        });
        shapesToReinsert.forEach(oldKey -> {
            // Reinsertion goes through put, so the new key is tracked.
            final Shape renamedShape = this.remove(oldKey);
            this.put(renamedShape.getId(), renamedShape);
        });
    }
}
