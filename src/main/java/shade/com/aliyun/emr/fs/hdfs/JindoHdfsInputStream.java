/*
 * Wraps a DFSInputStream so that reads are served from a blocklet cache when possible and from DFS
 * when not. init first decides whether caching applies, then sizes the per-file InputContext,
 * opens a JindoCacheReader and allocates one reusable readBuffer. Sequential reads walk the file
 * one buffer at a time through bufferMore, and positional reads go through readFromPostion with a
 * temporary buffer. Both paths share ossFailCount: each cache miss raises it, and once it passes
 * maxOssFailCount the cache is skipped. A DFS read can queue a background fill of the matching 8
 * MiB cache block. close shuts the wrapped stream first and then the reader, which returns
 * buffers, closes the writer and logs statistics.
 */
package shade.com.aliyun.emr.fs.hdfs;

import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.Common.CACHE_BUFFER_SIZE_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.Common.CACHE_FILES_MIN_SIZE_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.NamespaceInfo;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.protocols.JniRequestWrapper;
import com.alibaba.jfs.JfsStreamCache;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.ByteBufferUtil;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HasFileDescriptor;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.ReadOption;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.apache.hadoop.hdfs.HdfsFilterInputStream;
import org.apache.hadoop.hdfs.shortcircuit.ClientMmap;
import org.apache.hadoop.io.ByteBufferPool;
import org.apache.hadoop.util.IdentityHashStore;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.common.FsStats;
import shade.com.aliyun.emr.fs.hdfs.task.CloseStreamWriterAsyncTask;
import shade.com.aliyun.emr.fs.hdfs.task.HdfsBlockletAsyncTask;

/**
 * The fields set by init (context, reader, readBuffer) are used by every read, seek and close, so
 * this stream can only be used after init has returned true.
 */
public class JindoHdfsInputStream extends HdfsFilterInputStream {

    public static final Logger LOG = LoggerFactory.getLogger(JindoHdfsInputStream.class);

    /**
     * Unit of background cache fills. Buffers map onto blocks by byte offset: with 1 MiB buffers,
     * buffer 9 starts at 9 MiB and falls in block 1.
     */
    public static final int CACHE_BLOCK_SIZE = 8 * 1024 * 1024; // 8M

    /**
     * Per-file sizes computed once in init. The buffer and block counts are rounded up, so a short
     * tail still counts as a whole buffer or block.
     */
    public static class InputContext extends HdfsFileContext {

        long totalBuffers = 0;

        long totalBlocks = 0;

        long fileSize = 0;

        /**
         * Stays null unless fs.hdfs.cache.check-file-hash is enabled.
         */
        String etag = null;
    }

    private IdentityHashStore<ByteBuffer, Object> extendedReadBuffers;

    /**
     * Created on first use. It maps each buffer handed out by read(ByteBufferPool, ...) to its
     * pool, so releaseBuffer can give the buffer back.
     */
    private synchronized IdentityHashStore<ByteBuffer, Object> getExtendedReadBuffers() {
        if (extendedReadBuffers == null) {
            this.extendedReadBuffers = new IdentityHashStore<>(0);
        }
        return this.extendedReadBuffers;
    }

    InputContext context;
    /**
     * -1 means no buffer has been loaded yet. seek also sets it one below a target before calling
     * bufferMore.
     */
    private long currentBufferId = -1;
    private boolean closed = false;
    /**
     * Holds the bytes of buffer currentBufferId. Its position is the read offset inside that
     * buffer.
     */
    private ByteBuffer readBuffer;
    private final byte[] oneByteBuf = new byte[1];

    private JindoReader reader;

    private int maxOssFailCount = CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT;
    /**
     * Counts cache misses from both the sequential and the positional path. Above maxOssFailCount,
     * both paths go straight to DFS.
     */
    private AtomicInteger ossFailCount = new AtomicInteger(0);

    private long closeCacheTimeoutInMS = CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT;

    /**
     * Chooses how readBlockletAndCache loads from DFS: readFully at an offset when true, a seek
     * and streaming reads when false.
     */
    private boolean usePread = true;
    private boolean prefLog = false;

    private boolean ossOnly = false;

    /**
     * Stays null unless this stream registered in the shared counter in init. While null,
     * submitCacheTask queues no cache fills.
     */
    private AtomicInteger inputCounter = null;

    public JindoHdfsInputStream() throws IOException {
        super();
    }

    /**
     * The text after the first ':' of the checksum string is the tag. With split, slashes go after
     * the 4th and 8th characters, e.g. "abcdefghij" becomes "abcd/efgh/ij". An Error thrown by the
     * lookup is rethrown wrapped in an IOException.
     */
    private String getEtag(boolean split) throws IOException {
        try {
            FileSystem fs = FileSystem.get(namenode, conf);
            FileChecksum checksum = fs.getFileChecksum(new Path(src));
            String eTag = checksum.toString().split(":")[1];
            if (!split) {
                return eTag;
            } else {
                return eTag.substring(0, 4) + "/"
                        + eTag.substring(4, 8) + "/"
                        + eTag.substring(8);
            }
        } catch (Error e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns false before super.init when caching does not apply or the file is below the
     * configured minimum size, leaving this stream uninitialized.
     */
    @Override
    public boolean init(
            DFSInputStream in,
            FileStatus status,
            int streamTaskMaxSize,
            int writeTaskMaxSize,
            AtomicInteger inputCounter,
            JfsStreamCache streamCache)
            throws IOException {
        if (!CacheUtils.needReadCache(this.conf, namenode.toString(), this.src, in)) {
            return false;
        } else {
            if (status.getLen() < conf.getLong("fs.hdfs.cache.files.min.size", CACHE_FILES_MIN_SIZE_DEFAULT)) {
                return false;
            }
        }
        super.init(in, status, streamTaskMaxSize, writeTaskMaxSize, inputCounter, streamCache);
        this.context = new InputContext();
        context.bufferSize = conf.getLong("fs.hdfs.cache.buffer.size", CACHE_BUFFER_SIZE_DEFAULT);
        context.fileSize = in.getFileLength();
        context.nameService = namenode;
        context.pathKey = encodeHdfsPath(src);
        // Example: a 10 MiB file with 4 MiB buffers gives 2 whole buffers plus a 2 MiB tail, so
        // totalBuffers is 3. The same file has one whole 8 MiB block and a 2 MiB tail, so
        // totalBlocks is 2.
        int bufferNum = (int) (context.fileSize / context.bufferSize);
        context.totalBuffers = context.fileSize % context.bufferSize == 0 ? bufferNum : bufferNum + 1;
        int blockNum = (int) (context.fileSize / CACHE_BLOCK_SIZE);
        context.totalBlocks = context.fileSize % CACHE_BLOCK_SIZE == 0 ? blockNum : blockNum + 1;
        String backendType = conf.get("fs.hdfs.cache.backend", "jindo");
        boolean enableTag = conf.getBoolean("fs.hdfs.cache.check-file-hash", false);
        // The backend name is matched case-insensitively. Any value other than "jindo" fails the
        // whole init.
        if (!"jindo".equalsIgnoreCase(backendType)) {
            throw new IllegalArgumentException(
                    "fs.hdfs.cache.backend"
                            + "=" + backendType
                            + " is invalid.");
        } else {
            if (enableTag) {
                context.etag = getEtag(false);
            }
            // Must follow the context setup, because the reader builds its cache URI from
            // context.pathKey. It also sets ossFailCount and ossOnly.
            this.reader = new JindoCacheReader(status, streamCache);
            this.readBuffer = JbootBufferFactory.allocateBuffer((int) context.bufferSize);
            // A limit of 0 makes remaining() zero, so the first read calls bufferMore and loads
            // buffer 0.
            this.readBuffer.limit(0);
            this.usePread = conf.getBoolean("fs.hdfs.cache.use-pread", true);
            this.prefLog = conf.getBoolean("fs.hdfs.cache.pref.log", false);
            this.closeCacheTimeoutInMS = conf.getLong(
                    "fs.hdfs.cache.input.close-cache.timeout-in-ms", CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT);
            this.maxOssFailCount = conf.getInt(
                    "fs.hdfs.cache.input.max.oss-fail-count", CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT);
            initStreamHook();
            // A stream takes a slot in the shared counter only when cache writes are enabled and
            // fewer than 10 streams hold one. JindoCacheReader.close gives the slot back.
            if (conf.getBoolean("hdfs.cache.enable.oss-write", true) &&
                    inputCounter.get() < 10) {
                this.inputCounter = inputCounter;
                this.inputCounter.incrementAndGet();
            }
        }
        return true;
    }

    private String encodeHdfsPath(String src) {
        return src.replace("//", "_").replace("/", "-").replace(":", "_");
    }

    private void initStreamHook() {
        // The hook class has no default. When it is not configured, hook stays null and
        // readBlockletAndCache skips the call.
        Class<? extends JindoHdfsStreamHook> klass = conf.getClass(
                "fs.hdfs.cache.hook.impl",
                null, JindoHdfsStreamHook.class);
        if (klass != null) {
            this.hook = ReflectionUtils.newInstance(klass, conf);
        }
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        checkStream();
        int n = 0;
        // A heap buffer is filled in place and its position advanced by the count. A direct buffer
        // is filled through a temporary array of remaining() bytes. At end of stream, -1 is
        // returned and the buffer is left as it was.
        if (buf.hasArray()) {
            n = read(buf.array(), buf.position(), buf.remaining());
            if (n > 0) {
                buf.position(buf.position() + n);
            }
        } else {
            byte[] tmp = new byte[buf.remaining()];
            n = read(tmp);
            if (n > 0) {
                buf.put(tmp, 0, n);
            }
        }
        return n;
    }

    @Override
    public void setDropBehind(Boolean dropCache)
            throws IOException, UnsupportedOperationException {
        // A ClassCastException from the wrapped stream is reported as
        // UnsupportedOperationException.
        try {
            dfsIn.setDropBehind(dropCache);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("This stream does not support " +
                    "setting the drop-behind caching setting.");
        }
    }

    @Override
    public void setReadahead(Long readahead)
            throws IOException, UnsupportedOperationException {
        try {
            dfsIn.setReadahead(readahead);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("This stream does not support " +
                    "setting the drop-behind caching setting.");
        }
    }

    @Override
    public ByteBuffer read(
            ByteBufferPool bufferPool, int maxLength, EnumSet<ReadOption> opts)
            throws IOException, UnsupportedOperationException {
        checkStream();
        // A zero length returns the shared EMPTY_BUFFER, which is never recorded, so releaseBuffer
        // must recognise it by identity.
        if (maxLength == 0) {
            return EMPTY_BUFFER;
        } else if (maxLength < 0) {
            throw new IllegalArgumentException("can't read a negative " +
                    "number of bytes.");
        }
        // fallbackRead copies the data through this stream's own read methods. Only a non-null
        // result is recorded for release.
        ByteBuffer buffer = ByteBufferUtil.fallbackRead(this, bufferPool, maxLength);
        if (buffer != null) {
            getExtendedReadBuffers().put(buffer, bufferPool);
        }
        return buffer;
    }

    @Override
    public void releaseBuffer(ByteBuffer buffer) {
        if (buffer == EMPTY_BUFFER) {
            return;
        } else {
            // Buffers are matched by identity, not equality. A buffer this stream did not hand out
            // is rejected.
            Object val = getExtendedReadBuffers().remove(buffer);
            if (val == null) {
                throw new IllegalArgumentException("Tried to release a buffer " +
                        "that was not created by this stream, " + buffer);
            } else if (val instanceof ClientMmap) {
                CacheUtils.closeQuietly((ClientMmap) val);
            } else if (val instanceof ByteBufferPool) {
                ((ByteBufferPool) val).putBuffer(buffer);
            }
        }
    }

    @Override
    public FileDescriptor getFileDescriptor() throws IOException {
        // Returns null when the wrapped stream cannot expose a descriptor.
        if (dfsIn instanceof HasFileDescriptor) {
            return ((HasFileDescriptor) dfsIn).getFileDescriptor();
        }
        return null;
    }

    @Override
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
        // Positional reads use their own temporary buffer and never move the sequential position
        // held in readBuffer and currentBufferId.
        return readFromPostion(position, buffer, offset, length);
    }

    @Override
    public void readFully(long position, byte[] buffer, int offset, int length) throws IOException {
        int nread = 0;
        // The loop is needed because one cache-path call stops at a buffer boundary. With 4 MiB
        // buffers, reading 6 MiB at 3 MiB takes 1 MiB, then 4 MiB, then 1 MiB.
        while (nread < length) {
            int nbytes = readFromPostion(position + nread, buffer, offset + nread, length - nread);
            if (nbytes < 0) {
                throw new EOFException("End of file reached before reading fully.");
            }
            nread += nbytes;
        }
    }

    @Override
    public void readFully(long position, byte[] buffer) throws IOException {
        readFully(position, buffer, 0, buffer.length);
    }

    @Override
    public void seek(long newPos) throws IOException {
        checkStream();
        // newPos equal to fileSize is allowed and positions the stream at end of file.
        if (newPos < 0 || newPos > context.fileSize) {
            throw new EOFException("Cannot seek to a negative offset: Pos = " + newPos);
        }
        // Returns early so that seeking to the current position does not reload the buffer.
        if (getPos() == newPos) {
            return;
        }
        // currentBufferId is set one below the target because bufferMore advances it before
        // loading. After loading, the position within the buffer is set to the offset. For
        // example, with 1 MiB buffers, position 2.5 MiB loads buffer 2 and sets the buffer
        // position to 0.5 MiB. The end of a file of whole buffers is an empty buffer past the last.
        int newBufferId = (int) (newPos / context.bufferSize);
        long newOffset = newPos % context.bufferSize;
        // A target inside the already loaded buffer only moves the position, with no reload.
        if (newBufferId != currentBufferId) {
            this.currentBufferId = newBufferId;
            this.currentBufferId -= 1;
            if (this.bufferMore() == -1) {
                this.currentBufferId = newBufferId;
                this.readBuffer.limit(0);
            }
        }
        this.readBuffer.position((int) newOffset);
    }

    @Override
    public long getPos() throws IOException {
        checkStream();
        // Example: with 4 MiB buffers, buffer 2 at offset 100 gives 8 MiB + 100. Before the first
        // load the offset alone is the position.
        return this.currentBufferId < 0 ?
                this.readBuffer.position() :
                this.currentBufferId * context.bufferSize + this.readBuffer.position();
    }

    @Override
    public boolean seekToNewSource(long targetPos) throws IOException {
        // No alternate source is offered, so the answer is always false.
        return false;
    }

    @Override
    public synchronized int available() throws IOException {
        checkStream();
        // More than Integer.MAX_VALUE remaining bytes are reported as Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, context.fileSize - getPos());
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        checkStream();
        if (n <= 0) {
            return 0;
        }
        // Example: fileSize 100, position 90, n 20 goes past the end, so the stream seeks to 100
        // and returns 10, the bytes actually skipped.
        if (this.getPos() + n < context.fileSize) {
            seek(this.getPos() + n);
            return n;
        } else {
            long curPos = getPos();
            seek(context.fileSize);
            return context.fileSize - curPos;
        }
    }

    @Override
    public int read() throws IOException {
        int n;
        // Repeats while a call returns 0, which happens when a loaded buffer has no bytes. The
        // mask returns the byte as 0..255.
        do {
            n = read(oneByteBuf, 0, 1);
        } while (n == 0);
        return n == -1 ? -1 : oneByteBuf[0] & 0xff;
    }

    private void checkStream() throws IOException {
        if (this.closed) {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public synchronized int read(byte[] buff, int off, int len) throws IOException {
        // Holds the stream's monitor so concurrent sequential reads do not interleave on
        // readBuffer.
        return readBuffer(buff, off, len);
    }

    /**
     * Returns at most the bytes left in the current buffer. A read never spans two buffers in one
     * call; the caller must call again for more.
     */
    public int readBuffer(byte[] buff, int off, int len) throws IOException {
        checkStream();
        if (buff == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > buff.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int remaining = this.readBuffer.remaining();
        // An exhausted buffer loads the next one. -1 means no buffers remain, and 0 means the
        // loaded buffer was empty.
        if (remaining <= 0) {
            int ret = this.bufferMore();
            if (ret == 0 || ret == -1) {
                return ret;
            }
        }
        int n = Math.min(len, this.readBuffer.remaining());
        this.readBuffer.get(buff, off, n);
        return n;
    }

    // Loads the next buffer into readBuffer, from the cache or from DFS
    private int bufferMore() throws IOException {
        // At the last buffer, -1 is returned and currentBufferId is left unchanged, so getPos
        // still reports end of file.
        if (currentBufferId + 1 >= this.context.totalBuffers) {
            return -1;
        } else {
            this.currentBufferId += 1;
        }

        StopWatch sw = new StopWatch().start();
        // Past the miss limit the cache is not consulted. The DFS load still queues a cache fill
        // for the block.
        if (ossFailCount.get() > maxOssFailCount) {
            this.reader.readBlockletAndCache(currentBufferId);
            this.sqDfsByteReaded += this.readBuffer.remaining();
            this.sqDfsReadCount += 1;
            this.sqDfsReadElapsedNanos += sw.stop().now();
        } else {
            // Try read from cache first
            boolean readed = this.reader.readBlockletBuffer(currentBufferId);
            // A miss adds to the shared counter and loads the buffer from DFS. The sq counters
            // time this sequential path separately from the positional one.
            if (!readed) {
                ossFailCount.incrementAndGet();
                this.reader.readBlockletAndCache(currentBufferId);
                this.sqDfsByteReaded += this.readBuffer.remaining();
                this.sqDfsReadCount += 1;
                this.sqDfsReadElapsedNanos += sw.stop().now();
            } else {
                this.sqCacheByteReaded += this.readBuffer.remaining();
                this.sqCacheReadCount += 1;
                this.sqCacheReadElapsedNanos += sw.stop().now();
            }
        }
        return this.readBuffer.remaining();
    }

    // Number of bytes readable within the buffer, capped at the file end
    private int getActualLength(long blockletIndex, int length, long offsetInBlocklet) {
        int totalBlockletNum = context.fileSize % context.bufferSize == 0
                ? (int) (context.fileSize / context.bufferSize)
                : (int) (context.fileSize / context.bufferSize) + 1;
        long actualLen;
        if (blockletIndex == totalBlockletNum - 1) {
            long remainingLen = context.fileSize
                    - (blockletIndex * context.bufferSize + offsetInBlocklet);
            actualLen = Math.min(remainingLen, length);
        } else {
            long remainingLen = context.bufferSize - offsetInBlocklet;
            actualLen = Math.min(remainingLen, length);
        }
        return (int) actualLen;
    }

    public int readFromPostion(long position, byte[] buffer, int offset, int length) throws IOException {
        // At or past the end of file a read of any bytes ends the stream, as on the DFS path.
        if (length > 0 && position >= context.fileSize) {
            return -1;
        }
        StopWatch sw = new StopWatch().start();
        // Example: with 4 MiB buffers, position 9 MiB is buffer 2 at offset 1 MiB.
        int newBufferId = (int) (position / context.bufferSize);
        long offsetInBlocklet = position % context.bufferSize;
        int actualReaded = getActualLength(newBufferId, length, offsetInBlocklet);

        // This path reads length bytes straight from DFS, without the buffer-boundary cap that the
        // cache path applies.
        if (ossFailCount.get() > maxOssFailCount) {
            this.reader.cachePositionBlocklet(newBufferId);
            actualReaded = this.dfsIn.read(position, buffer, offset, length);
            this.rdDfsByteReaded += actualReaded;
            this.rdDfsReadCount += 1;
            this.rdDfsReadElapsedNanos += sw.stop().now();
            return actualReaded;
        }
        // allocate a random read buffer
        ByteBuffer randomBuffer = JbootBufferFactory.allocateBuffer(actualReaded);
        randomBuffer.limit(actualReaded);
        // Try read from cache first
        if (this.reader.readBufferFromPosition(position, randomBuffer)) {
            randomBuffer.get(buffer, offset, actualReaded);
            this.rdCacheByteReaded += actualReaded;
            this.rdCacheReadCount += 1;
            this.rdCacheReadElapsedNanos += sw.stop().now();
        } else {
            // A miss adds to the same counter as bufferMore. The fallback DFS read is not capped
            // and returns whatever the wrapped stream delivers.
            ossFailCount.incrementAndGet();
            // fall back to a positional read from DFS
            try {
                actualReaded = this.dfsIn.read(position, buffer, offset, length);
            } catch (IOException e) {
                // The pooled buffer is returned before the exception propagates, so a failed read
                // does not keep it.
                JbootBufferFactory.returnBuffer(randomBuffer);
                throw e;
            }
            // cache blocklet background
            this.reader.cachePositionBlocklet(newBufferId);
            this.rdDfsByteReaded += actualReaded;
            this.rdDfsReadCount += 1;
            this.rdDfsReadElapsedNanos += sw.stop().now();

        }
        // return random buffer
        JbootBufferFactory.returnBuffer(randomBuffer);
        return actualReaded;
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        // super.close runs before the reader closes, which happens even when super.close throws.
        // closed is set last, so repeat calls return early.
        try {
            super.close();
        } finally {
            // Closing the reader releases the shared counter slot and readBuffer, closes the
            // blocklet writer and reader, and logs statistics when enabled.
            CacheUtils.closeQuietly(this.reader);
            this.reader = null;
            this.closed = true;
        }
    }

    /**
     * Every buffer is bufferSize long except the last. Example: a 10 MiB file with 4 MiB buffers
     * gives buffer 2 a length of 10 - 8 = 2 MiB.
     */
    private int getBufferLength(long currentBufferId) {
        return (int) (currentBufferId != context.totalBuffers - 1
                ? context.bufferSize
                : context.fileSize - currentBufferId * context.bufferSize);
    }

    /**
     * Maps a buffer to the 8 MiB block holding its first byte. Example: with 4 MiB buffers, buffer
     * 3 starts at 12 MiB, which is block 1.
     */
    private int getCacheBlockletId(long currentBufferId) {
        long currentPosition = currentBufferId * context.bufferSize;
        return (int) (currentPosition / CACHE_BLOCK_SIZE);
    }

    /**
     * Example: a 10 MiB file has block 0 of 8 MiB and a last block 1 of 2 MiB.
     */
    private int getCacheBlockletSize(long cacheBlockletId) {
        return (int) (cacheBlockletId != context.totalBlocks - 1
                ? CACHE_BLOCK_SIZE
                : context.fileSize - cacheBlockletId * CACHE_BLOCK_SIZE);
    }

    /**
     * The stream-cache-mode namespace is accepted without lookup. Any other namespace must exist
     * and report mode 3. The finally block returns the info's buffer to the factory whether the
     * check passes or throws.
     */
    private static void checkNamespaceInfo(String ns, JfsStreamCache streamCache)
            throws IOException {
        NamespaceInfo nsInfo = null;
        try {
            if (JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME.equals(ns)) {
                return;
            }
            nsInfo = streamCache.getNamespaceInfo(ns);
            if (nsInfo == null) {
                throw new IOException("Namespace " + ns + " is not found in JFS ");
            }
            if (nsInfo.mode() != 3) {
                throw new IOException("Namespace " + ns + " mode is invalid: " + nsInfo.mode());
            }
        } finally {
            if (nsInfo != null && nsInfo.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(nsInfo.getByteBuffer());
            }
        }
    }

    /**
     * Inner class that works directly on the outer stream's readBuffer, context, conf and
     * ossFailCount. It owns the blocklet reader and writer for one cache URI.
     */
    public class JindoCacheReader implements JindoReader, Closeable {

        String cacheUri;
        JbootBlockletReader blockletReader;
        JbootBlockletWriter blockletWriter;

        public JindoCacheReader(FileStatus fileStatus, JfsStreamCache streamCache) throws IOException {
            String cacheNS = conf.get(
                    "fs.hdfs.cache.backend.namespace",
                    JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_NS_DEFAULT);
            boolean enableOssRead = conf.getBoolean("hdfs.cache.enable.oss-read", true);
            try {
                checkNamespaceInfo(cacheNS, streamCache);
                // ossOnly is true for every namespace except the stream-cache-mode name. It is
                // passed to each random read and decides how close shuts the writer.
                ossOnly = !JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME.equals(cacheNS);
                this.cacheUri = "jsc" +
                        "://" + cacheNS
                        + "/" + context.pathKey;
                // Rewrites the path of the FileStatus passed to init to the cache URI before it is
                // handed to the cache.
                fileStatus.setPath(new Path(this.cacheUri));
                this.blockletReader = new JbootBlockletReader(streamCache.getUgi(), cacheUri);
                // The tag is fetched here whether or not file-hash checking is enabled.
                FileletStatus fileletStatus = streamCache.createStreamCacheReader(
                        cacheUri,
                        CacheUtils.toFsBuffer(fileStatus, getEtag(false)),
                        this.blockletReader);
                // Create Blocklet Writer to cache OSS data.
                this.blockletWriter = new JbootBlockletWriter(streamCache.getUgi(), cacheUri);
                streamCache.createStreamCacheWriter(cacheUri,
                        fileletStatus.getByteBuffer(), false, this.blockletWriter);
                // An inode state of 0 turns cache reads off for this stream.
                if (0 == fileletStatus.inodeAsInodeStatus().state()) {
                    enableOssRead = false;
                }
            } catch (Exception e) {
                enableOssRead = false;
            }
            if (!enableOssRead) {
                // Setting 999 puts the stream straight on the DFS path whenever maxOssFailCount is
                // below 999. Otherwise the counter starts at zero.
                ossFailCount.set(999);
            } else {
                ossFailCount.set(0);
            }
        }

        @Override
        public boolean readBlockletBuffer(long currentBufferId) {
            // Sets the window of readBuffer to this buffer's exact length before the cache read
            // fills it.
            int reqBuffferSize = getBufferLength(currentBufferId);
            readBuffer.clear();
            readBuffer.limit(reqBuffferSize);
            new StopWatch().start();
            try {
                this.blockletReader.randomRead(currentBufferId * context.bufferSize,
                        readBuffer.limit(), readBuffer, ossOnly);
                JindoHdfsInputStream.LOG.debug(
                        "Succeed to read local buffer id {} for {}, cache_size:{}, total:{}",
                        currentBufferId, src, readBuffer.limit(), context.fileSize);
                return true;
            } catch (Exception e) {
                JindoHdfsInputStream.LOG.debug(
                        "Failed to readBlockletBuffer {} for {}, cache_size:{}, total:{}",
                        cacheUri, src, readBuffer.limit(), context.fileSize);
                readBuffer.clear();
                readBuffer.limit(reqBuffferSize);
                return false;
            }
        }

        @Override
        public boolean readBufferFromPosition(long position, ByteBuffer readBuffer) {
            int requestedLen = readBuffer.limit();
            readBuffer.clear();
            try {
                this.blockletReader.randomRead(
                        position, requestedLen, readBuffer, ossOnly);
                JindoHdfsInputStream.LOG.debug(
                        "Succeed to read random local cache {} for {}, cache_size:{}, total:{}",
                        cacheUri, src, readBuffer.limit(), context.fileSize);
                return true;
            } catch (Exception e) {
                JindoHdfsInputStream.LOG.debug(
                        "Failed to readBufferFromPosition {} for {}, cache_size:{}, total:{}",
                        cacheUri, src, readBuffer.limit(), context.fileSize);
                readBuffer.clear();
                readBuffer.limit(requestedLen);
                return false;
            }
        }

        @Override
        public void readBlockletAndCache(long currentBufferId) throws IOException {
            int reqBuffferSize = getBufferLength(currentBufferId);
            // The hook is given the buffer's limit from before the clear that follows.
            if (hook != null) {
                hook.doBeforeRead(context, readBuffer.limit());
            }
            readBuffer.clear();
            if (!usePread) {
                // The streaming path seeks only when the DFS position differs. It then loops until
                // the full buffer length has arrived; a stream that ends first fails the read.
                if (dfsIn.getPos() != currentBufferId * context.bufferSize) {
                    dfsIn.seek(currentBufferId * context.bufferSize);
                }
                int ret;
                int readed = 0;
                // The loop needs the full buffer length. With buffer 2 of a 10 MiB file and 4 MiB
                // buffers, that is 2 MiB.
                while (reqBuffferSize > readed) {
                    ret = dfsIn.read(readBuffer);
                    if (ret < 0) {
                        throw new EOFException("End of file reached before reading fully.");
                    }
                    readed += ret;
                }
            } else {
                // The temporary array has exactly the buffer's length, so the put leaves the
                // position at that length.
                byte[] tempBuffer = new byte[reqBuffferSize];
                dfsIn.readFully(currentBufferId * context.bufferSize, tempBuffer);
                readBuffer.put(tempBuffer);
            }
            // Flipping leaves position 0 and limit equal to the bytes loaded, which is what
            // bufferMore reports as remaining.
            readBuffer.flip();
            submitCacheTask(currentBufferId);
            JindoHdfsInputStream.LOG.debug(
                    "RemoteStream cached for {}, No.{} buffer with size {}, file size:{}",
                    src, currentBufferId, readBuffer.limit(), context.fileSize);
        }

        @Override
        public void cachePositionBlocklet(long currentBufferId) throws IOException {
            // Fills are queued only while the miss count is strictly below the limit.
            if (ossFailCount.get() < maxOssFailCount) {
                submitCacheTask(currentBufferId);
            }
        }

        private synchronized void submitCacheTask(long currentBufferId) {
            // remove all done tasks
            runningWriteTasks.removeIf(task -> task.isClosed());
            // More than 3 live tasks blocks a new one, so at most 4 run per stream.
            if (runningWriteTasks.size() > 3) {
                LOG.debug("Failed to submit CacheTask on {}, blk {}, Stream already have {} task(s).",
                        src, currentBufferId, runningWriteTasks.size());
                return;
            }
            // submit HdfsBlockletTask to cache OSS-data.
            // enable writer when number of input-stream less then 10.
            if (inputCounter == null) {
                return;
            }
            long cacheBlockletId = getCacheBlockletId(currentBufferId);
            int cacheBlockletSize = getCacheBlockletSize(cacheBlockletId);
            // Each block is filled at most once per stream. A block enters the set only after its
            // task was submitted.
            if (submitedWriteTasks.contains(cacheBlockletId)) {
                return;
            }
            LOG.debug("Submitting CacheTask on {}, blk {}", src, currentBufferId);
            HdfsBlockletAsyncTask writeTask = null;
            try {
                writeTask = new HdfsBlockletAsyncTask(src,
                        this.blockletWriter,
                        cacheBlockletId, cacheBlockletSize,
                        conf);
                // The task is recorded only after submission succeeds. On failure it is closed and
                // its block can be retried later.
                submitCacheFill(writeTask);
                runningWriteTasks.add(writeTask);
                submitedWriteTasks.add(cacheBlockletId);
            } catch (Exception e) {
                LOG.debug("Failed to submit CacheTask on {}, blk {}, {}",
                        src, currentBufferId, e.getMessage());
                if (writeTask != null) {
                    writeTask.close();
                }
            }
        }

        @Override
        public void close() {
            CacheUtils.closeQuietly(hook);
            // Gives back the slot taken in init, so another stream can enable cache writes.
            if (inputCounter != null) {
                inputCounter.decrementAndGet();
            }
            if (this.blockletWriter != null) {
                CloseStreamWriterAsyncTask closeTask =
                        new CloseStreamWriterAsyncTask(
                                this.blockletWriter,
                                src,
                                closeCacheTimeoutInMS);
                // Only the ossOnly writer is closed asynchronously, with the configured timeout,
                // or inline if submission fails. Otherwise it is closed inline once this stream's
                // cache fills are done, waiting up to the same timeout.
                if (ossOnly) {
                    try {
                        getStreamTaskEngine().submit(closeTask);
                    } catch (Exception e) {
                        closeTask.closeWriter(0);
                    }
                } else {
                    awaitCacheFills(closeCacheTimeoutInMS);
                    closeTask.closeWriter(0);
                }
            }
            CacheUtils.closeQuietly(this.blockletReader);
            this.blockletReader = null;
            if (readBuffer != null) {
                // readBuffer goes back to the factory. After this, only checkStream's closed flag
                // guards against reuse.
                JbootBufferFactory.returnBuffer(readBuffer);
            }
            // Elapsed nanoseconds are turned into milliseconds by integer division, so 2,500,000
            // ns logs as 2.
            if (prefLog) {
                StringBuilder parameterSb = new StringBuilder();
                parameterSb.append(
                        "[Count/ByteReaded/TimeInMs] [SQ] DFS:CACHE " +
                                "[" + sqDfsReadCount
                                + "/" + sqDfsByteReaded
                                + "/" + sqDfsReadElapsedNanos / 1000 / 1000 + "]");
                parameterSb.append(":"
                        + "[" + sqCacheReadCount
                        + "/" + sqCacheByteReaded
                        + "/" + sqCacheReadElapsedNanos / 1000 / 1000 + "]");
                // This part reports the rd counters from positional reads: DFS first, then cache.
                parameterSb.append(", [SQ] DFS:CACHE " +
                        "[" + rdDfsReadCount
                        + "/" + rdDfsByteReaded
                        + "/" + rdDfsReadElapsedNanos / 1000 / 1000 + "]");
                parameterSb.append(":"
                        + "[" + rdCacheReadCount
                        + "/" + rdCacheByteReaded
                        + "/" + rdCacheReadElapsedNanos / 1000 / 1000 + "]");
                // The total time is the sum of all four elapsed counters, in milliseconds.
                long totalTimeInNs = (
                        sqDfsReadElapsedNanos + rdDfsReadElapsedNanos
                                + rdCacheReadElapsedNanos + sqCacheReadElapsedNanos) / 1000 / 1000;
                FsStats.logStats("download", src, null, context.fileSize,
                        parameterSb.toString(), totalTimeInNs, "2.7.4");
            }
        }
    }

    /**
     * Live background fill tasks for this stream. submitCacheTask prunes the closed ones.
     */
    Set<HdfsBlockletAsyncTask> runningWriteTasks = new HashSet<>();
    /**
     * Ids of the 8 MiB blocks already submitted for filling. The set only grows.
     */
    private Set<Long> submitedWriteTasks = new HashSet<>();

    /**
     * Shared by all instances and read-only. It is compared by identity in releaseBuffer.
     */
    private static final ByteBuffer EMPTY_BUFFER
            = ByteBuffer.allocateDirect(0).asReadOnlyBuffer();

    private JindoHdfsStreamHook hook;


    /**
     * The sq counters cover sequential loads in bufferMore, and the rd counters cover positional
     * reads in readFromPostion. Each is split by DFS or cache into counts, bytes and nanoseconds.
     */
    private long sqDfsReadCount = 0;
    private long sqCacheReadCount = 0;
    private long rdDfsReadCount = 0;
    private long rdCacheReadCount = 0;

    private long sqDfsByteReaded = 0;
    private long sqCacheByteReaded = 0;
    private long rdDfsByteReaded = 0;
    private long rdCacheByteReaded = 0;

    private long sqDfsReadElapsedNanos = 0;
    private long sqCacheReadElapsedNanos = 0;
    private long rdDfsReadElapsedNanos = 0;
    private long rdCacheReadElapsedNanos = 0;

}
