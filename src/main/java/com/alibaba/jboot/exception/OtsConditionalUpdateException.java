package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 26001: a conditional update of the metadata store did not hold.
 */
public class OtsConditionalUpdateException extends IOException {
  /**
   * An IOException, so a plain IOException handler catches it as well.
   */
  public OtsConditionalUpdateException(String message) {
    super(message);
  }
}
