package com.alibaba.jfs;

import valbenia.protocol.type.FileletStatus;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.JbootFuture;
import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootStorage;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.protocols.FileletCreateRequestWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The stream cache: copies of files of other file systems kept under "jsc://namespace/key". A
 * reader or writer is bound to a cache entry with the FileletStatus of the file it copies, so a
 * changed file is not served from a stale copy.
 */
public class JfsStreamCache extends JfsFileletSystem {
    private JbootStorage jbootStorage;

    public JfsStreamCache() {
        super();
        // The storage handle is taken once from the JbootNative instance and used for every
        // request of this cache.
        this.jbootStorage = JbootNative.instance().getJbootStorage();
    }

    /**
     * Binds reader to the cache entry; the inode state of the reply tells whether the entry holds
     * the file, 0 meaning it must not be read.
     */
    public FileletStatus createStreamCacheReader(String cacheUri, ByteBuffer filelet,
            JbootBlockletReader reader) throws IOException {
        // The reader request always passes 0 in the place where the writer passes its overWrite as
        // 1 or 0.
        ByteBuffer request = new FileletCreateRequestWrapper(ugi, cacheUri, 0, filelet, false).toDirectBuffer();
        try {
            ByteBuffer reply = new ByteBufferFuture(jbootStorage.createStreamCacheReader(request, reader))
                    .get(DEFAULT_FUTURE_TIMEOUT, TimeUnit.SECONDS);
            // A timeout after DEFAULT_FUTURE_TIMEOUT seconds, or an interrupt, falls to the catch
            // of Exception and becomes an IOException.
            return FileletStatus.getRootAsFileletStatus(reply);
        } catch (ExecutionException ee) {
            throw wrapIOException(ee);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // The request buffer goes back to JbootBufferFactory on every path, but only after the
            // wait has ended.
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Binds writer to the cache entry, to fill it with the file's blocklets.
     */
    public void createStreamCacheWriter(String cacheUri, ByteBuffer filelet, boolean overWrite,
            JbootBlockletWriter writer) throws IOException {
        ByteBuffer request = new FileletCreateRequestWrapper(ugi, cacheUri, overWrite ? 1 : 0, filelet, false).toDirectBuffer();
        try {
            // The writer call is awaited with the same timeout, and its request buffer is returned
            // even when the call fails.
            JbootFuture.checkFuture(jbootStorage.createStreamCacheWriter(request, writer), DEFAULT_FUTURE_TIMEOUT);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }
}
