package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 27000: the namespace service failed over.
 */
public class ServiceHaException extends IOException {
  /**
   * Base of the two other HA errors, so catching it catches them too.
   */
  public ServiceHaException(String message) {
    super(message);
  }
}
