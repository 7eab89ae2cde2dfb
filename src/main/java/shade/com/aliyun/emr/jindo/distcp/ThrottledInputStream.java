/*
 * Wraps an input stream and limits its average read rate. Each read first calls throttle, which
 * sleeps in 50 ms steps while the bytes counted so far, per second since construction, exceed
 * maxBytesPerSec. The read is then passed to the wrapped stream, and what it returns is added to
 * the count. The count and start time belong to each instance, so each wrapped stream is limited
 * on its own.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Passes reads through, sleeping before a read while the average rate since the stream was opened
 * is above maxBytesPerSec.
 */
class ThrottledInputStream extends InputStream {
    private static final long SLEEP_MILLIS = 50;

    private final InputStream rawStream;
    private final long maxBytesPerSec;
    private final long startTime = System.currentTimeMillis();
    private long bytesRead = 0;

    ThrottledInputStream(InputStream rawStream, long maxBytesPerSec) {
        this.rawStream = rawStream;
        this.maxBytesPerSec = maxBytesPerSec;
    }

    @Override
    public int read() throws IOException {
        throttle();
        int data = rawStream.read();
        if (data != -1) {
            bytesRead++;
        }
        return data;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        throttle();
        int n = rawStream.read(b, off, len);
        // n is -1 at end of stream and can be 0 when len is 0, so only a positive count is added.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    private void throttle() throws IOException {
        // The rate is bytes times 1000 over elapsed milliseconds, and max(1, ...) keeps the
        // divisor above zero in the first millisecond. For example, 2,000,000 bytes read after
        // 1000 ms gives 2,000,000 B/s; with a cap of 1,000,000 the loop sleeps until about 2000 ms
        // have passed, when the rate equals the cap and is no longer above it.
        while (bytesRead * 1000 / Math.max(1, System.currentTimeMillis() - startTime) > maxBytesPerSec) {
            try {
                Thread.sleep(SLEEP_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt is turned into an InterruptedIOException so that callers of read
                // only have to handle IOException.
                throw new InterruptedIOException("Interrupted while throttling");
            }
        }
    }

    @Override
    public void close() throws IOException {
        rawStream.close();
    }
}
