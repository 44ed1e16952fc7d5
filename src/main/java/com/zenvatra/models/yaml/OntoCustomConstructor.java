/*
 * Extends SnakeYAML's bean constructor with stricter scalar conversions for loading into typed
 * objects. It swaps in two handlers. The first handles scalar nodes that are built by target Java
 * class: it turns LocalDate and enum targets into values and passes everything else to the
 * standard scalar construction. The second handles the boolean tag and applies a strict true/false
 * rule when the target type is Boolean. Both handlers throw YAMLException with the offending text
 * between $_ and _$ when a value can't be converted.
 */
package com.zenvatra.models.yaml;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

public class OntoCustomConstructor extends Constructor {

    public OntoCustomConstructor(Class<?> root) {
        super(root);
        // Overwriting the NodeId.scalar entry sends every scalar that SnakeYAML builds by class
        // through the custom list first; the stock behaviour now runs only through the provider's
        // fallback.
        this.yamlClassConstructors.put(NodeId.scalar, new CustomScalarConstructorProvider());
        this.yamlConstructors.put(Tag.BOOL, new SomlBooleanValueConstructor());
    }

    private class CustomScalarConstructorProvider extends ConstructScalar {
        private final List<CustomScalarConstructor> constructors;

        private CustomScalarConstructorProvider() {
            this.constructors = new ArrayList<CustomScalarConstructor>(2);
            this.constructors.add(new LocalDateConstructor());
            this.constructors.add(new EnumConstructor());
        }

        @Override
        public Object construct(Node node) {
            // The first handler whose type test matches wins; a LocalDate is never an enum, so the
            // two tests never both match and their order doesn't change results.
            for (CustomScalarConstructor constructor : constructors) {
                if (constructor.handles(node)) {
                    return constructor.construct(node);
                }
            }
            return super.construct(node);
        }
    }

    private interface CustomScalarConstructor {
        boolean handles(Node node);

        Object construct(Node node);
    }

    private class LocalDateConstructor implements CustomScalarConstructor {
        @Override
        public boolean handles(Node node) {
            return LocalDate.class.equals(node.getType());
        }

        @Override
        public Object construct(Node node) {
            // Expects the ISO year-month-day text that LocalDate.toString produces; other text
            // makes LocalDate.parse throw DateTimeParseException rather than YAMLException.
            return LocalDate.parse(ScalarNode.class.cast(node).getValue());
        }
    }

    private class EnumConstructor implements CustomScalarConstructor {
        @Override
        public boolean handles(Node node) {
            return Enum.class.isAssignableFrom(node.getType());
        }

        @Override
        public Object construct(Node node) {
            String value = ScalarNode.class.cast(node).getValue();
            try {
                // The lookup uses the upper-cased text, so red, Red and RED all map to a constant
                // named RED. A constant whose name has lower-case letters can't be reached this
                // way.
                return Enum.valueOf(Class.class.cast(node.getType()), StringUtils.upperCase(value));
            } catch (IllegalArgumentException iae) {
                throw new YAMLException(new StringBuilder()
                        .append("Custom error: expected enum $_").append(value).append("_$").toString());
            }
        }
    }

    private class SomlBooleanValueConstructor extends SafeConstructor.ConstructYamlBool {
        @Override
        public Object construct(Node node) {
            // Only nodes whose target type is Boolean take the strict path; all others keep
            // SnakeYAML's usual bool parsing.
            if (!Boolean.class.equals(node.getType())) {
                return super.construct(node);
            }

            String value = constructScalar(ScalarNode.class.cast(node));
            // Empty or whitespace-only text counts as false instead of failing.
            if (StringUtils.isBlank(value)) {
                return Boolean.FALSE;
            }
            // Case is ignored, so TRUE and False are accepted, but any other spelling, such as yes
            // or on, throws.
            switch (value.toLowerCase()) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                default:
                    throw new YAMLException(new StringBuilder()
                            .append("Custom error: expected boolean $_").append(value).append("_$").toString());
            }
        }
    }
}
