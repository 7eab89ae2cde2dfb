package com.alibaba.jboot.exception;

/**
 * Native error 27002: the request reached a standby namespace service.
 */
public class ServiceHaUnderStandbyException extends ServiceHaException {
  /**
   * A ServiceHaException, so a handler for that type catches it as well.
   */
  public ServiceHaUnderStandbyException(String message) {
    super(message);
  }
}
