/*
 * Reads blocklets by id, or data by file position into a buffer, or loads either into a cache;
 * close throws no checked exception.
 */
package shade.com.aliyun.emr.fs.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Jindo reader.
 */
public interface JindoReader extends Closeable {
    boolean readBlockletBuffer(long blockletId);

    boolean readBufferFromPosition(long pos, ByteBuffer buf);

    void readBlockletAndCache(long blockletId) throws IOException;

    void cachePositionBlocklet(long pos) throws IOException;

    @Override
    void close();
}
