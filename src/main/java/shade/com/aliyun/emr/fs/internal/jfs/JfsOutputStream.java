/*
 * Buffered output base for JFS writes: write copies bytes into a ByteBuffer that the subclass
 * allocates and hands each full buffer to the subclass through flushBuffer. The subclass owns the
 * buffer and sets the closed flag; write and flush check that flag first and throw once it is set.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jfs.JfsBlobSystem;
import com.alibaba.jfs.JfsFileletSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JfsOutputStream extends OutputStream {
    private static final Logger LOG = LoggerFactory.getLogger(JfsOutputStream.class);

    protected boolean closed;
    protected final byte[] singleByteBuf = new byte[1];
    protected ByteBuffer buffer;

    protected long blockId = 0;
    protected long fileSize = 0;
    protected long writeElapsedNanos = 0;

    public static class WriteContext {
        public String iNodeId;
        public Path path;
        public int bufferSize;
        public int timeoutInSecond;
        public boolean enableDirectUpload;

        public JfsFileletSystem fileletSystem;
        public JbootBlockletWriter jbootWriter;
    }

    protected final WriteContext context;
    protected final JfsBlobSystem blobSystem;

    public JfsOutputStream(WriteContext context) {
        this.context = context;
        this.blobSystem = new JfsBlobSystem();
    }

    @Override
    public synchronized void flush() throws IOException {
        // Only checks that the stream is open; data stays in the buffer until it fills or is
        // flushed when the subclass closes.
        checkStatus();
        //Don't do true real flush.
        LOG.info("Not Real flush");
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        checkStatus();
        // One shared byte array is reused, and synchronization keeps concurrent single-byte writes
        // from overwriting it.
        singleByteBuf[0] = (byte) b;
        write(singleByteBuf, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buff, int off, int len) throws IOException {
        checkStatus();
        boolean flushBuffer = false;

        int nWritten = 0;
        // When len exceeds the room left, the buffer is filled to its limit, flushed, and the rest
        // is written by a recursive call, one level per flushed buffer. For example, with 3 bytes
        // free and len 10 it puts 3, flushes, then writes the remaining 7 from off + 3. A write
        // that exactly fills the buffer does not flush it.
        if (len > buffer.remaining()) {
            nWritten = buffer.remaining();
            flushBuffer = true;
        } else {
            nWritten = len;
        }

        if (nWritten > 0) {
            buffer.put(buff, off, nWritten);
        }

        if (flushBuffer) { // buff full, flush it
            flushBuffer();
            write(buff, off + nWritten, len - nWritten);
        }
    }

    protected abstract void flushBuffer() throws IOException;

    private void checkStatus() throws IOException {
        if (closed) {
            throw new IOException("Output stream already closed.");
        }
    }
}
