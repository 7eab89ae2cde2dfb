/*
 * Wraps native writes for a single path on behalf of one UGI. Each operation encodes a request
 * (path plus user, and for direct writes a block index and flags) into a direct buffer. It passes
 * that buffer to a native method that returns a JbootFuture, then blocks up to a timeout in
 * seconds. Failures are rethrown as IOException: an ExecutionException is unwrapped to its cause,
 * and timeouts or interrupts are wrapped whole. The request buffer is always handed back to
 * JbootBufferFactory in a finally block. writeDirect, the no-argument finalizeFile and close
 * synchronize on the writer, while the other write and flush paths do not.
 */
package com.alibaba.jboot;

import valbenia.protocol.type.CltFlushMultipartUploadReply;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.jni.NativeClass;
import com.alibaba.jboot.protocols.CltWriterCacheRequestWrapper;
import com.alibaba.jboot.protocols.CommonJRequestWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.hadoop.security.UserGroupInformation;

public class JbootBlockletWriter extends NativeClass {
  private final String path;
  private final UserGroupInformation ugi;
  /**
   * Set only by close, after destroy has returned; writeDirect refuses to run once it is true.
   */
  private boolean closed = false;
  private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

  /**
   * Interpreted in seconds everywhere it is passed, so the default wait is 600 seconds.
   */
  private int DEFAULT_FUTURE_TIMEOUT = 600;

  public JbootBlockletWriter(UserGroupInformation ugi, String path) {
    this.ugi = ugi;
    this.path = path;
  }

  public void write(ByteBuffer buffer) throws IOException {
    write(buffer, DEFAULT_FUTURE_TIMEOUT);
  }

  /**
   * Returns the same lock instance on every call, so every caller coordinates on one shared lock.
   */
  public ReentrantReadWriteLock getWriterLock() {
    return rwl;
  }

  /**
   * Holding the monitor for the whole call serializes direct writes with each other, with close
   * and with the no-argument finalizeFile.
   */
  public void writeDirect(ByteBuffer buffer, long blockIdx, boolean writeRam)
      throws IOException {
    synchronized (this) {
      if (closed) {
        throw new IOException("JbootBlockletWriter is closed");
      }

      ByteBuffer request =
          new CltWriterCacheRequestWrapper(ugi, path, blockIdx, true, true, writeRam)
              .toDirectBuffer();

      try {
        JbootFuture f = writeDirect(request, buffer);
        // The result value is ignored; only completion or failure matters here.
        f.get(DEFAULT_FUTURE_TIMEOUT, TimeUnit.SECONDS);
      } catch (ExecutionException ee) {
        throw new IOException(ee.getCause());
      } catch (Exception e) {
        throw new IOException(e);
      } finally {
        JbootBufferFactory.returnBuffer(request);
      }
    }
  }

  public void write(ByteBuffer buffer, int timeoutInSecond) throws IOException {
    ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();

    try {
      JbootFuture f = writeInternal(request, buffer);
      f.get(timeoutInSecond, TimeUnit.SECONDS);
    } catch (ExecutionException ee) {
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      JbootBufferFactory.returnBuffer(request);
    }
  }

  public CltFlushMultipartUploadReply flushMultipartUpload() throws IOException {
    return flushMultipartUpload(DEFAULT_FUTURE_TIMEOUT);
  }

  /**
   * The native future yields a buffer that ByteBufferFuture exposes as a ByteBuffer, and the reply
   * object is read from the root of that buffer.
   */
  public CltFlushMultipartUploadReply flushMultipartUpload(int timeoutInSecond)
      throws IOException {
    ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();

    try {
      ByteBufferFuture f = new ByteBufferFuture(flushMultipartUploadInternal(request));
      ByteBuffer result = f.get(timeoutInSecond, TimeUnit.SECONDS);
      return CltFlushMultipartUploadReply.getRootAsCltFlushMultipartUploadReply(result);
    } catch (ExecutionException ee) {
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      JbootBufferFactory.returnBuffer(request);
    }
  }

  public void finalizeFile() throws IOException {
    synchronized (this) {
      finalizeFile(DEFAULT_FUTURE_TIMEOUT);
    }
  }

  public void finalizeFile(int timeoutInSecond) throws IOException {
    ByteBuffer request = new CommonJRequestWrapper(ugi, path).toDirectBuffer();

    try {
      JbootFuture f = finalizeInternal(request);
      f.get(timeoutInSecond, TimeUnit.SECONDS);
    } catch (ExecutionException ee) {
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      JbootBufferFactory.returnBuffer(request);
    }
  }

  /**
   * Repeated calls are no-ops. If destroy throws, closed stays false, so a later close tries
   * destroy again.
   */
  public void close() {
    synchronized (this) {
      if (closed) {
        return;
      }
      destroy();
      closed = true;
    }
  }

  public boolean isClose() {
    return closed;
  }

  private native JbootFuture writeInternal(ByteBuffer request, ByteBuffer buffer);

  private native JbootFuture writeDirect(ByteBuffer request, ByteBuffer buffer);

  private native JbootFuture finalizeInternal(ByteBuffer request);

  private native JbootFuture flushMultipartUploadInternal(ByteBuffer request);

  @Override
  protected native void destroy();
}
