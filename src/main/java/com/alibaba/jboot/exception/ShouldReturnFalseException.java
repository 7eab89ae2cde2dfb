package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native errors 25010, 25014, 25015 and 25025: the call yields false rather than failing.
 */
public class ShouldReturnFalseException extends IOException {
  /**
   * Still an IOException; a caller that does not test for this type sees a failure.
   */
  public ShouldReturnFalseException(String message) {
    super(message);
  }
}
