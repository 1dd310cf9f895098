/*
 * Pairs a Guava Function with one input of its argument type, both kept in public, reassignable
 * fields.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Function;

public class FunctionWrapper<F, T> {
  
  public Function<F, T> function;
  public F input;
  
  public FunctionWrapper(Function<F, T> function, F input) {
    this.function = function;
    this.input = input;
  }
}
