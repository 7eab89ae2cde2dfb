/*
 * Implements a buffered, seekable Hadoop input stream whose data subclasses fetch block by block.
 * Sequential reads copy out of the current ByteBuffer and call bufferMore to load the next block
 * once it is used up. The stream position is the block index in currentBufferId times
 * context.bufferSize, plus the buffer's position. Seek recomputes the block index and offset and
 * reloads only when the block changes. Positioned reads bypass that buffer, clamp their length
 * against context.fileSize and delegate to readFromPostion, leaving the sequential position alone;
 * counters and Hadoop statistics are updated along the way and logged on close.
 */
package shade.com.aliyun.emr.fs.internal;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.ByteBufferPositionedReadable;
import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;

public abstract class JindoInputStream extends FSInputStream
    implements ByteBufferReadable, ByteBufferPositionedReadable {
  static final Logger LOG = LoggerFactory.getLogger(JindoInputStream.class);
  protected final ReadContext context;

  /**
   * Scratch array reused by the single-byte read, so each call avoids an allocation.
   */
  protected byte[] oneByteBuf = new byte[1];
  /**
   * Index of the block now held in buffer; -1 means none is loaded yet, and getPos then uses the
   * buffer position alone.
   */
  protected long currentBufferId = -1L;
  protected boolean closed = false;
  /**
   * Holds the current block; its position is the offset within that block, and remaining() is what
   * is left before bufferMore must run.
   */
  protected ByteBuffer buffer;

  /**
   * Counters reported by close through FsStats; byteNeeded and readTimes are advanced by the
   * sequential reads in this class.
   */
  protected long byteReaded = 0;
  protected long byteNeeded = 0;
  protected int readTimes = 0;
  protected long readElapsedNanos = 0;

  /**
   * Per-stream settings shared with subclasses; bufferSize is the block length used to map a file
   * offset to a block index and an offset within it.
   */
  public static abstract class ReadContext {
    public Path path;
    public long fileSize;
    public int bufferSize;
    public long totalBuffers;
    public FileSystem.Statistics stats;
    public long tid;
    public int timeoutInSecond;
  }

  public JindoInputStream(ReadContext context) {
    this.context = context;
    // Records the id of the thread that builds the stream, overwriting any earlier value in the
    // shared context.
    context.tid = Thread.currentThread().getId();

    // An empty buffer has no remaining bytes, so the first read goes straight to bufferMore.
    buffer = ByteBuffer.allocate(0);
  }

  public synchronized int read() throws IOException {
    // The loop below repeats while the array read returns 0, that is while bufferMore reports no
    // data; it ends on one byte or -1.
    int n;
    while((n = read(oneByteBuf, 0, 1)) == 0);
    if (context.stats != null && n >= 0) {
      context.stats.incrementBytesRead(1L);
    }
    // Masks with 255 so a byte of all ones returns 255 rather than -1, which keeps -1 free to mean
    // end of stream.
    return (n == -1 ? -1 : this.oneByteBuf[0] & 255);
  }

  public synchronized int read(byte buff[], int off, int len)
      throws IOException {
    // A strategy object is built for each call; one call copies at most what remains in the
    // current block, so a request that spans blocks returns a short count and the caller must read
    // again.
    ReaderStrategy reader = new ArrayBufferStrategy(buff, off, len);
    int byteRead = reader.readBuffer();
    if (context.stats != null && byteRead >= 0) {
      context.stats.incrementBytesRead(byteRead);
    }
    byteNeeded += byteRead;
    readTimes += 1;
    return byteRead;
  }

  public synchronized int read(ByteBuffer byteBuffer) throws IOException{
    ReaderStrategy reader = new ByteBufferStrategy(byteBuffer);
    int byteRead = reader.readBuffer();
    if (context.stats != null && byteRead >= 0) {
      context.stats.incrementBytesRead(byteRead);
    }
    byteNeeded += byteRead;
    readTimes += 1;
    return byteRead;
  }

  /**
   * As used here, it loads the next block into buffer; a return of 0 or -1 is passed back to the
   * reader unchanged, and seek treats any negative value as end of file.
   */
  protected abstract int bufferMore() throws IOException;

  public abstract int readFromPostion(long position, byte[] buffer, int offset, int length) throws IOException;
  public abstract int readFromPostion(long position, ByteBuffer byteBuffer) throws IOException;


  /**
   * Copies into a caller's ByteBuffer one byte at a time, up to the smaller of the caller's free
   * space and the block's remaining bytes.
   */
  private class ByteBufferStrategy implements ReaderStrategy {
    private ByteBuffer buf;

    ByteBufferStrategy(ByteBuffer buf) {
      this.buf = buf;
    }

    public int readBuffer() throws IOException {
      checkStream();
      if (buf == null) {
        throw new NullPointerException("Input buffer is null");
      }
      // Saved so the caller's buffer can be restored if bufferMore throws or the method returns
      // before copying anything.
      int oldpos = buf.position();
      int oldlimit = buf.limit();
      boolean success = false;
      try {
        int remaining = buffer.remaining();
        if (remaining <= 0) {
          int ret = bufferMore();
          if (ret == 0 || ret == -1) {
            return ret;
          }
        }

        int n = Math.min(buf.remaining(), buffer.remaining());
        for (int i = 0; i < n; i++) {
          buf.put(buffer.get());
        }
        success = true;
        return n;
      } finally {
        if (!success) {
          // Reset position and limit back to original if not successful
          buf.position(oldpos);
          buf.limit(oldlimit);
        }
      }
    }
  }

  /**
   * Array form of the same copy, with the usual InputStream bounds checks; a zero length returns 0
   * before any block is loaded.
   */
  private class ArrayBufferStrategy implements ReaderStrategy {
    private byte[] buf;
    private int off;
    private int len;

    ArrayBufferStrategy(byte[] buf, int off, int len) {
      this.buf = buf;
      this.off = off;
      this.len = len;
    }

    public int readBuffer() throws IOException {
      checkStream();
      if (buf == null) {
        throw new NullPointerException("Input buffer is null");
      }
      // Writing the check as len > buf.length - off keeps off + len from overflowing int.
      if (off < 0 || len < 0 || len > buf.length - off) {
        throw new IndexOutOfBoundsException();
      }
      if (len == 0) {
        return 0;
      }

      int remaining = buffer.remaining();
      if (remaining <= 0) {
        int ret = bufferMore();
        if (ret == 0 || ret == -1) {
          return ret;
        }
      }
      int n = Math.min(len, buffer.remaining());
      buffer.get(buf, off, n);
      return n;
    }
  }

  @Override
  public int read(long position, byte[] buffer, int offset, int length)
      throws IOException {
    validatePositionedReadArgs(position, buffer, offset, length);

    // Example: fileSize 100, position 90 and length 20 give 10; position 100 gives -1, which is
    // returned as end of file.
    int actualLen = getActualPositionedReadLength(position, length);
    if (actualLen <= 0) {
      return actualLen;
    }


    // A single call whose result may be shorter than actualLen; the read op is counted either way.
    int read = readFromPostion(position, buffer, offset, actualLen);
    if (context.stats != null) {
      context.stats.incrementReadOps(1);
    }
    return read;
  }

  /**
   * Reads at the given position until the requested length is satisfied,
   * throwing an EOFException if the end of the file is reached first.
   * The stream's current position is not touched.
   */
  @Override
  public void readFully(long position, byte[] buffer, int offset, int length)
      throws IOException {
    validatePositionedReadArgs(position, buffer, offset, length);

    int actualLen = getActualPositionedReadLength(position, length);
    // A request that runs past the end fails before any data is copied; when length is positive, a
    // position at or beyond EOF also lands here, because actualLen is then -1.
    if (actualLen < length) {
      throw new EOFException("End of file reached before reading fully.");
    }
    if (actualLen == 0) {
      return;
    }


    int nread = 0;
    while (nread < length) {
      // readFromPostion may return a partial count, so the file position and the array offset both
      // advance by nread until length is reached.
      int nbytes = readFromPostion(position + nread, buffer, offset + nread, length - nread);
      if (nbytes < 0) {
        throw new EOFException("End of file reached before reading fully.");
      }
      nread += nbytes;
    }
    if (context.stats != null) {
      context.stats.incrementReadOps(1);
      context.stats.incrementBytesRead(nread);
    }
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    readFully(position, buffer, 0, buffer.length);
  }

  @Override
  public synchronized long getPos() throws IOException {
    checkStream();
    // Example: bufferSize 4194304, currentBufferId 2 and buffer position 100 give 8388708.
    return (currentBufferId < 0 ? buffer.position() :
      currentBufferId * context.bufferSize + buffer.position());
  }

  @Override
  public synchronized boolean seekToNewSource(long targetPos) throws IOException {
    return false;
  }

  @Override
  public synchronized void seek(long newPos) throws IOException {
    checkStream();
    if (newPos < 0) {
      throw new EOFException(
          "Cannot seek to a negative offset: Pos = " + newPos);
    }
    // Seeking exactly to fileSize is allowed and puts the stream at end of file.
    if (newPos > context.fileSize) {
      throw new EOFException(
          "Attempted to seek or read past the end of the file"
              + ": Pos = " + newPos +  ", File Size = " + context.fileSize);
    }
    LOG.debug("InputStream seek newPos/getPos(): " + newPos + "/" + getPos());
    if (getPos() != newPos) {
      // Example: newPos 10000000 with bufferSize 4194304 gives block 2 and offset 1611392.
      int newBufferId = (int)(newPos / context.bufferSize);
      long newOffset = newPos % context.bufferSize;
      // Within the same block only the buffer position moves and nothing is reloaded.
      if (newBufferId != currentBufferId) {
        currentBufferId = newBufferId;
        currentBufferId -=1; // bufferMore call will increase 1 for this buffer
        LOG.debug("InputStream newOffset/currentBufferId: " + newOffset + "/" + currentBufferId);
        // When no block can be loaded, the offset is pushed to bufferSize, the end of a full
        // block.
        if (bufferMore() < 0) {
          newOffset = context.bufferSize;
        }
      }

      LOG.debug("readBuffer.smartBuffer() pos/limit: " + buffer.position() + "/" + buffer.limit());
      try {
        // ByteBuffer.position throws IllegalArgumentException when newOffset exceeds the limit,
        // for example in a short final block; the state is logged and the exception rethrown.
        buffer.position((int)newOffset);
      } catch (IllegalArgumentException e) {
        LOG.warn("Buffer error: buffer position {}, limit {}, new offset {}, file offset {}, file size {}, buffer @ {}, path {}",
            buffer.position(), buffer.limit(), newOffset, newPos, context.fileSize, System.identityHashCode(buffer), context.path);
        throw e;
      }

    }
  }

  @Override
  public synchronized int available() throws IOException {
    // Example: a 5 GiB file read from position 0 reports Integer.MAX_VALUE.
    checkStream();
    // This is the number of bytes from the current position to the end of the file, at most
    // Integer.MAX_VALUE.
    return (int)Math.min(Integer.MAX_VALUE, context.fileSize - getPos());
  }

  @Override
  public synchronized long skip(long n) throws IOException {
    checkStream();
    // A zero or negative n returns 0, so skip never moves backwards.
    if (n <= 0) {
      return 0;
    }
    // Example: fileSize 100, position 90 and n 20 do not fit, so the stream seeks to 100 and
    // returns 10.
    if (getPos() + n < context.fileSize) {
      seek(getPos() + n);
      return n;
    }
    long curPos = getPos();
    seek(context.fileSize);
    return context.fileSize - curPos;
  }

  @Override
  public synchronized int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public void close() throws IOException {
    // super.close runs first; the counters are then logged once for each close call.
    super.close();

    FsStats.logStats("download", context.path, null, context.fileSize,
        "byteReaded:" + byteReaded + ",byteNeeded:" + byteNeeded + ",readTimes:" + readTimes,
        readElapsedNanos, Version.smartdata_version);
  }

  protected void checkStream() throws IOException {
    if (closed) {
      throw new IOException("Stream is closed!");
    }
  }

  /**
   * Validate the arguments to
   * {@link #read(long, byte[], int, int)}.
   * @param position position: if negative an EOF  exception is raised
   * @param buffer destination buffer
   * @param offset offset within the buffer
   * @param length the number of bytes to read
   * @throws EOFException if the position is negative
   * @throws IllegalArgumentException if the buffer is null
   */
  @Override
  protected void validatePositionedReadArgs(long position,
      byte[] buffer, int offset, int length) throws EOFException {
    Preconditions.checkArgument(length >= 0, "length is negative");
    if (position < 0) {
      throw new EOFException("position is negative");
    }
    Preconditions.checkArgument(buffer != null, "Null buffer");
    // Example: buffer length 10, offset 4 and length 7 leave 6 slots, so this throws.
    if (buffer.length - offset < length) {
      throw new IndexOutOfBoundsException(
          "Requested more bytes than destination buffer size"
              + ": request length=" + length
              + ", with offset =" + offset
              + "; buffer capacity =" + (buffer.length - offset));
    }
  }

  /**
   * Returns 0 for an empty request, -1 when position is at or past fileSize, and otherwise length
   * clamped to the bytes left; the cast loses nothing because the clamped value is less than
   * length, an int.
   */
  private int getActualPositionedReadLength(long position, int length) {
    if (length == 0) {
      return 0;
    }

    // EOF reached, return -1
    long remaining = context.fileSize - position;
    if (remaining <= 0) {
      return -1;
    }


    if (length <= remaining) {
      return length;
    } else {
      return (int)remaining;

    }
  }

  @Override
  public int read(long position, ByteBuffer byteBuffer) throws IOException {
    Preconditions.checkArgument(byteBuffer != null, "Null buffer");
    if (position < 0) {
      throw new EOFException("position is negative");
    }
    // Unlike the array form, the length is not clamped here; readFromPostion receives the whole
    // free space of byteBuffer.
    if (position >= context.fileSize) {
      return -1;
    }
    if (byteBuffer.limit() - byteBuffer.position() == 0) {
      return 0;
    }

    int read = readFromPostion(position, byteBuffer);
    // Statistics change only when some bytes were read.
    if (context.stats != null && read > 0) {
      context.stats.incrementReadOps(1);
      context.stats.incrementBytesRead(read);
    }
    return read;

  }

  /**
   *  Validates the arguments of a positioned ByteBuffer read.
   *  Returns false if there is nothing to read.
   */
  private boolean validatePositionedReadArgsForByteBuffer(long position,
      ByteBuffer byteBuffer, int length) throws EOFException {

    Preconditions.checkArgument(byteBuffer != null, "Null buffer");

    if (position < 0) {
      throw new EOFException("position is negative");
    }

    int actualLen = getActualPositionedReadLength(position, length);

    // With length 0, actualLen is 0 and nothing throws; the boolean result then tells whether any
    // reading is needed.
    if (actualLen < length) {
      throw new EOFException("End of file reached before reading fully.");
    }

    return (actualLen != 0);
  }

  @Override
  public void readFully(long position, ByteBuffer byteBuffer) throws IOException {
    // The request is the buffer's free space between position and limit.
    int length = byteBuffer.limit() - byteBuffer.position();


    if (!validatePositionedReadArgsForByteBuffer(position, byteBuffer, length)) {
      return;
    }


    int nread = 0;
    while (nread < length) {
      // Passes the same buffer each time and relies on readFromPostion advancing its position,
      // since no offset into it is given.
      int nbytes = readFromPostion(position + nread, byteBuffer);
      if (nbytes < 0) {
        throw new EOFException("End of file reached before reading fully.");
      }
      nread += nbytes;
    }

    if (context.stats != null) {
      context.stats.incrementReadOps(1);
    }
  }

  /**
   * Each implementation does one sequential copy from the current block into a caller's
   * destination.
   */
  interface ReaderStrategy {
    int readBuffer() throws IOException;
  }
}
