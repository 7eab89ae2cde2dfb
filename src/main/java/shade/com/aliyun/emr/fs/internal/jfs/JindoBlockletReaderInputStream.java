/*
 * Reads a JFS file through a blocklet reader, either sequentially one buffer at a time or at
 * arbitrary positions. Sequential reads go through bufferMore, which advances currentBufferId and
 * has submitRead fetch that buffer's byte range into the stream buffer, adding the time to
 * JfsStore's OSS or cache counters. Positional reads use a temporary buffer sized by
 * getActualLength, so each call returns data only up to the end of the current 8 MiB blocklet or
 * of the file. close and finalize both release the reader and return the pooled buffer.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.FsStats;

public class JindoBlockletReaderInputStream extends JfsInputStream {

    static final Logger LOG = LoggerFactory.getLogger(JindoBlockletReaderInputStream.class);

    public JindoBlockletReaderInputStream(JfsReadContext context) {
        super(context);
        buffer = JbootBufferFactory.allocateBuffer(context.bufferSize);
        // Limit 0 leaves the new buffer with no readable bytes.
        buffer.limit(0);
    }

    @Override
    protected int bufferMore() throws IOException {
        // Returns -1 once the next buffer id would reach totalBuffers; otherwise it returns the
        // number of bytes submitRead left readable.
        if (currentBufferId + 1 >= context.totalBuffers) return -1;

        currentBufferId++;
        StopWatch sw = new StopWatch().start();

        submitRead();

        byteReaded += buffer.remaining();
        readElapsedNanos += sw.stop().now();
        return buffer.remaining();
    }

    @Override
    public int readFromPostion(long position, byte[] buffer, int offset, int length) throws IOException {
        if (position < 0) {
            throw new EOFException(
                    "Cannot seek to a negative offset: Pos = " + position);
        }

        StopWatch sw = new StopWatch().start();

        long offsetInBlocklet = position % BLOCKLET_SIZE;
        long blockletIndex = position / BLOCKLET_SIZE;
        // The request is cut at the blocklet or file end, so callers may get fewer bytes than
        // length.
        int actualReaded = getActualLength(blockletIndex, length, offsetInBlocklet);
        ByteBuffer partBuffer = JbootBufferFactory.allocateBuffer(actualReaded);

        try {
            context.blockletReader.randomRead(position, actualReaded, partBuffer, false);
            partBuffer.get(buffer, offset, actualReaded);
            return actualReaded;
        } finally {
            // Statistics record the requested length rather than the bytes read and are logged
            // even when the read throws; the temporary buffer is always returned to the pool.
            FsStats.logStats("randomRead", context.path, null, length, null, sw.stop().now(), Version.smartdata_version);
            JbootBufferFactory.returnBuffer(partBuffer);
        }
    }

    @Override
    public int readFromPostion(long position, ByteBuffer byteBuffer) throws IOException {
        if (position < 0) {
            throw new EOFException(
                    "Cannot seek to a negative offset: Pos = " + position);
        }

        StopWatch sw = new StopWatch().start();

        long offsetInBlocklet = position % BLOCKLET_SIZE;
        long blockletIndex = position / BLOCKLET_SIZE;
        // The request size is the space left in the caller's buffer.
        int length = byteBuffer.limit() - byteBuffer.position();
        int actualReaded = getActualLength(blockletIndex, length, offsetInBlocklet);
        ByteBuffer partBuffer = JbootBufferFactory.allocateBuffer(actualReaded);

        try {
            context.blockletReader.randomRead(position, actualReaded, partBuffer, false);
            byteBuffer.put(partBuffer);
            return actualReaded;
        } finally {
            FsStats.logStats("randomRead", context.path, null, length, null, sw.stop().now(), Version.smartdata_version);
            JbootBufferFactory.returnBuffer(partBuffer);
        }
    }

    private void submitRead() throws IOException {
        // Buffer i covers bytes from i * bufferSize up to the smaller of the next buffer start and
        // fileSize; fileSize 10 MiB and bufferSize 4 MiB give buffer 2 an offset of 8 MiB and a
        // length of 2 MiB.
        long offset = currentBufferId * context.bufferSize;

        long totalRemaining = context.fileSize - (currentBufferId * context.bufferSize);
        long length = Math.min(context.bufferSize, totalRemaining);

        boolean readOssOnly = context.readOssOnly;
        StopWatch sw = new StopWatch().start();
        context.blockletReader.read(offset, length, buffer, readOssOnly, false, context.timeoutInSecond);
        // Elapsed time goes into the counters in microseconds.
        long timeInNs = sw.stop().now(), timeInUs = timeInNs / 1000;

        if (readOssOnly) {
            JfsStore.totalOssReadTime.getAndAdd(timeInUs);
            JfsStore.ossReadCount.getAndIncrement();
        } else {
            JfsStore.totalCacheReadTime.getAndAdd(timeInUs);
            JfsStore.cacheReadCount.getAndIncrement();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeated close calls return immediately. Cleanup and the parent close each run even if
        // the other throws, the stream is marked closed before rethrowing, and a cleanup failure
        // is reported ahead of a parent failure.
        if (closed) return;
        Exception cleanupException = null, superException = null;

        try {
            cleanup();
        } catch (Exception e) {
            cleanupException = e;
        }

        try {
            super.close();
        } catch (Exception e) {
            superException = e;
        }

        closed = true;
        if (cleanupException != null)
            throw new IOException(cleanupException);
        if (superException != null)
            throw new IOException(superException);
    }

    private void cleanup() {
        context.blockletReader.close();
        // Nulling the buffer keeps it from being returned to the pool twice when close and
        // finalize both run.
        if (buffer != null) {
            JbootBufferFactory.returnBuffer(buffer);
            buffer = null;
        }
    }

    @Override
    protected void finalize() {
        cleanup();
    }
}
