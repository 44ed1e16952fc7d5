package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.yaml.YamlPrinter;

import java.time.LocalDate;
import java.util.Objects;

/**
 * A metadata model for describing a SOML schema containing the constraints for creation and structure of something.
 */

public class SomlSchema implements TrackedModel, Sanitizable {

    /**
     * Unique identifier of the schema or repository document.
     **/
    private String id;

    /**
     * Arbitrary name for the schema or repository document.
     **/
    private String label;

    /**
     * License that describes the terms of schema/data sharing described by the document.
     **/
    private String license;

    /**
     * Date of creation of the document.
     **/
    private LocalDate created;

    /**
     * Date of last update of the document.
     **/
    private LocalDate updated;

    /**
     * Id of the agent that created the document.
     **/
    private String creator;

    /**
     * Version identifier of the document.
     **/
    private String versionInfo;

    /**
     * Contains the schema main configs.
     **/
    private Configs config;

    /**
     * Whether the schema is internal; non-internal schemas stop tracking when expanded.
     **/
    private Boolean internal = false;

    /**
     * A collection of system level properties describing special resources in a schema.
     **/
    private SpecialPrefixes specialPrefixes;

    /**
     * Collection of prefix names and values describing IRIs. IRI final values consist of a prefix followed by a suffix
     * appended to the prefix.
     **/
    private Prefixes prefixes;

    /**
     * Queries used when retrieving data against the graph db.
     **/
    private Queries queries;

    /**
     * Scalar properties that can be used in any model to store data and metadata.
     **/
    private Properties properties;

    /**
     * A collection of object shapes modeling the structure of the data.
     **/
    private Shapes objects;

    /**
     * A collection of scalar data types.
     **/
    private ScalarTypes types;

    /**
     * Access control model for schema.
     **/
    private Rbac rbac;

    /**
     * Set after the schema is sanitized.
     **/
    private transient boolean sanitized = false;

    /**
     * Order matters: setDefaults runs first so no later step meets a null sub-part. Types are
     * expanded before properties, and properties before objects, because each step takes the
     * results of the one before it. Rbac is expanded last and gets the whole schema.
     */
    public void expandSchema() {
		//fill in missing sub-parts with empty defaults
        setDefaults();

        // A null internal counts as not internal. Only an internal schema keeps tracking while
        // expansion adds values.
        if (!Boolean.TRUE.equals(internal)) {
            stopTracking();
        }

        //expand the scalar types
        types.expand();

        //expand the prefixes using the special prefixes
        prefixes.expand(specialPrefixes);

        //expand the properties
        properties.expand(new Properties(true), types, null, specialPrefixes.getVocabPrefix().orElse(null));

        //set missing/null/default properties
        properties.setDefaults();
        //expand the properties once again after the defaults are set
        properties.expand(new Properties(true), types, null, specialPrefixes.getVocabPrefix().orElse(null));

        //expand the objects using the expanded properties and types
        objects.expand(this, properties, types);

        //ensure that all defaults are set for rbac
        rbac.expand(this);
    }

    /**
     * Fills every null sub-part except queries, which can stay null. Sub-parts created here are
     * built untracked (the boolean constructors) or with the no-arg constructors of Configs and
     * Rbac. setContainedIn runs on every call, even when types was supplied.
     */
    private void setDefaults() {
        if (config == null) {
            config = new Configs();
        }
        if (specialPrefixes == null) {
            specialPrefixes = new SpecialPrefixes(true);
        }
        if (prefixes == null) {
            prefixes = new Prefixes(true);
        }
        if (properties == null) {
            properties = new Properties(true);
        }
        if (objects == null) {
            objects = new Shapes(true);
        }
        if (types == null) {
            types = new ScalarTypes(true);
        }
        if (rbac == null) {
            rbac = new Rbac();
        }
        this.types.setContainedIn(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public LocalDate getCreated() {
        return created;
    }

    public void setCreated(LocalDate created) {
        this.created = created;
    }

    public LocalDate getUpdated() {
        return updated;
    }

    public void setUpdated(LocalDate updated) {
        this.updated = updated;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(Prefixes prefixes) {
        this.prefixes = prefixes;
    }

    public Shapes getObjects() {
        return objects;
    }

    public void setObjects(Shapes objects) {
        this.objects = objects;
    }

    public ScalarTypes getTypes() {
        return types;
    }

    public void setTypes(ScalarTypes types) {
        this.types = types;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SomlSchema)) {
            return false;
        }
        SomlSchema that = (SomlSchema) obj;
        // Only these fields are compared, so schemas that differ only in config, queries or
        // internal are equal. hashCode must use the same fields.
        return Objects.equals(this.getId(), that.getId()) &&
                Objects.equals(this.getLabel(), that.getLabel()) &&
                Objects.equals(this.getLicense(), that.getLicense()) &&
                Objects.equals(this.getCreated(), that.getCreated()) &&
                Objects.equals(this.getUpdated(), that.getUpdated()) &&
                Objects.equals(this.getCreator(), that.getCreator()) &&
                Objects.equals(this.getVersionInfo(), that.getVersionInfo()) &&
                Objects.equals(this.getSpecialPrefixes(), that.getSpecialPrefixes()) &&
                Objects.equals(this.getPrefixes(), that.getPrefixes()) &&
                Objects.equals(this.getProperties(), that.getProperties()) &&
                Objects.equals(this.getObjects(), that.getObjects()) &&
                Objects.equals(this.getTypes(), that.getTypes()) &&
                Objects.equals(this.getRbac(), that.getRbac());
    }

    @Override
    public int hashCode() {
        // Keep in step with equals: same field list, same order.
        return Objects.hash(getId(), getLabel(), getLicense(), getCreated(), getUpdated(), getCreator(),
                getVersionInfo(), getSpecialPrefixes(), getPrefixes(), getProperties(), getObjects(),
                getTypes(), getRbac());
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public SpecialPrefixes getSpecialPrefixes() {
        return specialPrefixes;
    }

    public void setSpecialPrefixes(SpecialPrefixes specialPrefixes) {
        this.specialPrefixes = specialPrefixes;
    }

    public Queries getQueries() {
        return queries;
    }

    public void setQueries(Queries queries) {
        this.queries = queries;
    }

    public Rbac getRbac() {
        return rbac;
    }

    public void setRbac(Rbac rbac) {
        this.rbac = rbac;
    }

    @Override
    public String toString() {
        return "SomlSchema [id=" + id +
                ", label=" + label +
                ", license=" + license +
                ", created=" + created +
                ", updated=" + updated +
                ", creator=" + creator +
                ", versionInfo=" + versionInfo +
                ", internal=" + internal +

                ", specialPrefixes=" + specialPrefixes +
                ", prefixes=" + prefixes +

                ", queries=" + queries +
                ", properties=" + properties +
                ", objects=" + objects +
                ", types=" + types +
                ", rbac=" + rbac +
                "]";
    }

    /**
     * Returns the printed schema as a yaml that contains only the tracked (i.e. input) values
     * @return yaml representation of the schema
     */
    public String toYaml() {
        return getSchemaAsYaml(new YamlPrinter());
    }

    /**
     * Returns the printed schema as a yaml with all the schema values, not only the tracked (i.e. input) ones
     * @return yaml representation of the schema
     */
    public String toFullYaml() {
        return getSchemaAsYaml(new YamlPrinter(YamlPrinter.Configuration.createDefault().enableFullPrint()));
    }

    /**
     * The bound method references read config, prefixes and specialPrefixes when this line runs,
     * so any of them being null throws NullPointerException. Call this only after defaults are
     * set. Internal and queries are never printed. The call order here sets the key order of the
     * output.
     */
    private String getSchemaAsYaml(YamlPrinter printer) {
        return printer
                .newLine().addString("id", id)
                .newLine().addString("label", label)
                .newLine().addString("license", license)
                .newLine().addString("created", created)
                .newLine().addString("updated", updated)
                .newLine().addString("creator", creator)
                .newLine().addString("versionInfo", versionInfo)
                .newLine().addMap("config", config, config::isTracked)
                .newLine().addMap("prefixes", prefixes, prefixes::isTracked)
                .newLine().addMap("specialPrefixes", specialPrefixes, specialPrefixes::isTracked)
                .newLine().addYaml("properties", properties, 0)
                .newLine().addYaml(types)
                .newLine().addYaml(objects)
                .newLine().addYaml(rbac)
                .asString();
    }

    public Boolean getInternal() {
        return internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    @Override
    public void stopTracking() {
        // Every listed sub-part must be non-null, as after setDefaults. Rbac and queries are not
        // touched.
        types.stopTracking();
        prefixes.stopTracking();
        specialPrefixes.stopTracking();
        properties.stopTracking();
        objects.stopTracking();
        config.stopTracking();
    }

    @Override
    public void clearTrackedInformation() {
        // Same sub-parts as stopTracking; rbac and queries keep whatever they track.
        types.clearTrackedInformation();
        prefixes.clearTrackedInformation();
        specialPrefixes.clearTrackedInformation();
        properties.clearTrackedInformation();
        objects.clearTrackedInformation();
        config.clearTrackedInformation();
    }

    @Override
    public boolean isTracked(String modelId) {
        // Always false: the schema itself records no input fields, only its sub-parts do.
        return false;
    }

    public Configs getConfig() {
        return config;
    }

    public void setConfig(Configs config) {
        this.config = config;
    }

    @Override
    public void sanitize(Context context) {
        // Config, types and queries are not passed to sanitization.
        // The properties go once more after the objects, so that their ranges take the sanitized ids.
        Sanitizable.sanitize(context, prefixes, specialPrefixes, properties, objects, properties, rbac);
    }

    public void setSanitized() {
        // Not set by sanitize itself; the caller marks it. The field is transient, so it is not
        // serialized.
        sanitized = true;
    }

    public boolean isSanitized() {
        return sanitized;
    }
}
