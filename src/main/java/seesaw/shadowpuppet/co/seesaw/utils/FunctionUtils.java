/*
 * Holds SimpleCallback, a callback interface with no arguments and no result.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

public class FunctionUtils {

  public static interface SimpleCallback {
    public void apply();
  }
}
