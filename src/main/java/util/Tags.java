/*
 * Builds a short tag for an object from its class's simple name.
 */
package util;

public final class Tags {
  private Tags() {
  }

  /** Names the object by its class alone, since callers may pass an object that is only partly built. */
  public static String of(Object object) {
    return object.getClass().getSimpleName();
  }
}
