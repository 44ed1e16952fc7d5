package com.zenvatra.models.yaml;

/**
 * A model that prints itself as SOML YAML.
 */
public interface YamlRepresentable {

    String toYaml(YamlPrinter.Configuration configuration);
}
