/*
 * Exposes the administrative operations as native entry points, each taking a serialized request
 * buffer and returning a JbootFuture that completes later. JbootNative builds one instance and
 * registers it through initAdmin, so callers obtain it from JbootNative.getJbootAdmin.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.nio.ByteBuffer;

public class JbootAdmin extends NativeClass {

  public native JbootFuture archive(ByteBuffer request);

  public native JbootFuture diff(ByteBuffer request);

  public native JbootFuture sync(ByteBuffer request);

  public native JbootFuture setStoragePolicy(ByteBuffer request);

  public native JbootFuture getStoragePolicy(ByteBuffer request);

  public native JbootFuture fsckBlocklet(ByteBuffer request);

  public native JbootFuture fsckFilelet(ByteBuffer request);

  public native JbootFuture queryMetaStatus(ByteBuffer request);

  public native JbootFuture transitionLeadership(ByteBuffer request);

  public native JbootFuture decommission(ByteBuffer request);

  /**
   * Overrides the NativeClass hook with native teardown for this admin handle.
   */
  @Override
  protected native void destroy();
}
