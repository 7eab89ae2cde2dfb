package com.alibaba.jboot;

import org.apache.hadoop.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers of the bridge; none of them touches the native library.
 */
public class JbootUtils {
  static final Logger LOG = LoggerFactory.getLogger(JbootUtils.class);

  public static String stringifyException(Throwable e) {
    return StringUtils.stringifyException(e);
  }

  /**
   * Gives the same text as stringifyException.
   */
  public static String dumpException(Throwable e) {
    return stringifyException(e);
  }

  /**
   * Null and the empty string both count as empty; a string of spaces does not.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Notes a call that succeeded only after retries; a first-time success logs nothing.
   */
  public static void logRetrySuccess(String op, int retryCount) {
    if (retryCount > 0) {
      LOG.info("{} succeeded after {} retries", op, retryCount);
    }
  }
}
