/*
 * Reads an object through a JbootBlockletReader in two ways: sequentially, one buffer of
 * context.bufferSize at a time through bufferMore, or at any position through the two
 * readFromPostion overloads. Each positional read is cut at the end of its 8 MiB blocklet or at
 * the end of the file, so it can return fewer bytes than were asked for. Sequential state
 * (currentBufferId, buffer, byteReaded, readElapsedNanos) is inherited from JindoInputStream and
 * advanced only by bufferMore. close, finalize and a failed sequential read all run cleanUp, which
 * closes the reader and returns the pooled buffer.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.ByteBufferReadable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;
import shade.com.aliyun.emr.fs.internal.JindoInputStream;

public class JindoOssInputStream extends JindoInputStream implements ByteBufferReadable {

  static final Logger LOG = LoggerFactory.getLogger(JindoOssInputStream.class);

  /**
   * Adds the OSS op context, whose key appears in the debug log lines, to the generic read
   * context.
   */
  public static class OssReadContext extends ReadContext {
    public OssOpContext ossCtx;

    public OssReadContext() {
      super();
      ossCtx = new OssOpContext();
    }
  }

  private final OssReadContext context;
  private JbootBlockletReader jbootReader;
  /**
   * 8 << 20 is 8,388,608 bytes, and no positional read crosses a multiple of this size.
   */
  private static final int BLOCKLET_SIZE = 8 << 20;

  public JindoOssInputStream(OssReadContext context, JbootBlockletReader jbootReader) {
    super(context);
    this.context = context;
    this.jbootReader = jbootReader;

    // The buffer comes from the JbootBufferFactory pool, so it must go back through returnBuffer,
    // which cleanUp does.
    this.buffer = JbootBufferFactory.allocateBuffer(context.bufferSize);
    // force set limit=0, pos=0 for buffer
    this.buffer.position(0);
    this.buffer.limit(0);
  }

  @Override
  protected int bufferMore() throws IOException {
    // A buffer id at or past totalBuffers would lie beyond the file, so -1 reports that there is
    // no more data instead of issuing a read.
    if (currentBufferId + 1 >= context.totalBuffers) {
      // run out of data
      return -1;
    }

    // get next buffer
    currentBufferId++;
    long length = context.bufferSize;

    // adjust buffer size for the last one
    if (currentBufferId == context.totalBuffers - 1) {
      // The last buffer holds only what is left of the file; for example, with fileSize 10,
      // bufferSize 4 and totalBuffers 3, buffer 2 reads 10 - 2 * 4 = 2 bytes.
      length = context.fileSize - currentBufferId * context.bufferSize;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("readBuffer " + currentBufferId + " for " + context.ossCtx.key + "TID [" + context.tid + "]");
    }

    StopWatch sw = new StopWatch().start();
    try {
      // Fills the shared buffer from the file offset of this buffer id, and byteReaded then adds
      // whatever the reader left readable in it.
      jbootReader.read(currentBufferId * context.bufferSize, length, buffer);
      byteReaded += buffer.remaining();
    } catch (Exception e) {
      // Releasing the reader and buffer here means a failed sequential read leaves the stream
      // unusable, not half-open.
      cleanUp();
      throw new IOException("Read from " + context.path + " error ", e);
    }

    readElapsedNanos += sw.stop().now();
    if (LOG.isDebugEnabled()) {
      LOG.debug("readBuffer " + currentBufferId + " for " + context.ossCtx.key + "TID [" + context.tid + "]");
    }

    // The caller gets the number of readable bytes now in the buffer, which is the same count just
    // added to byteReaded.
    return buffer.remaining();
  }

  @Override
  public int readFromPostion(long position, byte[] buffer, int offset, int length)
      throws IOException {

    if (position < 0) {
      throw new EOFException("Cannot seek to a negative offset: Pos = " + position);
    }

    StopWatch sw = new StopWatch().start();

    // For example, position 20,000,000 gives blockletIndex 2 and offsetInBlocklet 20,000,000 -
    // 16,777,216 = 3,222,784.
    long offsetInBlocklet = position % BLOCKLET_SIZE;
    long blockletIndex = position / BLOCKLET_SIZE;

    // The result may be smaller than length, so callers must handle a short read and call again
    // for the rest.
    int actualReaded = getActualLength(blockletIndex, length, offsetInBlocklet);

    // A temporary pooled buffer of exactly the clamped size; the finally block returns it whether
    // the read succeeds or throws.
    ByteBuffer partBuffer = JbootBufferFactory.allocateBuffer(actualReaded);
    try {
      jbootReader.randomRead(position, actualReaded, partBuffer, false);
      partBuffer.get(buffer, offset, actualReaded);
      return actualReaded;
    } finally {
      // The stats record the requested length, not the clamped count, and are logged even when the
      // read throws.
      FsStats.logStats("randomRead", context.path, null, length, null, sw.stop().now(), Version.smartdata_version);
      JbootBufferFactory.returnBuffer(partBuffer);

    }
  }

  @Override
  public int readFromPostion(long position, ByteBuffer byteBuffer) throws IOException {
    if (position < 0) {
      throw new EOFException("Cannot seek to a negative offset: Pos = " + position);
    }

    StopWatch sw = new StopWatch().start();

    long offsetInBlocklet = position % BLOCKLET_SIZE;
    long blockletIndex = position / BLOCKLET_SIZE;

    // The destination's free space between position and limit sets the requested length.
    int length = byteBuffer.limit() - byteBuffer.position();

    int actualReaded = getActualLength(blockletIndex, length, offsetInBlocklet);
    ByteBuffer partBuffer = JbootBufferFactory.allocateBuffer(actualReaded);
    try {
      jbootReader.randomRead(position, actualReaded, partBuffer, false);
      // put copies partBuffer's readable bytes into the caller's buffer and advances its position
      // by that many.
      byteBuffer.put(partBuffer);
      return actualReaded;
    } finally {
      FsStats.logStats("randomRead", context.path, null, length, null, sw.stop().now(), Version.smartdata_version);
      JbootBufferFactory.returnBuffer(partBuffer);
    }
  }

  // clamps a read to the end of the blocklet, or to the end of the file for the last blocklet
  private int getActualLength(long blockletIndex, int length, long offsetInBlocklet) {
    // Rounds the blocklet count up; for example, a 20,000,000-byte file has 2 full blocklets plus
    // a partial one, so 3.
    int totalBlockletNum = context.fileSize % BLOCKLET_SIZE == 0 ? (int) (context.fileSize / BLOCKLET_SIZE)
        : (int) (context.fileSize / BLOCKLET_SIZE) + 1;
    long actualLen;
    // In the last blocklet the limit is the end of the file; for example, with fileSize 20,000,000
    // and position 19,000,000 (index 2), at most 1,000,000 bytes remain.
    if (blockletIndex == totalBlockletNum - 1) {
      long remainingLen = context.fileSize - (blockletIndex * BLOCKLET_SIZE + offsetInBlocklet);
      actualLen = Math.min(remainingLen, length);
    } else {
      // In any other blocklet the limit is its end; for example, position 8,000,000 leaves 388,608
      // bytes before 8,388,608, so a 1,000,000-byte request returns 388,608.
      long remainingLen = BLOCKLET_SIZE - offsetInBlocklet;
      actualLen = Math.min(remainingLen, length);
    }
    return (int) actualLen;
  }

  @Override
  public synchronized void close() throws IOException {
    // The closed flag makes a second close do nothing, and close is synchronized with cleanUp.
    if (!closed) {
      closed = true;
      cleanUp();
      super.close();
    }
  }

  @Override
  public void finalize() {
    // close resources if not closed.
    cleanUp();
  }

  /**
   * Setting buffer to null stops a later cleanUp, from finalize for example, from returning the
   * same pooled buffer twice.
   */
  private synchronized void cleanUp() {
    jbootReader.close();
    if (buffer != null) {
      JbootBufferFactory.returnBuffer(buffer);
      buffer = null;
    }
  }

}
