package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 23003: no connection could be made.
 */
public class ConnectionDownException extends IOException {
  /**
   * An IOException, so a plain IOException handler catches it as well.
   */
  public ConnectionDownException(String message) {
    super(message);
  }
}
