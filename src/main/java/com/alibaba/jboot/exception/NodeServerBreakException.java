package com.alibaba.jboot.exception;

import java.io.IOException;

/**
 * Native error 24004: a storage node went away during the call.
 */
public class NodeServerBreakException extends IOException {
  /**
   * An IOException, so a plain IOException handler catches it as well.
   */
  public NodeServerBreakException(String message) {
    super(message);
  }
}
