/*
 * Holds a static equality helper that accepts nulls; the private constructor keeps the class from
 * being instantiated.
 */
package com.garvevik.dogwhining;

public final class StringUtils {
  private StringUtils() {
  }

  /**
   * True when both are null, or when a equals b.
   */
  public static boolean equalsNullSafe(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
