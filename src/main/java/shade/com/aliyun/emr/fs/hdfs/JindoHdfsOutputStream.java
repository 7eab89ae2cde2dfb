/*
 * Buffers bytes written to an HDFS output stream in a fixed-size heap buffer and hands each full
 * buffer to the wrapped DFS stream. An optional configured hook is called before every write
 * attempt. init decides whether the file is cached and must return true before any write, because
 * the buffer is allocated only there. write fills the buffer, and flushBuffer drains it with up to
 * three tries through doWriteBuffer. flush, hflush, hsync and close all drain the buffer before
 * acting on the wrapped stream.
 */
package shade.com.aliyun.emr.fs.hdfs;

import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.Common.CACHE_BUFFER_SIZE_DEFAULT;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Syncable;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.HdfsFilterOutputStream;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoHdfsOutputStream extends HdfsFilterOutputStream {
    public static final Logger LOG = LoggerFactory.getLogger(JindoHdfsOutputStream.class);

    HdfsFileContext context;
    private final byte[] oneByteBuf = new byte[1];

    private boolean closed;
    // block buffer
    private long blockId = 0;
    private long fileSize = 0L;
    private ByteBuffer writeBuffer;
    JindoHdfsStreamHook hook;

    /**
     * 初始化判断是否需要和初始化buffer
     */
    @Override
    public boolean init(DFSOutputStream out) throws IOException {
        super.init(out);
        // A false return leaves context, writeBuffer and hook unset; the file system then keeps
        // the ordinary stream and drops this object.
        if (!CacheUtils.needCache(conf, namenode.toString(), src)) {
            return false;
        }
        this.context = new HdfsFileContext();
        // 本地write buffer大小
        context.bufferSize = conf.getLong("fs.hdfs.cache.buffer.size", CACHE_BUFFER_SIZE_DEFAULT);
        context.nameService = namenode;
        context.pathKey = src;
        this.writeBuffer = ByteBuffer.allocate((int) context.bufferSize);
        initStreamHook();
        return true;
    }

    private void initStreamHook() {
        // The hook is optional: with fs.hdfs.cache.hook.impl unset, buffers go to the wrapped
        // stream with no before-write call.
        Class<? extends JindoHdfsStreamHook> klass = conf.getClass("fs.hdfs.cache.hook.impl", null, JindoHdfsStreamHook.class);
        if (klass != null) {
            this.hook = ReflectionUtils.newInstance(klass, conf);
        }
    }

    @Override
    public synchronized void write(byte buffer[], int off, int len) throws IOException {
        checkStream();
        boolean flushBuffer = false;
        int nWritten = 0;
        // Example with an 8-byte buffer holding 3 bytes and len 12: 5 bytes fill the buffer, it is
        // flushed, and the call recurses with off+5 and len 7, which fits. When len equals the
        // space left, the buffer is filled but not flushed; it drains on the next write, flush or
        // close.
        if (len > writeBuffer.remaining()) {
            // fill the buffer, flush, and write rest.
            nWritten = writeBuffer.remaining();
            flushBuffer = true;
        } else {
            nWritten = len;
        }
        // fill buffer
        if (nWritten > 0) {
            writeBuffer.put(buffer, off, nWritten);
        }
        if (flushBuffer) {
            flushBuffer();
            write(buffer, off + nWritten, len - nWritten);
        }
    }

    private void flushBuffer() throws IOException {
        if (writeBuffer == null) {
            return;
        }
        // flip sets the limit to the byte count and the position to 0, so doWriteBuffer writes the
        // array from 0 for limit bytes. The clear after a successful write readies the buffer for
        // new data.
        writeBuffer.flip();
        try {
            doWriteBuffer();
            // blockId counts drained buffers and fileSize counts drained bytes; only the log line
            // uses them, so its written value is the total before the current buffer.
            blockId += 1;
            fileSize += writeBuffer.limit();
            writeBuffer.clear();
        } catch (Exception e) {
            throw new IOException("Failed to flush write buffer after some tries", e);
        }
    }

    private void doWriteBuffer() throws Exception {
        // Each of the three tries calls the hook again before writing. After the last failure the
        // final exception is thrown, and flushBuffer wraps it in an IOException.
        int nTries = 3;
        Exception exception = null;
        for (int i = 0; i < nTries; i++) {
            try {
                if (hook != null) {
                    hook.doBeforeWrite(context, writeBuffer.limit());
                }
                out.write(writeBuffer.array(), writeBuffer.position(), writeBuffer.limit());
                LOG.info("RemoteStream output for: {}, writing No.{} buffer with size {}, written: {}",
                        src, blockId, writeBuffer.limit(), fileSize);
                return;
            } catch (Exception e) {
                // TODO: log exception
                exception = e;
            }
        }
        throw exception;
    }

    /**
     * closing the stream
     *
     * @throws IOException
     */
    @Override
    public synchronized void close() throws IOException {
        // Repeated close calls are ignored. closed is set even when flushing throws, so a failed
        // close cannot be retried; the hook and the inner stream are then closed quietly.
        if (closed) {
            return;
        }
        try {
            // Draining comes before the hook and the inner stream are closed, so buffered bytes
            // reach the wrapped stream first. An empty buffer still makes one zero-length write.
            flushBuffer();
            CacheUtils.closeQuietly(hook);
            super.close();
        } catch (IOException e) {
            CacheUtils.closeQuietly(hook);
            CacheUtils.closeQuietly(out);
            throw e;
        } finally {
            closed = true;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        if (closed) {
            return;
        }
        // Bytes still in writeBuffer are pushed out first, so hflush and hsync cover them.
        if (writeBuffer.position() > 0) {
            flushBuffer();
        }
        super.flush();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Only the low 8 bits are kept, and the byte goes through the buffered path. The shared
        // oneByteBuf is guarded by the method lock.
        oneByteBuf[0] = (byte) (b & 0xff);
        write(oneByteBuf, 0, oneByteBuf.length);
    }

    private void checkStream() throws IOException {
        if (this.closed) {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public void setDropBehind(Boolean dropCache) throws IOException, UnsupportedOperationException {
        try {
            // A ClassCastException from the wrapped stream becomes UnsupportedOperationException.
            this.out.setDropBehind(dropCache);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("This stream does not support setting the drop-behind caching.");
        }
    }

    @Override
    public void sync() throws IOException {
        // sync just calls hflush.
        hflush();
    }

    @Override
    public void hflush() throws IOException {
        // flush drains writeBuffer and flushes the wrapped stream before hflush is asked to make
        // the data visible to readers.
        flush();
        if (this.out instanceof Syncable) {
            this.out.hflush();
        }
    }

    @Override
    public void hsync() throws IOException {
        flush();
        if (this.out instanceof Syncable) {
            this.out.hsync();
        }
    }
}
