/*
 * Holds one ByteBuffer that subclasses can replace through setBuffer and that release hands back
 * while clearing the reference.
 */
package shade.com.aliyun.emr.buffer;

import java.nio.ByteBuffer;

public class SmartBuffer {
    private ByteBuffer buffer;

    public SmartBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * @return the held buffer; this instance no longer references it afterwards
     */
    public ByteBuffer release() {
        ByteBuffer tmp = buffer;
        buffer = null;
        return tmp;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public byte[] asArrayBuffer() {
        // Only array-backed buffers qualify, and the whole backing array is returned regardless of
        // position and limit.
        if (buffer.hasArray()) {
            return buffer.array();
        } else {
            throw new IllegalStateException("buffer isn't array backed");
        }
    }

    protected void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
