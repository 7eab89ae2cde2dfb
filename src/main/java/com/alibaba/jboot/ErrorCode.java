package com.alibaba.jboot;

import java.util.HashMap;
import java.util.Map;

/**
 * Text of the native error codes that JbootFuture puts into its messages.
 */
public class ErrorCode {
  /**
   * Keyed by native error code; get returns null for a code without text here.
   */
  public static Map<Integer, String> ERROR_CODE_MAP = new HashMap<>();

  static {
    ERROR_CODE_MAP.put(25000, "File already exists");
    ERROR_CODE_MAP.put(25001, "Directory already exists");
    ERROR_CODE_MAP.put(25002, "File not found");
  }
}
