package org.apache.hadoop.fs;

import com.alibaba.jfs.JfsStreamCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.ByteBufferPool;

import shade.com.aliyun.emr.task.SimpleTaskEngine;

/**
 * An input stream over another FSInputStream, fsIn, that passes every call through to it; the
 * caching streams override what they serve themselves. It also holds what they are opened with:
 * the configuration, the file system URI (namenode), the qualified path (src), and the two task
 * engines of the process, one for closing cache writers and one for filling the cache.
 */
public class FSFilterInputStream extends FSInputStream implements ByteBufferReadable,
    CanSetDropBehind, CanSetReadahead, HasEnhancedByteBufferAccess, HasFileDescriptor {
  /**
   * These engines are shared by every stream of the process and set once, under the class lock, in
   * init.
   */
  private static SimpleTaskEngine streamTaskEngine;
  private static SimpleTaskEngine writeTaskEngine;

  protected Configuration conf;
  protected URI namenode;
  protected String src;
  protected FSInputStream fsIn;
  private boolean open = true;
  private final List<Future<?>> cacheFills = new ArrayList<>();

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public void setNamenode(URI namenode) {
    this.namenode = namenode;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  /**
   * Wraps in; the first stream of the process sizes the shared engines, streamTaskMaxSize threads
   * for closing and writeTaskMaxSize for filling, each with a queue as long. A task that finds
   * both full is refused.
   */
  public boolean init(FSInputStream in, FileStatus status, int streamTaskMaxSize,
      int writeTaskMaxSize, AtomicInteger inputCounter, JfsStreamCache streamCache)
      throws IOException {
    this.fsIn = in;
    // The class lock lets exactly one stream create both engines. Since both are set together,
    // checking streamTaskEngine alone is enough. Sizes passed by later streams are ignored.
    synchronized (FSFilterInputStream.class) {
      if (streamTaskEngine == null) {
        streamTaskEngine = new SimpleTaskEngine("JindoStream", streamTaskMaxSize, streamTaskMaxSize, false);
        writeTaskEngine = new SimpleTaskEngine("JindoWriteCache", writeTaskMaxSize, writeTaskMaxSize, false);
      }
    }
    // init here always returns true.
    return true;
  }

  public FSInputStream getWrappedStream() {
    return fsIn;
  }

  protected SimpleTaskEngine getStreamTaskEngine() {
    return streamTaskEngine;
  }

  protected SimpleTaskEngine getWriteTaskEngine() {
    return writeTaskEngine;
  }

  /**
   * Runs a cache fill on the write task engine and keeps it for awaitCacheFills.
   */
  protected void submitCacheFill(Runnable fill) {
    // The future is kept so awaitCacheFills can wait for it; the list grows by one entry for each
    // fill.
    cacheFills.add(writeTaskEngine.submit(fill));
  }

  /**
   * Waits for the cache fills this stream submitted, queued ones included, up to timeoutInMs in
   * all; a fill that fails or is late ends the wait.
   */
  protected void awaitCacheFills(long timeoutInMs) {
    // One deadline covers all fills. For example, with 1000 ms, a first fill taking 700 ms leaves
    // 300 ms for the rest.
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutInMs);
    for (Future<?> fill : cacheFills) {
      try {
        // After the deadline the timeout is zero or negative, so get returns only a fill that has
        // already finished.
        fill.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
      } catch (Exception e) {
        // A failure, timeout or interrupt ends the wait with no error, and the fills after it are
        // not waited for.
        return;
      }
    }
  }

  @Override
  public int read() throws IOException {
    return fsIn.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return fsIn.read(b, off, len);
  }

  @Override
  public int read(ByteBuffer buf) throws IOException {
    if (fsIn instanceof ByteBufferReadable) {
      return ((ByteBufferReadable) fsIn).read(buf);
    }
    // This is the exception FSDataInputStream uses when its stream cannot read into a ByteBuffer,
    // so callers can fall back to byte arrays.
    throw new UnsupportedOperationException("Byte-buffer read unsupported by " + fsIn.getClass().getCanonicalName());
  }

  @Override
  public int read(long position, byte[] buffer, int offset, int length) throws IOException {
    return fsIn.read(position, buffer, offset, length);
  }

  @Override
  public void readFully(long position, byte[] buffer, int offset, int length) throws IOException {
    fsIn.readFully(position, buffer, offset, length);
  }

  @Override
  public void seek(long pos) throws IOException {
    fsIn.seek(pos);
  }

  @Override
  public long getPos() throws IOException {
    return fsIn.getPos();
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    return fsIn.seekToNewSource(targetPos);
  }

  @Override
  public int available() throws IOException {
    return fsIn.available();
  }

  @Override
  public long skip(long n) throws IOException {
    return fsIn.skip(n);
  }

  /**
   * fsIn must implement CanSetDropBehind; otherwise the cast throws ClassCastException.
   */
  @Override
  public void setDropBehind(Boolean dropCache) throws IOException, UnsupportedOperationException {
    ((CanSetDropBehind) fsIn).setDropBehind(dropCache);
  }

  @Override
  public void setReadahead(Long readahead) throws IOException, UnsupportedOperationException {
    ((CanSetReadahead) fsIn).setReadahead(readahead);
  }

  /**
   * As with the drop-behind and readahead setters, fsIn must implement the interface it is cast to
   * here.
   */
  @Override
  public ByteBuffer read(ByteBufferPool bufferPool, int maxLength, EnumSet<ReadOption> opts)
      throws IOException, UnsupportedOperationException {
    return ((HasEnhancedByteBufferAccess) fsIn).read(bufferPool, maxLength, opts);
  }

  @Override
  public void releaseBuffer(ByteBuffer buffer) {
    ((HasEnhancedByteBufferAccess) fsIn).releaseBuffer(buffer);
  }

  @Override
  public FileDescriptor getFileDescriptor() throws IOException {
    // Unlike the casts above, a stream with no descriptor yields null.
    return fsIn instanceof HasFileDescriptor ? ((HasFileDescriptor) fsIn).getFileDescriptor() : null;
  }

  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() throws IOException {
    // open turns false before the wrapped close, so isOpen reports closed even when that close
    // throws.
    open = false;
    fsIn.close();
  }
}
