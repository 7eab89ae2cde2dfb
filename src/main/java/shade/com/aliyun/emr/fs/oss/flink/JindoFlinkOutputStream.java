/*
 * Buffers written bytes in one pooled chunk buffer and hands each full chunk to a blocklet writer
 * that uploads it as parts of a multipart upload. Closing drains the last partial chunk and asks
 * the writer to flush the multipart upload. It turns the returned upload id and part list into a
 * SinglePendingCommit, which callers fetch afterwards with getPendingCommit. The upload itself is
 * left uncommitted here. Writes and close share the buffer and the closed flag under the instance
 * lock. The pooled buffer goes back to the factory only through cleanUp.
 */
package shade.com.aliyun.emr.fs.oss.flink;

import valbenia.protocol.type.CltFlushMultipartUploadReply;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.buffer.ChunkBuffer;
import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;
import shade.com.aliyun.emr.fs.internal.oss.OssOpContext;
import shade.com.aliyun.emr.fs.internal.oss.OssPartInfo;
import shade.com.aliyun.emr.fs.oss.commit.magic.SinglePendingCommit;

public class JindoFlinkOutputStream extends OutputStream  {
    static final Logger LOG = LoggerFactory.getLogger(JindoFlinkOutputStream.class);

    /**
     * Set by close and by a failed buffer drain in write, and checked by both write methods; once
     * true the stream never reopens.
     */
    private boolean closed;
    private final byte[] singleByteBuf = new byte[1];
    /**
     * Pooled buffer sized by context.bufferSize; cleanUp returns it and sets this to null, so
     * nothing may touch it after the stream is closed.
     */
    private ChunkBuffer writeBuffer;
    /**
     * Counts bytes accepted into the buffer, not bytes confirmed uploaded, and is reported only
     * through FsStats at close.
     */
    private long byteWriten = 0;
    /**
     * Sums the time spent draining the buffer and flushing the upload.
     */
    private long writeElapsedNanos = 0L;

    private OssFileletSystem ossFileletSystem;

    /**
     * Stays null until close receives a non-empty upload id.
     */
    private SinglePendingCommit pendingCommit;

    private OssFlinkWriteContext context;

    /**
     * Inputs from the stream's creator. path serves as both the commit URI and its destination
     * key, bucket goes into the commit, bufferSize sizes the chunk buffer, and jbootWriter
     * receives the chunks.
     */
    public static class OssFlinkWriteContext extends OssOpContext {
        public String path;
        public int bufferSize;
        public JbootBlockletWriter jbootWriter;

        public String bucket;
    }

    public JindoFlinkOutputStream(JindoFlinkOutputStream.OssFlinkWriteContext context)
            throws IOException {
        this.context = context;
        this.ossFileletSystem = context.ossFileletSystem;
        this.writeBuffer = new ChunkBuffer(JbootBufferFactory.allocateBuffer(context.bufferSize));
        LOG.info("JindoOssMagicOutputStream init, path:{}. Buffer size {}, bucket {}",
                context.path, context.bufferSize, context.bucket);
    }

    /**
     * Not real flush.
     */
    @Override
    public synchronized void flush() throws IOException {
        // Data leaves only when the buffer fills or at close, so callers cannot use flush to push
        // bytes out early.
        LOG.debug("Not real flush");
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeat calls return at once, so the commit is built and stats are logged only once.
        if (closed) {
            return;
        }
        try {
            // Drains the partial last chunk first, so the multipart flush covers every written
            // byte.
            writeOutBuffer();
            StopWatch sw = new StopWatch().start();
            CltFlushMultipartUploadReply reply = null;
            String uploadId;
            List<OssPartInfo> partInfos;
            try {
                // The upload id and the part list are both read from the reply before the finally
                // block hands the reply's buffer back to the pool.
                reply = context.jbootWriter.flushMultipartUpload();
                uploadId = reply.uploadId();
                partInfos = OssPartInfo.fromPartList(reply.partListAsPartList());
            } catch (IOException e) {
                throw new IOException("Failed to flush all written data to oss with multipart upload of path " + context.path, e);
            } finally {
                // reply stays null when flushMultipartUpload itself throws, so a buffer is
                // returned only for a reply that was received.
                if (reply != null) {
                    JbootBufferFactory.returnBuffer(reply.getByteBuffer());
                }
            }

            // With a null or empty upload id no pending commit is built, and getPendingCommit
            // later returns null.
            if (StringUtils.isNotEmpty(uploadId)) {
                setSingePendingCommit(partInfos, uploadId);
            }
            this.writeElapsedNanos += sw.stop().now();
            this.closed = true;
        } catch (IOException e) {
            // A failed close still marks the stream closed, so a second close returns without
            // trying the upload again.
            closed = true;
            LOG.error("Close " + context.path + " error " + e.getMessage(), e);
            throw new IOException("Close stream " + context.path + " error " + e.getMessage(), e);
        } finally {
            // Stats are logged and the writer and buffer released whether close succeeded or
            // failed.
            FsStats.logStats("upload", new Path(context.path),
                    null, this.byteWriten, null, this.writeElapsedNanos, Version.smartdata_version);
            cleanUp();
        }
    }

    /**
     * Records the current time, the path as URI and key, the bucket, the upload id and the part
     * list, then keeps the result for getPendingCommit; nothing is committed here.
     */
    private void setSingePendingCommit(List<OssPartInfo> partInfos, String uploadId)
            throws IOException {
        SinglePendingCommit commitData = new SinglePendingCommit();
        commitData.touch(System.currentTimeMillis());
        commitData.setUri(context.path);
        commitData.setDestinationKey(context.path);
        commitData.setUploadId(uploadId);
        commitData.setBucket(context.bucket);
        commitData.setText("");
        commitData.bindCommitData(partInfos);
        commitData.toBytes();
        LOG.info("Uncommitted data pending to file {},  with {} parts.", context.path, partInfos.size());
        pendingCommit = commitData;
    }

    /**
     * The commit only exists after close, so calling this on an open stream throws an unchecked
     * exception.
     */
    public SinglePendingCommit getPendingCommit() {
        if (this.closed) {
            return pendingCommit;
        } else {
            throw new RuntimeException("Should be invoked after close this OutputStream.");
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        checkStatus();
        // Reuses one shared one-byte array; the synchronized modifier keeps concurrent callers
        // from overwriting it mid-write.
        singleByteBuf[0] = (byte) b;
        write(singleByteBuf, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buffer, int off, int len) throws IOException {
        checkStatus();
        // The code treats a shortfall as a full buffer. For example, len 10 with room for 4 gives
        // nWritten 4, so the buffer is drained and the call recurses with off+4 and len 6.
        int nWritten = writeBuffer.write(buffer, off, len);
        byteWriten += nWritten;
        if (nWritten < len) {
            try {
                writeOutBuffer();
            } catch (Exception e) {
                // After this cleanup writeBuffer is null, so the stream is marked closed.
                closed = true;
                cleanUp();
                throw new IOException("Write " + off + "~" + len + " error", e);
            }
            // Each recursion level follows one drained chunk, so a write far larger than the
            // buffer nests once per chunk.
            write(buffer, off + nWritten, len - nWritten);
        }
    }

    @Override
    protected void finalize() {
        cleanUp();
    }

    private void writeOutBuffer() throws IOException {
        StopWatch sw = new StopWatch().start();

        // flip sets the limit to the bytes written so far and rewinds to zero, so the writer sees
        // only written data; an empty buffer is skipped.
        writeBuffer.buffer().flip();
        if (writeBuffer.buffer().remaining() > 0) {
            context.jbootWriter.write(writeBuffer.buffer());
        }
        // Rewinds the position so the following writes fill the buffer from the start again.
        writeBuffer.buffer().position(0);
        this.writeElapsedNanos += sw.stop().now();
    }

    private void checkStatus() throws IOException {
        if (this.closed) {
            throw new IOException("Output stream closed.");
        }
    }

    /**
     * Closes the writer on every call but returns the buffer only once, since writeBuffer is
     * nulled after its return.
     */
    private void cleanUp() {
        context.jbootWriter.close();
        if (writeBuffer != null) {
            JbootBufferFactory.returnBuffer(writeBuffer.buffer());
            writeBuffer = null;
        }
    }
}
