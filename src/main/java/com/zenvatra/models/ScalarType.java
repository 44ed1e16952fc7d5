/*
 * Describes one scalar type: its name, its RDF datatype, its GraphQL name, an optional union of
 * other scalar names, a description and a scope note. Setters other than setName record each field
 * in a tracker, and toYaml passes the tracker's check with every field so the printer can decide
 * which fields to write. expand turns union names into the matching ScalarType objects of the
 * containing map. It must run before isUnionType, or the lang string checks on a type that is not
 * itself langString, because unionTypes stays null until then.
 */
package com.zenvatra.models;

import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ScalarType implements TrackedModel, YamlRepresentable, ContainedIn<ScalarTypes> {

    public static final String UNION = "union";
    public static final String DESCR = "descr";
    public static final String GRAPHQL_EXTENSION = "graphqlExtension";
    public static final String GRAPHQL = "graphql";
    public static final String RDF = "rdf";
    public static final String SCOPE_NOTE = "scopeNote";

    private String name;
    private String rdf;
    private String graphql;
    private List<String> union;

    /**
     * Union members resolved by expand; names not found in the container are left out.
     */
    private List<ScalarType> unionTypes;

    private String descr;
    private Boolean graphqlExtension;

    private String scopeNote;
    private ScalarTypes containedIn;

    /**
     * Replaced by a tracking instance in the default constructor and by a disabled one in
     * stopTracking.
     */
    private ModelTracker tracker = ModelTracker.notTracked();

    /**
     * Creates a new instance which tracks modifications.
     */
    public ScalarType() {
        // Starts with a tracking instance, so each later setter call is recorded.
        this.tracker = ModelTracker.tracked();
    }

    /**
     * Allows for internal instantiation without tracking.
     */
    public ScalarType(boolean notTracked) {
        // No tracking
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Not tracked, unlike the other setters; ScalarTypes.put sets it from the map key.
        this.name = name;
    }

    public boolean isUnionType() {
        // Throws if expand has not yet run, since unionTypes is only assigned there.
        return !unionTypes.isEmpty();
    }

    public List<String> getUnion() {
        return union;
    }

    public void setUnion(List<String> union) {
        this.union = union;
        tracker.trackValue(UNION, union);
    }

    public List<ScalarType> getUnionTypes() {
        return unionTypes;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
        tracker.trackValue(DESCR, descr);
    }

    public Boolean isGraphqlExtension() {
        return graphqlExtension;
    }

    public void setGraphqlExtension(Boolean graphqlExtension) {
        this.graphqlExtension = graphqlExtension;
        tracker.trackValue(GRAPHQL_EXTENSION, graphqlExtension);
    }

    public String getGraphql() {
        return graphql;
    }

    public void setGraphql(String graphql) {
        this.graphql = graphql;
        tracker.trackValue(GRAPHQL, graphql);
    }

    public String getRdf() {
        return rdf;
    }

    public void setRdf(String rdf) {
        this.rdf = rdf;
        tracker.trackValue(RDF, rdf);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScalarType)) {
            return false;
        }
        ScalarType that = (ScalarType) obj;
        // Compares the declared fields only; the container, the resolved union members and the
        // tracking state are ignored, and instanceof lets subclasses compare equal.
        return Objects.equals(this.getName(), that.getName())//
                && Objects.equals(this.getRdf(), that.getRdf())//
                && Objects.equals(this.getGraphql(), that.getGraphql())//
                && Objects.equals(this.isGraphqlExtension(), that.isGraphqlExtension())//
                && Objects.equals(this.getUnion(), that.getUnion())//
                && Objects.equals(this.getDescr(), that.getDescr())//
                && Objects.equals(this.getScopeNote(), that.getScopeNote());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getName(), this.getRdf(), this.getGraphql(), this.getUnion(), this.getDescr(), this.isGraphqlExtension(), this.getScopeNote());
    }

    @Override
    public String toString() {
        return "ScalarType [name=" + name + ", rdf=" + rdf + ", graphql=" + graphql + ", union=" + union + ", descr=" + descr + ", graphqlExtension=" + graphqlExtension
                + ", scopeNote=" + scopeNote + "]";
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Fields are printed at level 3 with the tracker's check; the name is not printed here.
        int printLevel = 3;
        return new YamlPrinter(configuration).newLine()//
                .addString(RDF, rdf, printLevel, tracker::isTracked)//
                .addString(GRAPHQL, graphql, printLevel, tracker::isTracked)//
                .addArray(UNION, union, printLevel, tracker::isTracked)//
                .addString(DESCR, descr, printLevel, tracker::isTracked)//
                .addString(GRAPHQL_EXTENSION, graphqlExtension, printLevel, tracker::isTracked)//
                .addString(SCOPE_NOTE, scopeNote, printLevel, tracker::isTracked).asString();
    }

    public String getScopeNote() {
        return scopeNote;
    }

    public void setScopeNote(String scopeNote) {
        this.scopeNote = scopeNote;
        tracker.trackValue(SCOPE_NOTE, scopeNote);
    }

    public boolean is(String typename) {
        // Null-safe, so a null name matches a null argument.
        return Objects.equals(getName(), typename);
    }

    @Override
    public void stopTracking() {
        // Swaps in the tracker returned by disableTracking rather than changing the current one.
        this.tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    public void setContainedIn(ScalarTypes containedIn) {
        this.containedIn = containedIn;
    }

    @Override
    public ScalarTypes getContainedIn() {
        return containedIn;
    }

    public void expand() {
        // For example, union [string, langString] with no langString entry in the container gives
        // unionTypes [string], and a null or empty union gives an empty list. The result is
        // read-only and reflects the container only as it was when expand ran.
        if (this.union == null || this.union.isEmpty()) {
            this.unionTypes = Collections.emptyList();
        } else {
            this.unionTypes = Collections.unmodifiableList(
                    this.union.stream().map(this.getContainedIn()::get).filter(Objects::nonNull).collect(Collectors.toList())
            );
        }
    }

    public boolean treatedAsString() {
        // True for types named string or iri, or for any type that supports language-tagged
        // strings.
        return is(ScalarTypes.STRING) || isLangStringSupported() || is(ScalarTypes.IRI);
    }

    public boolean isLangStringSupported() {
        // The exclusive check runs first and short-circuits, so a type whose rdf is rdf:langString
        // needs no expansion. Otherwise, any union member with that rdf value counts.
        return isLangStringExclusive() ||
                (isUnionType() && getUnionTypes().stream().map(ScalarType::getRdf).anyMatch(Predicate.isEqual(RdfTypes.RDF_LANG_STRING)));
    }

    public boolean isLangStringExclusive() {
        return RdfTypes.RDF_LANG_STRING.equals(getRdf());
    }

}
