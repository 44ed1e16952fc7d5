package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.Argument;
import graphql.language.Field;
import graphql.language.SourceLocation;
import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Converts a field's arguments and gathers every conversion error before failing, so all bad
 * arguments are reported together.
 */
class ArgumentReader {

  private final Variables variables;
  private final ArgumentConverter argumentConverter;

  private List<ArgumentPostProcessor> postProcessors;

  ArgumentReader(Variables variables, ArgumentConverter argumentConverter) {
    this.variables = variables;
    this.argumentConverter = argumentConverter;
  }

  Arguments read(
      GraphQLSchema schema,
      OperationType operationType,
      Field field,
      Shape containingType,
      Deque<String> path) {
    // LazyArguments lets a converter read an argument that comes later in the loop; get converts
    // it on demand.
    LazyArguments parsedArguments = new LazyArguments();
    ArgumentParserContext parserContext =
        new ArgumentParserContext(
            field.getName(),
            operationType,
            containingType,
            parsedArguments,
            argumentConverter,
            variables);
    List<GraphQLError> errors = new LinkedList<>();
    // The on-demand converter shares the errors list, so failures during lazy conversion are
    // thrown with the others below.
    parsedArguments.setOnDemandValueConversion(
        onDemandValueConverter(field, parserContext, path, errors));

    // One collector is reused; its value and metadata are overwritten by each accept.
    ArgumentCollector argumentCollector = new ArgumentCollector(variables);

    for (Argument argument : field.getArguments()) {
      argument.getValue().accept(null, argumentCollector);
      String argumentName = argument.getName();
      // Skips arguments already converted on demand by an earlier converter, so each is converted
      // once. containsKey does not trigger lazy conversion.
      if (parsedArguments.containsKey(argumentName)) {
        continue;
      }
      // Declared outside try so the catch can put the raw value into the message.
      Object value = null;
      try {
        value = argumentCollector.getValue();
        ArgumentParserContext contextWithMetadata = getContextWithMetadataAndSchema(parserContext,
            argumentCollector.getMetadata(), schema);
        Object convertedValue = argumentConverter
            .convert(argumentName, value, contextWithMetadata);
        parsedArguments.put(
              argumentName,
              convertedValue);
      } catch (InvalidOperationException ioe) {
        errors.addAll(ioe.getErrors());
      } catch (RuntimeException re) {
        String message = specifyMessage(re.getMessage(), argument.getName(), value);
        // Other runtime failures are located at the field, not at the argument.
        errors.add(toValidationError(message, field.getSourceLocation(), path));
      }
    }

    // Also covers errors recorded by on-demand conversions during the loop.
    if (!errors.isEmpty()) {
      throw new InvalidOperationException("Failed to parse some of the arguments", errors);
    }

    Arguments arguments = new Arguments(parsedArguments);

    // Post processors run only when every argument converted without error.
    getPostProcessors()
        .forEach(processor -> processor.process(arguments, field, containingType));

    return arguments;
  }

  private ArgumentParserContext getContextWithMetadataAndSchema(ArgumentParserContext parserContext,
      Map<String, Object> metadata, GraphQLSchema schema) {
    // Without metadata the base context is used, which carries no schema.
    if (metadata == null) {
      return parserContext;
    }

    return new ArgumentParserContext(parserContext.getFieldName(), parserContext.getOperationType(),
        parserContext.getContainingType(), parserContext.getArguments(),
        parserContext.getArgumentConverter(), metadata, schema, variables);
  }

  private Function<String, Object> onDemandValueConverter(
      Field field,
      ArgumentParserContext parserContext,
      Deque<String> path,
      List<GraphQLError> errors) {
    // Returns null for an argument the field does not declare. Lazy conversion uses the base
    // context, without per-argument metadata or schema.
    return argumentName -> {
      Optional<Argument> argumentOptional =
          field.getArguments().stream()
              .filter(arg -> arg.getName().equals(argumentName))
              .findFirst();

      if (!argumentOptional.isPresent()) {
        return null;
      }

      Argument argument = argumentOptional.get();
      ArgumentCollector argumentCollector = new ArgumentCollector(variables);

      argument.getValue().accept(null, argumentCollector);
      Object value = null;
      try {
        value = argumentCollector.getValue();
        return argumentConverter.convert(argumentName, value, parserContext);
      } catch (InvalidOperationException ioe) {
        errors.addAll(ioe.getErrors());
      } catch (RuntimeException re) {
        String message = specifyMessage(re.getMessage(), argument.getName(), value);
        errors.add(toValidationError(message, field.getSourceLocation(), path));
      }
      // On failure the error is recorded and null is returned, so read still throws afterwards.
      return null;
    };
  }

  private String specifyMessage(String message, String argumentName, Object value) {
    // Replaces the converter's IRI message with one naming the argument and its value.
    if (message != null && message.contains("IRI must be absolute")) {
      return ErrorMessages.get("invalid.absolute.iri", argumentName, value);
    }
    return message;
  }

  private static GraphQLError toValidationError(
      String message, SourceLocation sourceLocation, Collection<String> path) {
    return new SimpleGraphQlError(
        Objects.toString(message),
        Collections.singletonList(sourceLocation),
        ErrorType.ValidationError,
        new ArrayList<>(path));
  }

  private List<ArgumentPostProcessor> getPostProcessors() {
    // Loaded once per reader instance, in the order ServiceLoader yields them.
    if (postProcessors == null) {
      List<ArgumentPostProcessor> loaded = new LinkedList<>();
      ServiceLoader<ArgumentPostProcessor> sl = ServiceLoader.load(ArgumentPostProcessor.class);
      sl.forEach(loaded::add);
      postProcessors = loaded;
    }
    return postProcessors;
  }

  private static class LazyArguments extends Arguments {

    /**
     * value for the argument is computed when this method is invoked and not when the arguments
     * object is created
     */
    private transient Function<String, Object> onDemandValueConversion;

    @Override
    public Object get(Object key) {
      Object alreadyConvertedValue = super.get(key);
      // Null counts as not yet converted, so an absent argument or one that converts to null is
      // converted again on every get.
      if (alreadyConvertedValue != null) {
        return alreadyConvertedValue;
      }
      // A null key is passed on as null, not as "null".
      Object convertedValue = onDemandValueConversion.apply(Objects.toString(key, null));
      put(Objects.toString(key, null), convertedValue);
      return convertedValue;
    }

    void setOnDemandValueConversion(Function<String, Object> onDemandValueConversion) {
      this.onDemandValueConversion = onDemandValueConversion;
    }
  }
}
