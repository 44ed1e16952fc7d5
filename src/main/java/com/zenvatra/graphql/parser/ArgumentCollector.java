package com.zenvatra.graphql.parser;

import com.zenvatra.models.query.SourceLocation;

import graphql.language.AbstractNode;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.NodeVisitorStub;
import graphql.language.NullValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * This collector iterates the argument values of a field and creates an object representation of
 * them.
 */
public class ArgumentCollector extends NodeVisitorStub {

  /**
   * Metadata key under which a value's line and column are stored.
   */
  public static final String SOURCE_LOCATION = "sourceLocation";

  private Object value;
  private Map<String, Object> metadata;
  private final Map<String, Object> variables;
  private final Function<Object, Object> valueDecorator;

  public ArgumentCollector(Map<String, Object> variables) {
    this(variables, null);
  }

  public ArgumentCollector(Map<String, Object> variables, Function<Object, Object> valueDecorator) {
    this.variables = variables;
    // A null decorator becomes identity, so setValue never has to check for null.
    this.valueDecorator = valueDecorator == null ? Function.identity() : valueDecorator;
  }

  public Object getValue() {
    return value;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /**
   * The decorator sees nested values twice: once in the child collector, then again as part of the
   * enclosing list or map.
   */
  private void setValue(Object value) {
    this.value = valueDecorator.apply(value);
  }

  private void setMetadata(Map<String, Object> metadata) {
    this.metadata = metadata;
  }

  @Override
  public TraversalControl visitEnumValue(EnumValue node, TraverserContext<Node> context) {
    setValue(node.getName());
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitStringValue(StringValue node, TraverserContext<Node> context) {
    setValue(node.getValue());
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitArrayValue(ArrayValue node, TraverserContext<Node> context) {

    // One child collector serves all elements. Each accept overwrites its value and metadata, so
    // both must be read right after each accept.
    ArgumentCollector collector = new ArgumentCollector(variables, valueDecorator);
    List<Object> values = new ArrayList<>(node.getValues().size());
    // Must run before the loop, because the loop writes element entries into this.metadata and a
    // later call would replace them.
    generateMetadata(node);
    int idx = 0;
    for (Value val : node.getValues()) {
      val.accept(null, collector);
      values.add(collector.getValue());
      // Element metadata is keyed by position as a string, e.g. "0", "1", "2" for three elements.
      metadata.put(String.valueOf(idx++), collector.getMetadata());
    }

    setValue(values);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitBooleanValue(BooleanValue node, TraverserContext<Node> context) {
    setValue(node.isValue());
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitFloatValue(FloatValue node, TraverserContext<Node> context) {
    setValue(node.getValue());
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitIntValue(IntValue node, TraverserContext<Node> context) {
    setValue(node.getValue());
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitNullValue(NullValue node, TraverserContext<Node> context) {
    setValue(null);
    generateMetadata(node);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitObjectValue(ObjectValue node, TraverserContext<Node> context) {

    ArgumentCollector collector = new ArgumentCollector(variables, valueDecorator);
    Map<String, Object> values = new LinkedHashMap<>();
    generateMetadata(node);

    for (ObjectField objectField : node.getObjectFields()) {
      objectField.getValue().accept(null, collector);
      values.put(objectField.getName(), collector.getValue());
      Map<String, Object> fieldMetadata = collector.getMetadata();
      // A field with no location of its own inherits the object's location. The literal key equals
      // SOURCE_LOCATION.
      fieldMetadata.computeIfAbsent("sourceLocation", key -> metadata.get("sourceLocation"));
      metadata.put(objectField.getName(), fieldMetadata);
    }
    setValue(values);
    return TraversalControl.CONTINUE;
  }

  @Override
  public TraversalControl visitVariableReference(
      VariableReference node, TraverserContext<Node> context) {
    // An undeclared variable reads as null, the same as an explicit null literal.
    Object variableValue = variables.get(node.getName());
    setValue(variableValue);
    generateMetadata(node);
    // The per-field and per-index metadata of an inline value is mirrored for the variable's
    // value, every entry located at the variable reference.
    addNestedMetadata(variableValue, metadata);

    return TraversalControl.CONTINUE;
  }

  private static void addNestedMetadata(Object value, Map<String, Object> meta) {
    if (value instanceof Map) {
      ((Map<?, ?>) value).forEach((key, val) -> meta.put(String.valueOf(key), nestedMetadata(val, meta)));
    } else if (value instanceof List) {
      List<?> values = (List<?>) value;
      for (int idx = 0; idx < values.size(); idx++) {
        meta.put(String.valueOf(idx), nestedMetadata(values.get(idx), meta));
      }
    }
  }

  private static Map<String, Object> nestedMetadata(Object value, Map<String, Object> parentMeta) {
    Map<String, Object> meta = new LinkedHashMap<>(4);
    if (parentMeta.containsKey(SOURCE_LOCATION)) {
      meta.put(SOURCE_LOCATION, parentMeta.get(SOURCE_LOCATION));
    }
    addNestedMetadata(value, meta);
    return meta;
  }

  /**
   * The metadata map is replaced on every visit. The location is added only when the parser
   * recorded one.
   */
  private void generateMetadata(AbstractNode node) {
    Map<String, Object> meta = new LinkedHashMap<>(4);
    if (node.getSourceLocation() != null) {
      SourceLocation loc =
          new SourceLocation(node.getSourceLocation().getLine(), node.getSourceLocation().getColumn());
      meta.put(SOURCE_LOCATION, loc);
    }
    setMetadata(meta);
  }
}
