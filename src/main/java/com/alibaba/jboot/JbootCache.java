/*
 * Exposes the native library's object store calls through one Java peer. Each method takes a
 * serialized request buffer, plus a data buffer or a peer where the operation needs one. It
 * returns a JbootFuture that the native side completes when the call finishes. The peer is
 * released with destroy, as every NativeClass is.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Bridge to native object store calls; like JbootStorage, requests are serialized ByteBuffers
 * and the calls finish asynchronously through JbootFuture.
 */
public class JbootCache extends NativeClass {

  /**
   * Reads the object range named by the request into buffer.
   */
  public native JbootFuture readObject(ByteBuffer request, ByteBuffer buffer) throws IOException;

  /**
   * Writes the bytes of buffer between position and limit as the whole object.
   */
  public native JbootFuture putObject(ByteBuffer request, ByteBuffer buffer) throws IOException;

  public native JbootFuture initUploadObject(ByteBuffer request) throws IOException;

  /**
   * Like putObject, but the bytes of buffer are sent as one part of a multipart upload rather than
   * as a whole object.
   */
  public native JbootFuture uploadPart(ByteBuffer request, ByteBuffer buffer) throws IOException;

  public native JbootFuture completeUploadObject(ByteBuffer request) throws IOException;

  public native JbootFuture listMultipartUpload(ByteBuffer request) throws IOException;

  public native JbootFuture abortUploadObject(ByteBuffer request) throws IOException;

  public native JbootFuture copyPart(ByteBuffer request) throws IOException;

  public native JbootFuture mkdir(ByteBuffer request) throws IOException;

  public native JbootFuture rename(ByteBuffer request) throws IOException;

  public native JbootFuture delete(ByteBuffer request) throws IOException;

  /**
   * The writer peer is the one this call binds to the new path, so it has no native object behind
   * it before the call.
   */
  public native JbootFuture create(ByteBuffer request, JbootBlockletWriter writer)
      throws IOException;

  /**
   * Binds reader to the opened path; JbootBlockletReader can read only once this binding exists,
   * and reader and cache are each released by their own destroy.
   */
  public native JbootFuture open(ByteBuffer request, JbootBlockletReader reader) throws IOException;

  public native JbootFuture getStatus(ByteBuffer request) throws IOException;

  public native JbootFuture list(ByteBuffer request) throws IOException;

  public native JbootFuture getFileBlockLocations(ByteBuffer request) throws IOException;

  public native JbootFuture checkPermission(ByteBuffer request) throws IOException;

  public native JbootFuture cache(ByteBuffer request) throws IOException;

  public native JbootFuture uncache(ByteBuffer request) throws IOException;

  public native JbootFuture archive(ByteBuffer request) throws IOException;

  public native JbootFuture unarchive(ByteBuffer request) throws IOException;

  public native JbootFuture checkProgress(ByteBuffer request) throws IOException;

  public native JbootFuture getContentSummary(ByteBuffer request) throws IOException;

  /**
   * Releases the native object of this peer; the peers bound by create or open are not released by
   * this call.
   */
  @Override
  protected native void destroy();
}
