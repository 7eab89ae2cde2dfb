/*
 * Collects written bytes in a pooled ChunkBuffer of context.bufferSize and passes each full buffer
 * to the context's JbootBlockletWriter. Bytes reach the writer only when the buffer overflows or
 * at close, because flush only logs. close writes what is left, calls finalizeFile, logs upload
 * stats and releases the writer and buffer. A failed write-out releases the buffer at once, and a
 * later close then only cleans up.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.buffer.ChunkBuffer;
import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;

public class JindoOssOutputStream extends OutputStream {

  static final Logger LOG = LoggerFactory.getLogger(JindoOssOutputStream.class);

  /**
   * Carries everything the stream needs: the target path for messages and stats, the buffer size,
   * and the writer that receives the data.
   */
  public static class OssWriteContext extends OssOpContext {
    public Path path;
    public int bufferSize;
    public JbootBlockletWriter jbootWriter;
  }

  private boolean closed;
  private final byte[] singleByteBuf = new byte[1];
  private ChunkBuffer writeBuffer;
  private long byteWriten = 0;
  private long writeElapsedNanos = 0;
  private OssWriteContext context;

  public JindoOssOutputStream(OssWriteContext context) throws IOException {
    this.context = context;
    writeBuffer = new ChunkBuffer(JbootBufferFactory.allocateBuffer(context.bufferSize));
  }

  @Override
  public synchronized void flush() throws IOException {
    LOG.info("Not real flush");
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }

    try {
      // A null buffer means a write-out already failed and cleanUp ran, so the file is not
      // finalized; the finally block still marks the stream closed and logs.
      if (writeBuffer == null) {
        LOG.warn("Write buffer has been released because of former write failure, just"
            + " do some clean up");
        return;
      }

      writeOutBuffer();
      StopWatch sw = new StopWatch().start();
      context.jbootWriter.finalizeFile();
      writeElapsedNanos += sw.stop().now();
    } catch (IOException e) {
      LOG.error("Close " + context.path + " error " + e.getMessage(), e);
      throw new IOException("Close stream " + context.path + " error " + e.getMessage(), e);
    } finally {
      // Runs on the early return too, so after any close attempt the stream rejects further
      // writes.
      closed = true;
      FsStats.logStats("upload", context.path, null, byteWriten, null, writeElapsedNanos, Version.smartdata_version);
      cleanUp();
    }
  }

  @Override
  public synchronized void write(int b) throws IOException {
    checkStatus();
    singleByteBuf[0] = (byte) b;
    write(singleByteBuf, 0, 1);
  }

  @Override
  public synchronized void write(byte[] buffer, int off, int len) throws IOException {
    checkStatus();

    // fill as much as possible, and write out if buffer is full
    int nWritten = writeBuffer.write(buffer, off, len);
    if (nWritten < len) {
      try {
        writeOutBuffer();
      } catch (Exception e) {
        cleanUp();
        throw new IOException("Write offset " + off + ", length " + len + " error: " + e.getMessage(), e);
      }
      // The rest is written by recursion after draining; if the buffer accepts up to its free
      // space, then with bufferSize 4, an empty buffer and len 10, it writes out twice and keeps 2
      // bytes.
      write(buffer, off + nWritten, len - nWritten);
    }
  }

  @Override
  protected void finalize() {
    // close resources if not closed.
    cleanUp();
  }

  private void writeOutBuffer() throws IOException {
    StopWatch sw = new StopWatch().start();

    // flip sets limit to the number of bytes filled and position to 0, so remaining is exactly the
    // data to send, and an empty buffer is skipped.
    writeBuffer.buffer().flip();
    if (writeBuffer.buffer().remaining() > 0) {
      context.jbootWriter.write(writeBuffer.buffer());
    }
    writeBuffer.buffer().position(0);

    writeElapsedNanos += sw.stop().now();
    // After position is reset to 0, remaining equals the bytes just flipped, so that count is what
    // gets added to byteWriten.
    byteWriten += writeBuffer.buffer().remaining();
  }

  private void checkStatus() throws IOException {
    if (closed) {
      throw new IOException("Output stream closed.");
    }
  }

  /**
   * Closes the writer every time it runs; nulling writeBuffer keeps its pooled buffer from being
   * returned twice.
   */
  private void cleanUp() {
    context.jbootWriter.close();
    if (writeBuffer != null) {
      JbootBufferFactory.returnBuffer(writeBuffer.buffer());
      writeBuffer = null;
    }
  }
}
