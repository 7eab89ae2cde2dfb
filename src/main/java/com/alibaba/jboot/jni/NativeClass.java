package com.alibaba.jboot.jni;

/**
 * Base of the Java peers of native objects: a peer is created in Java, bound to its native
 * object by the call it is handed to, and released with destroy.
 */
public abstract class NativeClass {

  /**
   * The subclasses here declare it as a native method.
   */
  protected abstract void destroy();
}
