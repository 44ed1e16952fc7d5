package com.zenvatra.graphql.parser;

import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;

import graphql.language.Field;

/** Implementors are being able to influence operation processing after arguments are converted */
public interface ArgumentPostProcessor {

  /**
   * Process and optionally modify arguments and selections based on arguments.
   *
   * @param arguments converted and validated arguments for field
   * @param field parsed field of query AST
   * @param containingType field parent type
   */
  void process(Arguments arguments, Field field, Shape containingType);
}
