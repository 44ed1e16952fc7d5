package com.zenvatra.models.mutation;

import java.util.UUID;

/**
 * Placeholder ids for objects whose IRI is not known yet. Reference ids skip IRI validation.
 */
public final class ReferenceId {
  private static final String PREFIX = "_:";
  private static final String TEMPORARY_PREFIX = PREFIX + "tmp-";

  private ReferenceId() {
  }

  /**
   * An id for an object created without an id.
   */
  public static String randomId() {
    return PREFIX + UUID.randomUUID();
  }

  /**
   * A key for a change that is not bound to an object id yet.
   */
  public static String temporaryId() {
    return TEMPORARY_PREFIX + UUID.randomUUID();
  }

  public static boolean isReferenceId(String id) {
    return id != null && id.startsWith(PREFIX);
  }

  /**
   * False for null, which is no id at all.
   */
  public static boolean isNotReferenceId(String id) {
    return id != null && !isReferenceId(id);
  }
}
