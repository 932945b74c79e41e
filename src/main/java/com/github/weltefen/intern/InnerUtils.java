/*
 * Static helper whose isNullOrEmpty treats a null collection the same as an empty one.
 */
package com.github.weltefen.intern;

import java.util.Collection;

public final class InnerUtils {

  public static boolean isNullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  private InnerUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
