/*
 * Provides the native storage handle that JbootNative creates and registers through initStorage.
 * Most operations take a serialized request buffer and return a JbootFuture, which callers await
 * with get or with JbootFuture.checkFuture. getNamespaceInfo and getAuditLogBucket instead return
 * a ByteBuffer directly from the native call. The create, open and stream-cache methods also pass
 * a JbootBlockletWriter or JbootBlockletReader object to native code along with the request.
 * Exceptions are reported by converting them to text and sending that text as an event.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;

import java.io.IOException;
import java.nio.ByteBuffer;

public class JbootStorage extends NativeClass {

  /**
   * Sends the exception's dump text through reportEvent under the given context string, so
   * exceptions and plain events travel the same native channel.
   */
  public void reportException(String context, Throwable exception) {
    String content = JbootUtils.dumpException(exception);
    reportEvent(context, content);
  }

  public native void reportMetric(String name, String key, String value);

  public native void reportEvent(String context, String content);

  /**
   * The writer passed here is handed to native code together with the request; the returned future
   * signals when the create call completes.
   */
  public native JbootFuture create(ByteBuffer request, JbootBlockletWriter writer)
      throws IOException;

  public native JbootFuture open(ByteBuffer request, JbootBlockletReader reader) throws IOException;

  public native JbootFuture close(ByteBuffer request) throws IOException;

  public native JbootFuture update(ByteBuffer request) throws IOException;

  public native JbootFuture rename(ByteBuffer request) throws IOException;

  public native JbootFuture delete(ByteBuffer request) throws IOException;

  public native JbootFuture getFileStatus(ByteBuffer request) throws IOException;

  public native JbootFuture list(ByteBuffer request) throws IOException;

  public native JbootFuture finalizeFile(ByteBuffer request) throws IOException;

  public native JbootFuture getXattr(ByteBuffer request) throws IOException;

  public native JbootFuture setXattr(ByteBuffer request) throws IOException;

  public native JbootFuture listXattrs(ByteBuffer request) throws IOException;

  public native JbootFuture removeXattr(ByteBuffer request) throws IOException;

  public native JbootFuture setPermission(ByteBuffer request) throws IOException;

  public native JbootFuture checkPermission(ByteBuffer request) throws IOException;

  public native JbootFuture setOwner(ByteBuffer request) throws IOException;

  public native JbootFuture getFileBlockLocations(ByteBuffer request) throws IOException;

  public native JbootFuture getContentSummary(ByteBuffer request) throws IOException;

  /**
   * Unlike most methods here, this returns a buffer synchronously, with no future to wait on.
   */
  public native ByteBuffer getNamespaceInfo(ByteBuffer request) throws IOException;

  public native JbootFuture cache(ByteBuffer request) throws IOException;

  public native JbootFuture uncache(ByteBuffer request) throws IOException;

  public native JbootFuture createTable(ByteBuffer request) throws IOException;

  public native JbootFuture clearTable(ByteBuffer request) throws IOException;

  public native JbootFuture dropTable(ByteBuffer request) throws IOException;

  public native JbootFuture getRecord(ByteBuffer request) throws IOException;

  public native JbootFuture putRecord(ByteBuffer request) throws IOException;

  public native JbootFuture deleteRecord(ByteBuffer request) throws IOException;

  public native JbootFuture listRecords(ByteBuffer request) throws IOException;

  public native JbootFuture archive(ByteBuffer request) throws IOException;

  public native JbootFuture unarchive(ByteBuffer request) throws IOException;

  public native JbootFuture checkProgress(ByteBuffer request) throws IOException;

  /**
   * Mirrors create and open: native code receives the writer, or the reader in the next method,
   * along with the request.
   */
  public native JbootFuture createStreamCacheWriter(ByteBuffer request, JbootBlockletWriter writer)
      throws IOException;

  public native JbootFuture createStreamCacheReader(ByteBuffer request, JbootBlockletReader reader)
      throws IOException;

  public native ByteBuffer getAuditLogBucket(ByteBuffer request) throws IOException;

  @Override
  protected native void destroy();
}
