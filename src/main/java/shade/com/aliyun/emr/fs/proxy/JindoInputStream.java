/*
 * Serves reads of a file through a block cache: the file is cut into buffers of context.bufferSize
 * bytes, and sequential reads refill one reusable readBuffer a buffer at a time, while positional
 * reads fetch just the requested range. Each fetch first asks the inner JindoCacheReader's cache
 * reader. On failure it increments ossFailCount, reads from the wrapped stream fsIn instead, then
 * queues a WriteBlockletTask to fill the 8 MB cache block holding that data. Once ossFailCount
 * exceeds maxOssFailCount, the cache is skipped and each fetch goes to fsIn. init must return true
 * before any read, since it builds context, reader and readBuffer; JindoCacheReader.close closes
 * the cache writer, gives back the counter slot and returns readBuffer.
 */
package shade.com.aliyun.emr.fs.proxy;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FsState;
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
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.CanSetReadahead;
import org.apache.hadoop.fs.FSFilterInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HasFileDescriptor;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.ReadOption;
import org.apache.hadoop.hdfs.shortcircuit.ClientMmap;
import org.apache.hadoop.io.ByteBufferPool;
import org.apache.hadoop.util.IdentityHashStore;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.common.FsStats;
import shade.com.aliyun.emr.fs.proxy.task.CloseStreamTask;
import shade.com.aliyun.emr.fs.proxy.task.WriteBlockletTask;

public class JindoInputStream extends FSFilterInputStream {

    public static final Logger LOG = LoggerFactory.getLogger(JindoInputStream.class);

    // 8MB
    public static final int CACHE_BLOCK_SIZE = 8 * 1024 * 1024;

    /**
     * Per-stream sizes filled in by init: totalBuffers and totalBlocks are fileSize divided by
     * bufferSize and by CACHE_BLOCK_SIZE, rounded up. etag stays null unless file hash checking is
     * enabled.
     */
    public static class InputContext extends FileContext {
        long totalBuffers                = 0;
        long totalBlocks                 = 0;
        long fileSize                    = 0;
        String etag                      = null;
    }

    private IdentityHashStore<ByteBuffer, Object> extendedReadBuffers;
    /**
     * Created on first use and keyed by identity, so two buffers with equal content are still
     * tracked separately. Maps each buffer handed out by the pooled read to the pool it came from,
     * so releaseBuffer can give it back.
     */
    private synchronized IdentityHashStore<ByteBuffer, Object> getExtendedReadBuffers() {
        if (extendedReadBuffers == null) {
            extendedReadBuffers = new IdentityHashStore<ByteBuffer, Object>(0);
        }
        return extendedReadBuffers;
    }

    InputContext context;
    private JindoCacheReader reader;
    /**
     * A value of -1 means nothing is loaded yet; bufferMore increments before loading, so the
     * first load is buffer 0, and getPos treats a negative id as position 0 plus the offset in
     * readBuffer.
     */
    private long currentBufferId = -1;
    private boolean closed = false;
    /**
     * Holds the current buffer: its limit is the number of bytes loaded and its position is the
     * read offset inside that buffer.
     */
    private ByteBuffer readBuffer;
    private final byte[] oneByteBuf = new byte[1];
    private int maxOssFailCount = JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT;
    /**
     * Counts cache read failures across sequential and positional reads. The reader's constructor
     * may preset it to 999 to send reads to fsIn from the start.
     */
    private AtomicInteger ossFailCount = new AtomicInteger(0);
    private long closeCacheTimeoutInMS =
        JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT;
    /**
     * Only its initializer assigns it, so readBlockletAndCache always takes the readFully branch.
     */
    private boolean usePread = true;
    private boolean prefLog = false;
    private boolean ossOnly = false;
    /**
     * Stays null when this stream got no slot in the shared counter, and then submitCacheTask
     * queues nothing.
     */
    private AtomicInteger inputCounter = null;

    /**
     * Pruned of closed tasks in submitCacheTask, which refuses new work while more than three
     * remain.
     */
    Set<WriteBlockletTask> runningWriteTasks = new HashSet<>();
    /**
     * Cache block ids already queued, so each 8 MB block is queued by this stream at most once. An
     * id is added only after a successful submit.
     */
    private Set<Long> submitedWriteTasks = new HashSet<>();

    /**
     * Returned for a zero-length pooled read; releaseBuffer recognises it by identity and skips
     * the map lookup.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).asReadOnlyBuffer();

    public JindoInputStream() throws IOException {
    }

    /**
     * Keeps the text after the first colon of the checksum string. With split set, it inserts
     * slashes after the 4th and 8th characters, so "abcdefghij" becomes "abcd/efgh/ij". A null
     * checksum gives null.
     */
    private String getEtag(boolean split) throws IOException {
        try {
            FileChecksum checksum = FileSystem.get(namenode, conf).getFileChecksum(new Path(src));
            if (checksum == null) {
                return null;
            }
            String eTag = checksum.toString().split(":")[1];
            if (!split) {
                return eTag;
            } else {
                return eTag.substring(0, 4) + "/" + eTag.substring(4, 8) + "/" + eTag.substring(8);
            }
        } catch (Error error) {
            // An Error from the filesystem call is wrapped so callers only need to handle
            // IOException.
            throw new IOException(error);
        }
    }

    /**
     * Returns false without building any state when JindoCacheUtils.needReadCache rejects the file
     * or the file is smaller than the configured minimum size. The caller must then not use this
     * stream for cached reads. A true result means context, reader, readBuffer and the settings
     * below are all set.
     */
    @Override
    public boolean init(FSInputStream in, FileStatus status, int streamTaskMaxSize, int writeTaskMaxSize,
                        AtomicInteger inputCounter, JfsStreamCache streamCache)
        throws IOException {

        if (!JindoCacheUtils.needReadCache(conf, this.namenode.toString(), this.src, in, status)) {
            return false;
        }
        // fs.proxy.cache.files.min.size
        if (status.getLen() < conf.getLong(JindoStreamCacheConfigKeys.Common.CACHE_FILES_MIN_SIZE_KEY,
                JindoStreamCacheConfigKeys.Common.CACHE_FILES_MIN_SIZE_DEFAULT)) {
            return false;
        }

        super.init(in, status, streamTaskMaxSize, writeTaskMaxSize, inputCounter, streamCache);

        this.context = new InputContext();
        // fs.proxy.cache.buffer.size
        this.context.bufferSize = conf.getLong(JindoStreamCacheConfigKeys.Common.CACHE_BUFFER_SIZE_KEY,
                JindoStreamCacheConfigKeys.Common.CACHE_BUFFER_SIZE_DEFAULT);

        this.context.fileSize = status.getLen();
        this.context.nameService = namenode;
        this.context.pathKey = encodeFsPath(src);

        // calculate total buffers and cache blocks
        int bufferNum = (int) (context.fileSize / context.bufferSize);
        // Example: a 10 MB file with 4 MB buffers gives bufferNum 2 plus a 2 MB remainder, so
        // totalBuffers is 3. With 8 MB blocks it gives blockNum 1 plus a remainder, so totalBlocks
        // is 2. An empty file gives 0 buffers, and bufferMore returns -1 at once.
        context.totalBuffers = (context.fileSize % context.bufferSize == 0) ? bufferNum : bufferNum + 1;
        int blockNum = (int) (context.fileSize / CACHE_BLOCK_SIZE);
        context.totalBlocks = (context.fileSize % CACHE_BLOCK_SIZE == 0) ? blockNum : blockNum + 1;

        String backendType = conf.get("fs.proxy.cache.backend", "jindo");
        boolean enableTag = conf.getBoolean("fs.proxy.cache.check-file-hash", false);

        // Only the "jindo" backend is accepted, ignoring case. Any other value throws after the
        // context has been built.
        if ("jindo".equalsIgnoreCase(backendType)) {
            if (enableTag) {
                context.etag = getEtag(false);
            }
            this.reader = new JindoCacheReader(status, streamCache);
        } else {
            throw new IllegalArgumentException("fs.proxy.cache.backend" + "=" +
                backendType + " is invalid.");
        }
        this.readBuffer = JbootBufferFactory.allocateBuffer((int) this.context.bufferSize);
        // A limit of 0 makes the buffer look empty, so the first sequential read calls bufferMore
        // and loads buffer 0.
        this.readBuffer.limit(0);

        this.prefLog = conf.getBoolean("fs.proxy.cache.pref.log", false);

        // fs.proxy.cache.input.close-cache.timeout-in-ms
        this.closeCacheTimeoutInMS = conf.getLong(
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_KEY,
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT);

        // fs.proxy.cache.input.max.oss-fail-count
        this.maxOssFailCount = conf.getInt(
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_KEY,
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT);

        this.initStreamHook();

        // The counter is shared between streams. This stream takes a slot only while fewer than 10
        // are taken; otherwise inputCounter stays null and no cache fills are queued.
        // JindoCacheReader.close gives the slot back.
        if (conf.getBoolean("jindo.fs.cache.enable.oss.write", true)) {
            if (inputCounter.get() < 10) {
                this.inputCounter = inputCounter;
                this.inputCounter.incrementAndGet();
            }
        }
        return true;
    }

    private String encodeFsPath(String src) {
        return src.replace("//", "_").replace("/", "-").replace(":", "_");
    }

    private JindoStreamHook hook;
    /**
     * The hook class comes from configuration and is built with conf by ReflectionUtils. With no
     * class configured, hook stays null and readBlockletAndCache skips it.
     */
    private void initStreamHook() {
        Class<? extends JindoStreamHook> klass = conf.getClass("fs.proxy.cache.hook.impl",
                null, JindoStreamHook.class);
        if (klass != null) {
            hook = ReflectionUtils.newInstance(klass, conf);
        }
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        checkStream();
        int n = 0;
        // Heap buffers are filled straight through their backing array at the current position.
        // Direct buffers go through a temporary array of the remaining size. In both cases the
        // position moves only when bytes were read.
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
        // Delegates to the wrapped stream. A wrapped stream that lacks the interface causes a
        // ClassCastException, which is reported as unsupported.
        try {
            ((CanSetDropBehind) fsIn).setDropBehind(dropCache);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("This stream does not support " +
                "setting the drop-behind caching setting.");
        }
    }

    @Override
    public void setReadahead(Long readahead)
        throws IOException, UnsupportedOperationException {
        // Same delegation as setDropBehind, for the readahead setting.
        try {
            ((CanSetReadahead) fsIn).setReadahead(readahead);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("This stream does not support " +
                "setting the drop-behind caching setting.");
        }
    }

    /**
     * No memory-mapped path is used: ByteBufferUtil.fallbackRead takes a buffer from the pool and
     * fills it through this stream's own reads. Each returned buffer is recorded with its pool so
     * releaseBuffer can give it back; a null result, which means end of file, is not recorded.
     */
    @Override
    public ByteBuffer read(ByteBufferPool bufferPool, int maxLength, EnumSet<ReadOption> opts)
            throws IOException, UnsupportedOperationException {
        checkStream();
        if (maxLength == 0) {
            return EMPTY_BUFFER;
        } else if (maxLength < 0) {
            throw new IllegalArgumentException("can't read a negative " +
                    "number of bytes.");
        }
        ByteBuffer buffer = ByteBufferUtil.fallbackRead(this, bufferPool, maxLength);
        if (buffer != null) {
            getExtendedReadBuffers().put(buffer, bufferPool);
        }
        return buffer;
    }

    /**
     * Buffers are matched by identity. One not recorded by the pooled read throws, and the stored
     * value decides how the buffer is released.
     */
    @Override
    public void releaseBuffer(ByteBuffer buffer) {
        if (buffer == EMPTY_BUFFER) {
            return;
        }
        Object val = getExtendedReadBuffers().remove(buffer);
        if (val == null) {
            throw new IllegalArgumentException("Tried to release a buffer " +
                    "that was not created by this stream, " + buffer);
        }
        if (val instanceof ClientMmap) {
            JindoCacheUtils.closeQuietly((ClientMmap)val);
        } else if (val instanceof ByteBufferPool) {
            ((ByteBufferPool)val).putBuffer(buffer);
        }
    }

    /**
     * Returns null when the wrapped stream cannot expose a descriptor.
     */
    @Override
    public FileDescriptor getFileDescriptor() throws IOException {
        if (fsIn instanceof HasFileDescriptor) {
            return ((HasFileDescriptor) fsIn).getFileDescriptor();
        } else {
            return null;
        }
    }

    /**
     * Positional reads never touch readBuffer or currentBufferId, so the sequential position is
     * unchanged.
     */
    @Override
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
        return readFromPostion(position, buffer, offset, length);
    }

    /**
     * The loop is needed because a cache-served readFromPostion call stops at a buffer boundary.
     * With 4 MB buffers, reading 6 MB at 3 MB takes calls returning 1 MB, 4 MB and 1 MB. A -1
     * before the end becomes EOFException.
     */
    @Override
    public void readFully(long position, byte[] buffer, int offset, int length)
            throws IOException {
        checkStream();
        int nread = 0;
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
        // A position equal to fileSize is allowed and means end of file.
        if (newPos < 0 || newPos > context.fileSize) {
            throw new EOFException("Cannot seek to a negative offset: "
                    + "Pos = " + newPos);
        } else if (this.getPos() != newPos) {
            // The position splits into a buffer id and an offset: with 1 MB buffers, position 2.5
            // MB gives buffer 2, offset 0.5 MB. The end of the file stays in the last buffer.
            int newBufferId = (int) (Math.min(newPos, context.fileSize - 1) / context.bufferSize);
            long newOffset = newPos - newBufferId * context.bufferSize;
            // A new load is needed only when the target lies in a different buffer; otherwise just
            // the offset inside readBuffer moves.
            if (newBufferId != this.currentBufferId) {
                this.currentBufferId = newBufferId;
                this.currentBufferId--; // for buffer more from jump.
                this.bufferMore();
            }
            // At end of file the offset equals the last buffer's length, so nothing remains and
            // the next read gets -1 from bufferMore.
            this.readBuffer.position((int) newOffset);
        }
    }

    @Override
    public long getPos() throws IOException {
        checkStream();
        // Example: with 1 MB buffers, buffer 2 at offset 0.5 MB gives position 2.5 MB.
        return (this.currentBufferId < 0)
            ? this.readBuffer.position()
            : (this.currentBufferId * this.context.bufferSize + this.readBuffer.position());
    }

    @Override
    public boolean seekToNewSource(long targetPos) throws IOException {
        // No alternate source is tried, so callers always get false.
        return false;
    }

    @Override
    public synchronized int available() throws IOException {
        checkStream();
        // The bytes left from the current position to the end of the file, cast to int.
        return (int) (this.context.fileSize - getPos());
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        checkStream();
        if (n <= 0) {
            return 0;
        }
        // Inside the file the full n is skipped. Otherwise the stream seeks to the end and returns
        // only the bytes passed: with fileSize 100, position 90 and n 50, it returns 10.
        if (getPos() + n < this.context.fileSize) {
            seek(getPos() + n);
            return n;
        }

        long curPos = getPos();
        seek(this.context.fileSize);
        return (this.context.fileSize - curPos);
    }

    @Override
    public int read() throws IOException {
        int n;
        // Loops because a read may return 0 when a loaded buffer is empty. The mask keeps byte
        // 0xFF as 255, so it is not confused with -1.
        while ((n = read(oneByteBuf, 0, 1)) == 0) {
        }
        return (n == -1) ? -1 : (oneByteBuf[0] & 0xff);
    }

    private void checkStream() throws IOException {
        if (this.closed) {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public synchronized int read(byte[] buff, int off, int len) throws IOException {
        return readBuffer(buff, off, len);
    }

    /**
     * Copies at most readBuffer's remaining bytes, so one call never crosses a buffer boundary.
     * When readBuffer is empty it loads the next buffer and passes on -1 at end of file, or 0 if
     * the loaded buffer holds nothing.
     */
    public int readBuffer(byte[] buff, int off, int len) throws IOException {
        checkStream();
        if (buff == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > buff.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int remaining = this.readBuffer.remaining();
        if (remaining <= 0) {
            int ret = bufferMore();
            if (ret == 0 || ret == -1) {
                return ret;
            }
        }
        int n = Math.min(len, this.readBuffer.remaining());
        this.readBuffer.get(buff, off, n);
        return n;
    }

    /**
     * Moves currentBufferId to the next buffer and fills readBuffer for it. It returns the bytes
     * now readable, or -1 past the last buffer, leaving the id unchanged.
     */
    private int bufferMore() throws IOException {
        if (this.currentBufferId + 1 >= this.context.totalBuffers) {
            return -1;
        }
        this.currentBufferId++;
        StopWatch sw = new StopWatch().start();
        // Past the failure limit, the cache read is skipped and the buffer comes from the wrapped
        // stream.
        if (ossFailCount.get() > maxOssFailCount) {
            reader.readBlockletAndCache(currentBufferId);
        } else {
            boolean readed = reader.readBlockletBuffer(currentBufferId);
            if (!readed) {
                ossFailCount.incrementAndGet();
                // fall back to the remote stream
                reader.readBlockletAndCache(currentBufferId);
            }
        }
        // Sequential-read statistics; JindoCacheReader.close logs them when pref logging is on.
        sqByteReaded += this.readBuffer.remaining();
        sqReadCount++;
        sqReadElapsedNanos += sw.stop().now();

        return this.readBuffer.remaining();
    }

    /**
     * Bytes a positional read may take from one buffer, clipped at the buffer end, or at the file
     * end for the last buffer. Example: a 10 MB file with 4 MB buffers has 3 buffers; position 9
     * MB is buffer 2 at offset 1 MB, 10 − 9 leaves 1 MB, so a 4 MB request gets 1 MB.
     */
    private int getActualLength(long blockletIndex, int length, long offsetInBlocklet) {
        int totalBlockletNum = (context.fileSize % context.bufferSize) == 0 ?
            (int) (context.fileSize / context.bufferSize) : (int) (context.fileSize / context.bufferSize) + 1;
        long actualLen;
        if (blockletIndex == totalBlockletNum - 1) {
            long remainingLen = context.fileSize - (blockletIndex * context.bufferSize + offsetInBlocklet);
            actualLen = Math.min(remainingLen, length);
        } else {
            long remainingLen = context.bufferSize - offsetInBlocklet;
            actualLen = Math.min(remainingLen, length);
        }
        return (int)actualLen;
    }

    /**
     * sq counters cover sequential buffer loads and rd counters cover positional reads, with
     * elapsed time in nanoseconds.
     */
    private long sqReadCount = 0;
    private long rdReadCount = 0;
    private long sqByteReaded = 0;
    private long rdByteReaded = 0;
    private long sqReadElapsedNanos = 0;
    private long rdReadElapsedNanos = 0;

    /**
     * Returns -1 at or past the end of file. A cache hit returns the length clipped by
     * getActualLength. A fallback returns whatever fsIn.read gives for the full requested length.
     */
    public int readFromPostion(long position, byte[] buffer, int offset, int length)
            throws IOException {
        StopWatch sw = new StopWatch().start();
        if (position >= this.context.fileSize) {
            return -1;
        }

        int newBufferId = (int) (position / this.context.bufferSize);
        long offsetInBlocklet = position % this.context.bufferSize;
        int actualReaded = getActualLength(newBufferId, length, offsetInBlocklet);

        boolean cacheHit = false;
        // Past the failure limit, the range is read from the wrapped stream directly and the
        // containing cache block is queued for filling.
        if (ossFailCount.get() > maxOssFailCount) {
            actualReaded = fsIn.read(position, buffer, offset, length);
            reader.cachePositionBlocklet(newBufferId);
        } else {
            ByteBuffer randomBuffer = JbootBufferFactory.allocateBuffer(actualReaded);
            // readBufferFromPosition takes the limit as the length to request, so it must equal
            // the clipped length. The temporary buffer is returned to the factory on both
            // outcomes.
            randomBuffer.limit(actualReaded);

            if (reader.readBufferFromPosition(position, randomBuffer)) {
                randomBuffer.get(buffer, offset, actualReaded);
                cacheHit = true;
            } else {
                // Positional failures add to the same counter as sequential ones, so either kind
                // can switch the stream to remote-only reads.
                ossFailCount.incrementAndGet();
                actualReaded = fsIn.read(position, buffer, offset, length);
                reader.cachePositionBlocklet(newBufferId);
            }
            JbootBufferFactory.returnBuffer(randomBuffer);
        }

        rdByteReaded += actualReaded;
        rdReadCount++;
        rdReadElapsedNanos += sw.stop().now();

        return actualReaded;
    }

    @Override
    public boolean isOpen() {
        return !this.closed;
    }

    /**
     * Calling it again does nothing. It closes the base stream, then the reader, and only then
     * marks the stream closed, after which checkStream rejects every call.
     */
    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        super.close();
        JindoCacheUtils.closeQuietly(reader);
        this.reader = null;
        this.closed = true;
    }

    /**
     * Every buffer is bufferSize long except the last, which holds the remainder: a 10 MB file
     * with 4 MB buffers makes buffer 2 hold 2 MB.
     */
    private int getBufferLength(long currentBufferId) {
        return (int) ((currentBufferId != this.context.totalBuffers - 1)
                ? this.context.bufferSize
                : (this.context.fileSize - currentBufferId * this.context.bufferSize));
    }

    /**
     * Maps a buffer to the 8 MB cache block holding its first byte: with 4 MB buffers, buffer 3
     * starts at 12 MB and falls in block 1.
     */
    private int getCacheBlockletId(long currentBufferId) {
        long currentPosition = currentBufferId * this.context.bufferSize;
        return (int) (currentPosition / CACHE_BLOCK_SIZE);
    }

    /**
     * The last cache block holds the remainder: a 10 MB file gives block 1 a size of 2 MB.
     */
    private int getCacheBlockletSize(long cacheBlockletId) {
        return (int) ((cacheBlockletId != this.context.totalBlocks - 1)
                ? CACHE_BLOCK_SIZE
                : (this.context.fileSize - cacheBlockletId * CACHE_BLOCK_SIZE));
    }

    /**
     * The stream-cache mode name skips all checks. Any other namespace must exist and report mode
     * 3, or an IOException is thrown. The finally block returns the info's backing buffer to the
     * factory even when the mode check throws.
     */
    private static void checkNamespaceInfo(String ns, JfsStreamCache streamCache) throws IOException {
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
     * Inner class that reads and writes the outer stream's state (context, readBuffer,
     * ossFailCount, fsIn, conf). It does the cache lookups, the remote fallback loads and the
     * queuing of cache fills.
     */
    public class JindoCacheReader implements JindoReader, Closeable {
        String cacheUri;
        JbootBlockletReader blockletReader;
        JbootBlockletWriter blockletWriter;

        /**
         * Checks the namespace first, and sets ossOnly unless it is the stream-cache mode name. It
         * then changes the caller's FileStatus path to the cache URI before registering a cache
         * reader and writer for that URI. Finally it picks the starting failure count from the
         * cache entry's state: 999 for Creating or when cache reads are disabled, 0 for Cached,
         * unchanged otherwise.
         */
        public JindoCacheReader(FileStatus fileStatus, JfsStreamCache streamCache) throws IOException {

            String cacheNS = conf.get("fs.proxy.cache.backend.jindo.ns",
                    JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_NS_DEFAULT);
            checkNamespaceInfo(cacheNS, streamCache);
            ossOnly = !JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME.equals(cacheNS);

            cacheUri = "jsc://" + cacheNS + "/" + context.pathKey;
            fileStatus.setPath(new Path(cacheUri));
            blockletReader = new JbootBlockletReader(streamCache.getUgi(), cacheUri);

            FileletStatus fileletStatus = streamCache.createStreamCacheReader(cacheUri,
                    JindoCacheUtils.toFsBuffer(fileStatus, getEtag(false)), blockletReader);

            blockletWriter = new JbootBlockletWriter(streamCache.getUgi(), cacheUri);
            streamCache.createStreamCacheWriter(cacheUri,
                    fileletStatus.getByteBuffer(), false,
                    blockletWriter);

            if (conf.getBoolean("jindo.fs.cache.enable.oss.read", true)) {
                if (FsState.Creating == fileletStatus.inodeAsInodeStatus().state()) {
                    ossFailCount.set(999);
                } else if (FsState.Cached == fileletStatus.inodeAsInodeStatus().state()) {
                    ossFailCount.set(0);
                }
            } else {
                ossFailCount.set(999);
            }

        }

        @Override
        public boolean readBlockletBuffer(long currentBufferId) {
            // The limit is set to the full buffer length before the cache read, since the read
            // length is taken from it. Any exception resets the buffer and returns false so
            // bufferMore falls back to the wrapped stream.
            final int reqBuffferSize = getBufferLength(currentBufferId);
            readBuffer.clear();
            readBuffer.limit(reqBuffferSize);

            new StopWatch().start();
            try {
                blockletReader.randomRead(currentBufferId * context.bufferSize,
                        readBuffer.limit(), readBuffer, ossOnly);
                LOG.info("Succeed to read local buffer id {} for {}, cache_size:{}, total:{}",
                        currentBufferId, src,
                        readBuffer.limit(), context.fileSize);
            } catch (Exception e) {
                LOG.info("Failed to readBlockletBuffer {} for {}, cache_size:{}, total:{}",
                        cacheUri, src,
                        readBuffer.limit(), context.fileSize);
                // fail or have wrong status;
                readBuffer.clear();
                readBuffer.limit(reqBuffferSize);
                return false;
            }

            return true;
        }

        @Override
        public boolean readBufferFromPosition(long position, ByteBuffer readBuffer) {
            final int actualReadedLen = readBuffer.limit();
            readBuffer.clear();

            try {
                blockletReader.randomRead(position,
                        actualReadedLen, readBuffer, ossOnly);
                LOG.debug("Succeed to read random local cache {} for {}, cache_size:{}, total:{}",
                        cacheUri, src,
                        readBuffer.limit(), context.fileSize);
            } catch (Exception e) {
                LOG.debug("Failed to readBufferFromPosition {} for {}, cache_size:{}, total:{}",
                        cacheUri, src,
                        readBuffer.limit(), context.fileSize);
                // fail or have wrong status;
                readBuffer.clear();
                readBuffer.limit(actualReadedLen);
                return false;
            }
            return true;
        }

        /**
         * Loads one buffer from the wrapped stream into readBuffer and then queues the fill of its
         * cache block.
         */
        @Override
        public void readBlockletAndCache(long currentBufferId) throws IOException {
            final int reqBuffferSize = getBufferLength(currentBufferId);
            if (hook != null) {
                hook.doBeforeRead(context, readBuffer.limit());
            }

            new StopWatch().start();
            readBuffer.clear();
            if (!usePread) {
                if (fsIn.getPos() != currentBufferId * context.bufferSize) {
                    fsIn.seek(currentBufferId * context.bufferSize);
                }
                int readed = 0;
                byte [] tempBuffer = new byte[512];
                while (reqBuffferSize > readed) {
                    int ret = fsIn.read(readed, tempBuffer, 0,
                            ((reqBuffferSize - readed) > 512 ? 512 : reqBuffferSize - readed));
                    if (ret == -1) {
                        return;
                    }
                    readed += ret;
                    readBuffer.put(tempBuffer, 0, ret);
                }
            } else {
                // Reads exactly the buffer length at the buffer's file offset in one positioned
                // call.
                byte[] tempBuffer = new byte[reqBuffferSize];
                fsIn.readFully(currentBufferId * context.bufferSize, tempBuffer);
                readBuffer.put(tempBuffer);
            }

            // Flipping makes the bytes just written readable from position 0; without it,
            // remaining would be zero and the read would look empty.
            readBuffer.flip();

            submitCacheTask(currentBufferId);
            LOG.debug("RemoteStream cached for {}, No.{} buffer with size {}, file size:{}",
                    src, currentBufferId, readBuffer.limit(), context.fileSize);

        }

        @Override
        public void cachePositionBlocklet(long currentBufferId) throws IOException {
            submitCacheTask(currentBufferId);
        }

        private void submitCacheTask(long currentBufferId) {
            // drop finished write tasks
            runningWriteTasks.removeIf(task -> task.isClosed());
            // New fills are refused while more than three tasks are still open, while this stream
            // has no counter slot, or when the block was already queued.
            if (runningWriteTasks.size() > 3) {
                LOG.debug("Failed to submit CacheTask on {}, blk {}, Stream already have {} task(s).", src,
                        currentBufferId, runningWriteTasks.size());
                return;
            }

            if (inputCounter == null) {
                return;
            }

            long cacheBlockletId = getCacheBlockletId(currentBufferId);
            int cacheBlockletSize = getCacheBlockletSize(cacheBlockletId);

            if (submitedWriteTasks.contains(cacheBlockletId)) {
                return;
            }

            // try to put write task queue
            WriteBlockletTask writeTask = null;
            try {
                writeTask = new WriteBlockletTask(
                    src, blockletWriter, cacheBlockletId, cacheBlockletSize, conf);
                // The id is recorded only after the submit succeeds, so a failed block can be
                // tried again on a later read; the half-built task is closed on failure.
                submitCacheFill(writeTask);
                submitedWriteTasks.add(cacheBlockletId);
            } catch (Exception e) {
                LOG.debug("Failed to submit CacheTask on {}, blk {}, {}", src,
                        currentBufferId, e.getMessage());
                if (writeTask != null) {
                    writeTask.close();
                }
            }
        }

        @Override
        public void close() {
            JindoCacheUtils.closeQuietly(hook);

            // Gives back the slot taken in init, so another stream may queue cache fills.
            if (inputCounter != null) {
                inputCounter.decrementAndGet();
            }

            if (blockletWriter != null) {
                CloseStreamTask closeTask = new CloseStreamTask(blockletWriter, src, closeCacheTimeoutInMS);
                // When ossOnly is set, the writer is closed by a background task when one can be
                // submitted, else inline. Otherwise it is closed inline once this stream's cache
                // fills are done, waiting up to the close timeout.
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
            JindoCacheUtils.closeQuietly(this.blockletReader);
            blockletReader = null;

            // Returns the outer stream's readBuffer to the factory.
            if (readBuffer != null) {
                JbootBufferFactory.returnBuffer(readBuffer);
            }

            if (prefLog) {
                // Elapsed times are converted from nanoseconds to milliseconds by dividing by
                // 1000000.
                FsStats.logStats("download", src, null, context.fileSize,
                        "sq/byteReaded/time " + sqReadCount + "/" + sqByteReaded + "/" + sqReadElapsedNanos/1000000 +
                          ",rd/byteReaded/time " + rdReadCount + "/" + rdByteReaded + "/" + rdReadElapsedNanos/1000000,
                        sqReadElapsedNanos + rdReadElapsedNanos, "2.7.4");
            }
        }
    }
}
