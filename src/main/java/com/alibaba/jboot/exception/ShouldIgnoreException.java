package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 25026: the condition may be ignored and the call taken as done.
 */
public class ShouldIgnoreException extends IOException {
  /**
   * Still an IOException; a caller that does not test for this type sees a failure.
   */
  public ShouldIgnoreException(String message) {
    super(message);
  }
}
