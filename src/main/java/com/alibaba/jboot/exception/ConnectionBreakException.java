package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 23004: the connection broke during the call.
 */
public class ConnectionBreakException extends IOException {
  /**
   * An IOException, so a plain IOException handler catches it as well.
   */
  public ConnectionBreakException(String message) {
    super(message);
  }
}
