/*
 * Buffers written bytes in a pooled chunk buffer and drains it into a multipart-upload writer each
 * time it fills, so nothing reaches the destination while writing. On close, the last buffered
 * bytes are drained and the upload is flushed to get its upload id and part list. Those are saved
 * as commit data at a separate pending path, and an empty file is written at the stream's path.
 * The upload is left uncompleted for a later commit step. The writer and buffer are released by
 * cleanUp on close, on a failed drain during write, or on finalization.
 */
package shade.com.aliyun.emr.fs.oss.commit.magic;

import valbenia.protocol.type.CltFlushMultipartUploadReply;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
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

public class JindoOssMagicOutputStream extends OutputStream {
    final static Logger LOG = LoggerFactory.getLogger(JindoOssMagicOutputStream.class);

    /**
     * Reused by write(int) to send a single byte through the array write path.
     */
    private final byte[] singleByteBuf = new byte[1];

    /**
     * Pooled buffer taken in the constructor; set to null once cleanUp hands it back.
     */
    private ChunkBuffer writeBuffer;

    /**
     * Counts bytes accepted into the buffer, reported in the upload stats on close.
     */
    private long byteWriten = 0;
    private boolean closed;

    /**
     * Accumulates time spent draining the buffer and flushing the upload, also reported in the
     * stats.
     */
    private long writeElapsedNanos = 0;

    private OssFileletSystem ossFileletSystem;
    private OssMagicWriteContext context;

    // write context for magic output stream.
    public static class OssMagicWriteContext extends OssOpContext {
        /**
         * path is the file that ends up empty and the URI recorded in the commit data; pendingPath
         * receives the serialized commit data; destPath and bucket name where the upload is to be
         * completed.
         */
        public String path;
        public int bufferSize;
        public JbootBlockletWriter jbootWriter;
        public String pendingPath;
        public String destPath;
        public String bucket;
    }

    public JindoOssMagicOutputStream(OssMagicWriteContext context) throws IOException {
        this.context = context;

        ossFileletSystem = context.ossFileletSystem;
        // The buffer comes from the pool and must be returned through cleanUp.
        writeBuffer = new ChunkBuffer(JbootBufferFactory.allocateBuffer(context.bufferSize));

        LOG.info("JindoOssMagicOutputStream init, path:{}. Buffer size {}, destPath {}, pendingPath {}, bucket {}",
                context.path, context.bufferSize, context.destPath, context.pendingPath, context.bucket);
    }

    @Override
    public synchronized void flush() throws IOException {
        // Not real flush
        LOG.debug("Not real flush");
    }

    /**
     * Flushes the remaining buffered data, completes the multipart flush and
     * writes the pending commit data for the uploaded parts.
     *
     * Multiple invocations of {@code close()} are harmless.
     *
     * @throws IOException IO problem uploading the final block of a file,
     * or writing the pending commit data.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }

        try {
            // Drain first so the flushed part list covers every byte written.
            writeOutBuffer();
            String uploadId = null;
            List<OssPartInfo> partInfos;

            StopWatch sw = new StopWatch().start();
            CltFlushMultipartUploadReply reply = null;
            try {
                reply = context.jbootWriter.flushMultipartUpload();
                uploadId = reply.uploadId();
                partInfos = OssPartInfo.fromPartList(reply.partListAsPartList());
            } catch (IOException e) {
                throw new IOException("Failed to flush all written data to oss with multipart upload of path " + context.path, e);
            } finally {
                // The reply's backing buffer is pooled, so uploadId and partInfos are read from it
                // before it is returned here.
                if (reply != null) {
                    JbootBufferFactory.returnBuffer(reply.getByteBuffer());
                }
            }
            // With no upload id, no pending commit data is written and the stream simply closes.
            if (StringUtils.isNotEmpty(uploadId)) {
                writeSingePendingCommit(partInfos, uploadId);
            }
            writeElapsedNanos += sw.stop().now();

            closed = true;
        } catch (IOException e) {
            // Marked closed even on failure, so a repeated close returns at once instead of using
            // the released writer.
            closed = true;
            LOG.error("Close " + context.path + " error " + e.getMessage(), e);
            throw new IOException("Close stream " + context.path + " error " + e.getMessage(), e);
        } finally {
            // Stats are logged and resources released whether or not the close succeeded.
            FsStats.logStats("upload", new Path(context.path), null, byteWriten, null, writeElapsedNanos,
                    Version.smartdata_version);
            cleanUp();
        }
    }

    /**
     * Packs the timestamp, destination key, URI, upload id, bucket and part list into the commit
     * record, then serializes it to a pooled buffer that is returned after the pending-path write.
     */
    private void writeSingePendingCommit(List<OssPartInfo> partInfos, String uploadId) throws IOException {
        SinglePendingCommit commitData = new SinglePendingCommit();
        commitData.touch(System.currentTimeMillis());
        commitData.setDestinationKey(context.destPath);
        commitData.setUri(context.path);
        commitData.setUploadId(uploadId);
        commitData.setBucket(context.bucket);
        commitData.setText("");
        commitData.bindCommitData(partInfos);
        byte[] bytes = commitData.toBytes();
        LOG.info("Uncommitted data pending to file {}; commit metadata for {} parts in {}.",
                context.path, partInfos.size(), context.pendingPath);

        ossFileletSystem.write(context.path, ByteBuffer.wrap(new byte[0])); // create an empty file at the path
        ByteBuffer buffer = JbootBufferFactory.allocateBuffer(bytes.length);
        try {
            buffer.put(bytes);
            buffer.rewind();
            ossFileletSystem.write(context.pendingPath, buffer);
        } finally {
            JbootBufferFactory.returnBuffer(buffer);
        }
    }

    /**
     * Write a single byte to the stream.
     */
    @Override
    public synchronized void write(int b) throws IOException {
        checkStatus();

        singleByteBuf[0] = (byte) b;
        write(singleByteBuf, 0, 1);
    }

    /**
     * Write a range of bytes from a byte array to the stream.
     */
    @Override
    public synchronized void write(byte[] buffer, int off, int len)
            throws IOException {

        checkStatus();

        int nWritten = writeBuffer.write(buffer, off, len);
        byteWriten += nWritten;
        // The buffer took only part of the input, so it is full: drain it and retry the rest. With
        // a 4-byte buffer and len 10, this accepts 4, drains, and recurses with 6. It then accepts
        // 4, drains again, and the last 2 fit.
        if (nWritten < len) {
            try {
                // A failed drain releases the writer and pooled buffer here, since the caller may
                // never reach close(), and marks the stream closed.
                writeOutBuffer();
            } catch (Exception e) {
                closed = true;
                cleanUp();
                throw new IOException("Write " + off + "~" + len + " error", e);
            }
            this.write(buffer, off + nWritten, len - nWritten);
        }
    }

    @Override
    protected void finalize() {
        cleanUp();
    }

    private void writeOutBuffer() throws IOException {
        StopWatch sw = new StopWatch().start();
        // Flip makes the filled region the readable range, so an empty buffer sends nothing.
        writeBuffer.buffer().flip();
        if (writeBuffer.buffer().remaining() > 0) {
            context.jbootWriter.write(writeBuffer.buffer());
        }
        // Position is reset to zero so the next write fills from the front.
        writeBuffer.buffer().position(0);
        writeElapsedNanos += sw.stop().now();
    }

    private void checkStatus() throws IOException {
        if (closed) {
            throw new IOException("Output stream closed.");
        }
    }

    private void cleanUp() {
        context.jbootWriter.close();
        if (writeBuffer != null) {
            JbootBufferFactory.returnBuffer(writeBuffer.buffer());
            writeBuffer = null;
        }
    }

}
