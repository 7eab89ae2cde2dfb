/*
 * Gives native access to support services: log naming and log messages, class and resource lookup,
 * running supplied code text with an argument map, and the native configuration JSON that
 * JbootNative.getNativeConf flattens into a map.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.nio.ByteBuffer;
import java.util.Map;

public class JbootSupport extends NativeClass {

  /* Log utilities */

  public native String getLogName();

  /**
   * A static delegate to JbootUtils that needs no native handle.
   */
  public static String dumpException(Throwable throwable) {
    return JbootUtils.dumpException(throwable);
  }

  public native void logMessage(int level, String message);

  public native ByteBuffer findClass(String className, String op_type);

  public native Boolean findResource(String resourceType, String userName);

  public native ByteBuffer readResource(String resourceType, String userName);

  public native void runPycodes(Map<String, Object> args, String pycodes);

  public native String getNativeConf();

  @Override
  protected native void destroy();
}
