package com.zenvatra.models.mutation;

import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Equals;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.In;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Finds the ids selected by a where filter: the EQ and IN values of the "id" nodes that are reached
 * from the root through conjunctions only (And, ExpressionCollection, Exists), so ids of nested
 * objects and negated ids are not taken.
 */
public final class IdSelector {
  private static final String ID = "id";

  private IdSelector() {
  }

  /**
   * The selected ids, empty for a null filter.
   */
  public static List<String> collectIds(ExpressionValue<?> filter) {
    List<String> ids = new ArrayList<>();
    findIdNodes(filter, null, (parent, node) -> collectValues(node.getValue(), ids));
    return ids;
  }

  /**
   * Like {@link #collectIds}, and also removes the id nodes from their parent expressions. An id
   * node that is the root itself stays.
   */
  public static List<String> extractAndRemoveIds(ExpressionValue<?> filter) {
    List<String> ids = new ArrayList<>();
    findIdNodes(filter, null, (parent, node) -> {
      collectValues(node.getValue(), ids);
      if (parent != null) {
        parent.getTerms().removeIf(term -> term == node);
      }
    });
    return ids;
  }

  private static void findIdNodes(ExpressionValue<?> value, Expression parent, BiConsumer<Expression, Node> action) {
    if (value instanceof Node && ID.equals(((Node) value).getName())) {
      action.accept(parent, (Node) value);
    } else if (value instanceof And || value instanceof ExpressionCollection || value instanceof Exists) {
      for (ExpressionTerm term : new ArrayList<>(((Expression) value).getTerms())) {
        findIdNodes(term, (Expression) value, action);
      }
    }
  }

  private static void collectValues(Object value, List<String> ids) {
    if (value instanceof And || value instanceof ExpressionCollection) {
      ((Expression) value).getTerms().forEach(term -> collectValues(term, ids));
    } else if (value instanceof Equals || value instanceof In) {
      collectValues(((ExpressionTerm<?>) value).getValue(), ids);
    } else if (value instanceof Value) {
      collectValues(((Value<?>) value).getValue(), ids);
    } else if (value instanceof Collection) {
      ((Collection<?>) value).forEach(item -> collectValues(item, ids));
    } else if (value instanceof org.eclipse.rdf4j.model.Value) {
      ids.add(((org.eclipse.rdf4j.model.Value) value).stringValue());
    } else if (value != null) {
      ids.add(value.toString());
    }
  }
}
