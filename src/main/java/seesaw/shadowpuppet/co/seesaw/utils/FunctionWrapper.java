package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.g_2;

/**
 * Holds a function together with an input value. Both fields are public and can be reassigned.
 */
public class FunctionWrapper<F, T> {
  
  public g_2<F, T> function;
  public F input;
  
  public FunctionWrapper(g_2<F, T> function, F input) {
    this.function = function;
    this.input = input;
  }
}
