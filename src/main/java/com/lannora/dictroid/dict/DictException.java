/*
 * Unchecked exception that carries a failure cause together with the dictionary session it
 * concerns.
 */
package com.lannora.dictroid.dict;

import app.dict.DictSession;

public class DictException extends RuntimeException {
  public final DictSession dictContainer;

  public DictException(DictSession dict, Throwable cause) {
    super(cause);
    this.dictContainer = dict;
  }
}
