/*
 * Writes a JFS file through a blocklet writer: the bytes the base class collects are written one
 * buffer at a time by flushBuffer, and close flushes what is left and then finalizes the file. A
 * failed flush releases the writer and buffer, after which close only cleans up and logs.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;

public class JindoBlockletWriterOutputStream extends JfsOutputStream {

    static final Logger LOG = LoggerFactory.getLogger(JindoBlockletWriterOutputStream.class);

    public JindoBlockletWriterOutputStream(WriteContext context) {
        super(context);
        buffer = JbootBufferFactory.allocateBuffer(context.bufferSize);
        buffer.position(0);
        // Limit 0 means no room, so the first write triggers a flushBuffer that writes nothing,
        // clears the buffer to full capacity and increments blockId.
        buffer.limit(0);
    }

    @Override
    public synchronized void close() throws IOException {
        //called twice, just do nothing
        if (closed) return;

        try {
            //released buffer after first write failure, exception already thrown before
            if (buffer == null) {
                LOG.warn("Write buffer has been released because of former write failure, just do some clean up");
                return;
            }

            // The last partial buffer must be written before finalizeFile seals the file.
            flushBuffer();

            StopWatch sw = new StopWatch().start();
            context.jbootWriter.finalizeFile(context.timeoutInSecond);
            long duration = sw.stop().now();
            writeElapsedNanos += duration;
            FsStats.logStats("finalizeFile", context.path, null, fileSize, null, duration, Version.smartdata_version);
        } catch (IOException e) {
            LOG.error("Close stream " + context.path + " error " + e
                    .getMessage(), e);
            throw e;
        } finally {
            // Whether close succeeds or fails, the stream is marked closed, the writer and buffer
            // are released, and the total write time and size are logged.
            closed = true;
            cleanUp();
            FsStats.logStats("upload", context.path, null, fileSize, null, writeElapsedNanos, Version.smartdata_version);
        }
    }

    @Override
    protected void flushBuffer() throws IOException {
        if (buffer == null) return;

        StopWatch sw = new StopWatch().start();
        // flip turns the filled region into the readable range; an empty buffer skips the write
        // but still counts as a block.
        buffer.flip();
        try {
            if (buffer.limit() > 0) {
                doWriteBuffer();
            }
            blockId++;
            fileSize += buffer.limit();
            buffer.clear();
        } catch (Exception e) {
            // Releasing the buffer here is what a later close detects as an earlier write failure.
            cleanUp();
            throw new IOException("Failed to flush write buffer after some tries, path " + context.path + ", fid:" + context.iNodeId + ", block:" + blockId, e);
        } finally {
            writeElapsedNanos += sw.stop().now();
        }
    }

    private void doWriteBuffer() throws Exception {
        context.jbootWriter.write(buffer, context.timeoutInSecond);
    }

    private void cleanUp() {
        context.jbootWriter.close();
        if (buffer != null) {
            JbootBufferFactory.returnBuffer(buffer);
            buffer = null;
        }
    }

    @Override
    protected void finalize() {
        cleanUp();
    }
}
