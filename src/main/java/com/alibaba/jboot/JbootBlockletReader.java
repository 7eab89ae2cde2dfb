package com.alibaba.jboot;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.ClientReadRequestWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Reads one path on behalf of one user, once bound by an open call; every read fills the target
 * buffer from index 0 and leaves it at position 0 with limit at the bytes delivered.
 */
public class JbootBlockletReader extends NativeClass {
  private final String path;
  private final UserGroupInformation ugi;
  private boolean closed = false;

  /**
   * Seconds; ten minutes is the default wait for a read.
   */
  private int DEFAULT_FUTURE_TIMEOUT = 600;

  public JbootBlockletReader(UserGroupInformation ugi, String path) {
    this.ugi = ugi;
    this.path = path;
  }

  public void read(long offset, long length, ByteBuffer buffer) throws IOException {
    read(offset, length, buffer, false, false, DEFAULT_FUTURE_TIMEOUT);
  }

  /**
   * A read at any position, as positional reads make them; ossOnly reads past the cache.
   */
  public void randomRead(long position, int length, ByteBuffer buffer, boolean ossOnly)
      throws IOException {
    read(position, length, buffer, ossOnly, true, DEFAULT_FUTURE_TIMEOUT);
  }

  public void read(long offset, long length, ByteBuffer buffer, boolean readOssOnly,
      boolean randomRead, int timeoutInSecond) throws IOException {
    // The request buffer goes back to the factory in the finally block, whether the read succeeds,
    // fails or times out.
    ByteBuffer request = new ClientReadRequestWrapper(ugi, path, offset, length).toDirectBuffer();

    try {
      JbootFuture f = readInternal(request, buffer, readOssOnly, randomRead);
      // Waits at most timeoutInSecond seconds; a timeout or an interrupt reaches the caller as an
      // IOException from the catch below.
      int delivered = (Integer) f.get(timeoutInSecond, TimeUnit.SECONDS);
      // A failed or timed-out read never gets here, so this method leaves that buffer's position
      // and limit as they were.
      buffer.position(0);
      buffer.limit(delivered);
    } catch (ExecutionException ee) {
      // Unwraps, so the IOException's cause is the native failure itself rather than the
      // ExecutionException.
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      JbootBufferFactory.returnBuffer(request);
    }
  }

  public void close() {
    // Synchronized so that concurrent closes call destroy only once; later calls return at once.
    synchronized (this) {
      if (closed) {
        return;
      }
      destroy();
      // Set only after destroy returns, so if destroy throws, a later close calls it again.
      closed = true;
    }
  }

  /**
   * Completes with the number of bytes put into buffer from index 0.
   */
  private native JbootFuture readInternal(ByteBuffer request, ByteBuffer buffer,
      boolean readOssOnly, boolean randomRead);

  @Override
  protected native void destroy();
}
