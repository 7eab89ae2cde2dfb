package com.alibaba.jboot.exception;

/**
 * Native error 27001: the namespace service is still starting.
 */
public class ServiceHaUnderInitException extends ServiceHaException {
  /**
   * A ServiceHaException, so a handler for that type catches it as well.
   */
  public ServiceHaUnderInitException(String message) {
    super(message);
  }
}
