/*
 * Wraps a ByteBuffer with copy helpers. Array reads and writes move at most the bytes remaining
 * and return that count. SmartBuffer transfers move all remaining bytes, and swap exchanges the
 * held buffers of two wrappers.
 */
package shade.com.aliyun.emr.buffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ChunkBuffer extends SmartBuffer {
    /**
     * While false, release keeps the buffer and returns null.
     */
    private boolean isAlone;

    ChunkBuffer(ByteBuffer buffer, boolean isAlone) {
        super(buffer);
        this.isAlone = isAlone;
    }

    public ChunkBuffer(ByteBuffer buffer) {
        this(buffer, true);
    }

    void setAlone(boolean isAlone) {
        this.isAlone = isAlone;
    }

    boolean isAlone() {
        return isAlone;
    }

    @Override
    public ByteBuffer release() {
        if (isAlone) {
            return super.release();
        }

        return null;
    }

    public int write(byte[] src) throws IOException {
        return write(src, 0, src.length);
    }

    public int write(byte[] src, int off, int len) throws IOException {
        int remaining = buffer().remaining();
        // Clamps to the space left: with 10 bytes remaining and len 25, 10 bytes are put and 10 is
        // returned; with 0 remaining, nothing is put and 0 is returned.
        int nWrite = Math.min(remaining, len);
        if (nWrite > 0) {
            buffer().put(src, off, nWrite);
        }

        return nWrite;
    }

    public int read(byte[] dst, int off, int len) throws IOException {
        int remaining = buffer().remaining();
        int nRead = Math.min(remaining, len);
        if (nRead > 0) {
            buffer().get(dst, off, nRead);
        }

        return nRead;
    }

    public byte[] bufferedData() throws IOException {
        int remaining = buffer().remaining();
        byte[] data = new byte[remaining];
        // Drains from position to limit, so a second call returns an empty array.
        read(data, 0, remaining);
        return data;
    }

    public int read(SmartBuffer dst) throws IOException {
        // Counted before the put, because the put advances the source position to its limit; if
        // the destination lacks room, ByteBuffer.put throws BufferOverflowException.
        int nRead = buffer().remaining();
        dst.buffer().put(buffer());
        return nRead;
    }

    public int write(SmartBuffer src) throws IOException {
        int nWritten = src.buffer().remaining();
        buffer().put(src.buffer());
        return nWritten;
    }

    public void swap(ChunkBuffer other) throws IOException {
        ByteBuffer otherBuffer = other.buffer();
        other.setBuffer(buffer());
        setBuffer(otherBuffer);
    }

    public void swap(SmartBuffer other) throws IOException {
        ByteBuffer otherBuffer = other.buffer();
        other.setBuffer(buffer());
        setBuffer(otherBuffer);
    }
}
