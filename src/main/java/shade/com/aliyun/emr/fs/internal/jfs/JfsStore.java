/*
 * Adapts Hadoop file system calls to the filelet system held in the Context. Nearly every method
 * qualifies the incoming Path against the context URI and working directory, turns it into a
 * backend path string with Utils.pathToJindoPath, and calls the matching fileletSystem method with
 * a timeout. It then converts the buffer-backed result into Hadoop types and hands that buffer
 * back to JbootBufferFactory, usually in a finally block. create and open wire a blocklet writer
 * or reader into a context object that the stream classes take over. Static read counters are
 * summarised by the three static getters, which open and close log.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import valbenia.protocol.type.BlockInfo;
import valbenia.protocol.type.BlockInfoList;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletStatusList;
import valbenia.protocol.type.FileletSummary;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.StringList;
import valbenia.protocol.type.Xattribute;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsFileletSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.Utils;
import shade.com.aliyun.emr.fs.internal.AbstractFileSystemStore;
import shade.com.aliyun.emr.fs.jfs.Constants;

public class JfsStore extends AbstractFileSystemStore {
    static final Logger LOG = LoggerFactory.getLogger(JfsStore.class);

    // read statistics
    public static AtomicLong totalOssReadTime = new AtomicLong(0);
    public static AtomicLong ossReadCount = new AtomicLong(0);
    public static AtomicLong totalCacheReadTime = new AtomicLong(0);
    public static AtomicLong cacheReadCount = new AtomicLong(0);

    /**
     * When false, getFileBlockLocations returns null straight away without asking the backend.
     */
    private boolean enableBlockLocation;
    /**
     * Set in the constructor: clamped to the range 64 KiB to 8 MiB and rounded down to a power of
     * two. Each create copies it into the write context.
     */
    private int jbootWriterBufferSize;
    /**
     * Fixed at 1 MiB, whatever the configuration says. open divides the file size by it to get the
     * buffer count.
     */
    private int jbootReaderBufferSize;
    private boolean enableDirectUpload;
    /**
     * When true, every open reads OSS only, and readOssPercent is not consulted.
     */
    private boolean readOssOnly;
    private int timeoutInSecond;
    private int summaryTimeoutInSecond;
    /**
     * Passed to the backend as the block size for location queries. It also caps the length of
     * each BlockLocation that getBlockLocation builds.
     */
    private long logicBlockSize;
    /**
     * Passed only to the located listing, as its re-cache flag.
     */
    private boolean reCacheLocation;
    /**
     * Forced to false in the constructor and passed unchanged to fileletSystem.create for every
     * file.
     */
    private boolean asyncUpload;
    private boolean dataVerify;
    /**
     * Clamped to 0..100. It is the chance, in percent, that an open goes OSS only when readOssOnly
     * is off.
     */
    private int readOssPercent;
    /**
     * One generator per store. It is used only for the per-open OSS dice roll.
     */
    private Random rand;
    private Context context;

    /**
     * Integer mean of the accumulated OSS read time per counted read, with the remainder dropped.
     * For example, a total of 1000 over 3 reads gives 333. It returns -1 when no reads are
     * counted, so the division never sees zero.
     */
    public static long getOssAverage() {
        long total = totalOssReadTime.get();
        long count = ossReadCount.get();
        if (count <= 0) {
            return -1;
        } else {
            return total / count;
        }
    }

    /**
     * Same integer mean as getOssAverage, but over the cache counters. It returns -1 when
     * cacheReadCount is zero or below.
     */
    public static long getCacheAverage() {
        long total = totalCacheReadTime.get();
        long count = cacheReadCount.get();
        if (count <= 0) {
            return -1;
        } else {
            return total / count;
        }
    }

    /**
     * Share of all counted reads that went to OSS, as a whole percent rounded down. For example, 3
     * OSS reads and 7 cache reads give 300 / 10 = 30. It returns -1 when neither counter has any
     * reads.
     */
    public static long getOssPercent() {
        long ossCount = ossReadCount.get();
        long cacheCount = cacheReadCount.get();

        long totalCount = ossCount + cacheCount;
        if (totalCount <= 0) {
            return -1;
        } else {
            return (ossCount * 100) / totalCount;
        }
    }

    /**
     * Extends the parent context with the backend handle. The uri, workingDir, statistics and
     * logName used throughout come from the parent class.
     */
    public static class Context extends AbstractFileSystemStore.Context {
        public JfsFileletSystem fileletSystem;
        public String bucket;
    }

    /**
     * Reads every tunable from conf once and clamps the out-of-range values. It also sets the
     * buffer pool switch on JbootBufferFactory, which applies to the factory as a whole, not just
     * this store.
     */
    public JfsStore(FileSystem fileSystem, Configuration conf,
                    Context context) throws IOException {
        super(fileSystem, conf, context);

        this.context = context;
        this.enableBlockLocation = conf.getBoolean(Constants.JINDO_BLOCK_LOCATION_ENABLE, Constants.JINDO_BLOCK_LOCATION_ENABLE_DEFAULT);

        this.jbootWriterBufferSize = conf.getInt(Constants.JINDO_JBOOT_WRITER_BUFFER_SIZE, Constants.JINDO_JBOOT_WRITER_BUFFER_SIZE_DEFAULT);
        // Out-of-range values are clamped to the nearest bound rather than rejected.
        if (jbootWriterBufferSize > 8 * 1024 * 1024) {
            jbootWriterBufferSize = 8 * 1024 * 1024;
        } else if (jbootWriterBufferSize < 64 * 1024) {
            jbootWriterBufferSize = 64 * 1024;
        } else {
            // round down to a power of two
            if ((8 * 1024 * 1024) % jbootWriterBufferSize != 0) {
                int n = (int)(Math.log(jbootWriterBufferSize) / Math.log(2));
                jbootWriterBufferSize = 1 << n;
            }
        }
        this.jbootReaderBufferSize = 1024 * 1024;

        this.readOssOnly = conf.getBoolean(Constants.JINDO_JBOOT_READER_OSS_ONLY, Constants.JINDO_JBOOT_READER_OSS_ONLY_DEFAULT);
        this.enableDirectUpload = conf.getBoolean(Constants.JINDO_DIRECT_UPLOAD_ENABLE, Constants.JINDO_DIRECT_UPLOAD_ENABLE_DEFAULT);
        this.timeoutInSecond = conf.getInt(Constants.JINDO_FILESYSTEM_TIMEOUT, Constants.JINDO_FILESYSTEM_TIMEOUT_DEFAULT);
        this.summaryTimeoutInSecond = conf.getInt(Constants.JINDO_FILESYSTEM_SUMMARY_TIMEOUT, Constants.JINDO_FILESYSTEM_SUMMARY_TIMEOUT_DEFAULT);
        this.logicBlockSize = conf.getLong(Constants.FS_JFS_LOGIC_BLOCKSIZE, Constants.FS_JFS_BLOCKSIZE_DEFAULT);

        this.asyncUpload = false;

        this.dataVerify = conf.getBoolean(Constants.JINDO_DATA_VERIFY_ENABLE, Constants.JINDO_DATA_VERIFY_ENABLE_DEFAULT);

        this.reCacheLocation = conf.getBoolean(Constants.JINDO_LIST_LOCATED_RECACHE_ENABLE, Constants.JINDO_LIST_LOCATED_RECACHE_ENABLE_DEFAULT);

        this.readOssPercent = conf.getInt(Constants.JINDO_READ_OSS_PERCENT, Constants.JINDO_READ_OSS_PERCENT_DEFAULT);
        // Clamped so that the dice test in open behaves at the ends. 150 becomes 100, meaning
        // nextInt(100) is always below it and every open is OSS only. -5 becomes 0, meaning no
        // open is.
        if (readOssPercent < 0) {
            readOssPercent = 0;
        } else if (readOssPercent > 100) {
            readOssPercent = 100;
        }
        rand = new Random();

        boolean usePool = conf.getBoolean(Constants.JINDO_BUFFER_POOL, Constants.JINDO_BUFFER_POOL_DEFAULT);
        // Static call, so the last store constructed decides pooling for every user of the
        // factory.
        JbootBufferFactory.setUsePool(usePool);

        LOG.info("Write buffer size {}, logic block size {}", this.jbootWriterBufferSize, this.logicBlockSize);
    }

    @Override
    public void close() throws IOException {

        // The counters are static, so these figures cover reads from every store in the process,
        // not only this one.
        LOG.info("Read total statistics: oss read average {} us, cache read average {} us, read oss percent {}%",
                getOssAverage(), getCacheAverage(), getOssPercent());

        super.close();
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
                                     int bufferSize,
                                     short replication, long blockSize, Progressable progress,
                                     String storageOption) throws IOException {
        // Encodes the new file's metadata into a buffer that travels with the create request. The
        // block size and replication given here are recorded in that metadata.
        JfsFileStatus status = JfsFileStatus.createStatus(f, permission, overwrite, bufferSize,
                replication, blockSize, conf);
        ByteBuffer statusBuffer = JfsFileStatus.toBuffer(status);

        Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
        String path = Utils.pathToJindoPath(qualifiedPath);

        // The writer must exist before create, because the backend registers it with the new file.
        // The output stream then writes through that same writer, identified by the returned inode
        // id.
        JbootBlockletWriter jbootWriter = new JbootBlockletWriter(context.fileletSystem.getUgi(), path);
        String iNodeId = context.fileletSystem.create(path, overwrite, statusBuffer,
                asyncUpload, jbootWriter, timeoutInSecond);
        JfsOutputStream.WriteContext writeContext = new JfsOutputStream.WriteContext();
        writeContext.iNodeId = iNodeId;
        // The stream keeps the qualified Hadoop Path, while the backend only ever sees the string
        // form computed above.
        writeContext.path = qualifiedPath;
        writeContext.bufferSize = jbootWriterBufferSize;
        writeContext.timeoutInSecond = timeoutInSecond;
        writeContext.enableDirectUpload = enableDirectUpload;
        writeContext.fileletSystem = context.fileletSystem;
        writeContext.jbootWriter = jbootWriter;

        // Hadoop statistics are attached through the wrapper, so bytes written count against this
        // file system.
        JfsOutputStream outputStream = new JindoBlockletWriterOutputStream(writeContext);
        return new FSDataOutputStream(outputStream, context.statistics);
    }

    @Override
    public boolean delete(Path f, boolean recursive, boolean ignoreHidden) throws IOException {
        Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
        String path = Utils.pathToJindoPath(qualifiedPath);
        boolean result = false;
        try {
            LOG.debug("Delete Filelet start. path: {}, isRecursive {}. Log name: {}", path,
                    recursive, context.logName);
            // Any backend exception propagates. result stays false, which the end log then shows.
            result = context.fileletSystem.delete(path, recursive, ignoreHidden, timeoutInSecond);
        } finally {
            LOG.debug("Delete Filelet end. path: {}, isRecursive: {}, result:{}.", path,
                    recursive, result);
        }
        return result;
    }

    @Override
    public JfsFileStatus getFileStatus(Path f) throws IOException {
        FileletStatus status = null;
        try {
            Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
            String path = Utils.pathToJindoPath(qualifiedPath);

            LOG.debug("Get FileletStatus start. path: {}. Log name: {}", path, context.logName);
            status = context.fileletSystem.getFileStatus(path, timeoutInSecond);
            LOG.debug("Get FileletStatus end. path: {}, fid: {}.", path,
                    status != null ? status.inodeAsInodeStatus().fileId() : null);

            if (!status.inodeAsInodeStatus().fileId().isEmpty()) {
                // The JfsFileStatus constructor runs before the finally block hands the status
                // buffer back to the pool.
                return new JfsFileStatus(status.inodeAsInodeStatus(), fs, conf);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (status != null && status.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(status.getByteBuffer());
            }
        }
        throw new FileNotFoundException(f.getName());
    }

    @Override
    public ContentSummary getContentSummaryCore(Path qualifiedPath) throws IOException {
        String path = Utils.pathToJindoPath(qualifiedPath);
        FileletSummary fileletSummary = null;
        try {
            fileletSummary = context.fileletSystem.getContentSummary(path, summaryTimeoutInSecond);
            if (fileletSummary != null) {
                return new ContentSummary(fileletSummary.fileLength(), fileletSummary.fileCount(),
                        fileletSummary.directoryCount(), -1, fileletSummary.fileLength(), -1);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (fileletSummary != null && fileletSummary.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(fileletSummary.getByteBuffer());
            }
        }
        return new ContentSummary();
    }

    @Override
    public FileStatus[] listStatus(Path f, boolean recursive, boolean isCmd) throws IOException {
        Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
        String path = Utils.pathToJindoPath(qualifiedPath);

        LOG.debug("List Filelet start: {}, isRecursive: {}. Log name: {}", path, recursive,
                context.logName);
        // This is the flag combination for a plain listing; listLocatedStatus calls the same
        // method with different flags to get block locations.
        FileletStatusList list = context.fileletSystem.list(path, recursive, false, isCmd, false, timeoutInSecond);
        LOG.debug("List Filelet end: {}, isRecursive: {}, list size: {}", path, recursive,
                list.filesLength());

        FileStatus[] fileStatuses = new FileStatus[list.filesLength()];
        for (int i = 0; i < list.filesLength(); i++) {
            fileStatuses[i] = new JfsFileStatus(list.files(i).inodeAsInodeStatus(), fs, conf);
        }
        JbootBufferFactory.returnBuffer(list.getByteBuffer());
        return fileStatuses;
    }

    @Override
    public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f,
                                                               final PathFilter filter)
            throws IOException {
        Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
        String path = Utils.pathToJindoPath(qualifiedPath);

        LOG.debug("List located Filelet start: {}, isRecursive: false. Log name: {}", path,
                context.logName);
        FileletStatusList list = context.fileletSystem.list(path, false, true, false, reCacheLocation, timeoutInSecond);
        LOG.debug("List located Filelet end: {}, isRecursive: false, list size: {}", path,
                list.filesLength());

        final ArrayList<LocatedFileStatus> results = new ArrayList<>();

        for (int i = 0; i < list.filesLength(); i++) {
            BlockInfoList blkList = null;
            try {
                // A location buffer that cannot be parsed is silently left as null.
                // getBlockLocation then substitutes a single placeholder location covering the
                // whole file.
                blkList = BlockInfoList.getRootAsBlockInfoList(list.files(i).locationsAsByteBuffer());
            } catch (Throwable e) {
            }
            LocatedFileStatus status =
                    new LocatedFileStatus(
                            new JfsFileStatus(list.files(i).inodeAsInodeStatus(), fs, conf),
                            getBlockLocation(blkList, list.files(i).inodeAsInodeStatus().fileSize()));
            // The filter runs after the status and locations are built, so rejected entries still
            // cost a conversion.
            if (filter.accept(status.getPath())) {
                results.add(status);
            }
        }

        // Safe to release here because every entry has already been copied into LocatedFileStatus
        // objects.
        JbootBufferFactory.returnBuffer(list.getByteBuffer());

        return new RemoteIterator<LocatedFileStatus>() {
            private final LocatedFileStatus[] stats =
                    results.toArray(new LocatedFileStatus[results.size()]);
            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < stats.length;
            }

            @Override
            public LocatedFileStatus next() throws IOException {
                if (!hasNext()) {
                    // Reading past the end throws, as the RemoteIterator contract expects, rather
                    // than returning null.
                    throw new NoSuchElementException("No more entry in " + f);
                }
                return stats[i++];
            }
        };
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        LOG.debug("Making dir '" + f + "' in JFS");
        Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        // The status is built from the backend path string, not from the qualified Hadoop Path.
        JfsFileStatus status = JfsFileStatus.createStatusForDir(new Path(key), permission, conf);
        ByteBuffer statusBuffer = JfsFileStatus.toBuffer(status);
        try {
            LOG.debug("Create Filelet start: {}, Buffer: {}/{}. Log name: {}", key,
                    statusBuffer.position(), statusBuffer.limit(), context.logName);
            String inodeId = context.fileletSystem.create(key, true, statusBuffer, false,
                    null, timeoutInSecond);
            LOG.debug("Create Filelet end: {}, Buffer: {}/{}, fid: {}.", key,
                    statusBuffer.position(), statusBuffer.limit(), inodeId);
            context.statistics.incrementWriteOps(1);
        } catch (FileAlreadyExistsException e) {
            // The backend reports an existing file with the java.nio exception. Here it becomes
            // Hadoop's exception of the same name, which is what FileSystem callers expect.
            throw new org.apache.hadoop.fs.FileAlreadyExistsException(
                    "Cannot make dir for path " + f.toString() + " since it is a file");
        }

        return true;
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        FileletStatus fileletStatus = null;
        try {
            Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
            String path = Utils.pathToJindoPath(qualifiedPath);

            JbootBlockletReader jbootBlockletReader = new JbootBlockletReader(context.fileletSystem.getUgi(), path);
            boolean ossOnly = false;
            if (readOssOnly) {
                ossOnly = readOssOnly;
            } else {
                // The dice is uniform over 0..99, so readOssPercent 30 sends opens rolling 0–29
                // (about 30%) to OSS only.
                int dice = rand.nextInt(100);
                if (dice < readOssPercent) {
                    ossOnly = true;
                } else {
                    ossOnly = false;
                }
            }

            // The reader created above is registered with the backend here and later handed to the
            // stream.
            fileletStatus = context.fileletSystem.open(path, jbootBlockletReader, ossOnly, dataVerify, timeoutInSecond);
            JfsFileStatus status = new JfsFileStatus(fileletStatus.inodeAsInodeStatus(), fs, conf);

            JfsInputStream.JfsReadContext readContext = new JfsInputStream.JfsReadContext();
            readContext.path = qualifiedPath;
            readContext.bufferSize = jbootReaderBufferSize;
            readContext.fileSize = status.getLen();
            readContext.iNodeId = status.getINodeId();
            int bufferNum = (int) (readContext.fileSize / readContext.bufferSize);
            // Ceiling division. A 2.5 MiB file (2621440 bytes) gives 2 full buffers plus a
            // remainder, so 3. An empty file gives 0.
            readContext.totalBuffers = (readContext.fileSize % readContext.bufferSize) == 0 ? bufferNum : (bufferNum + 1);
            readContext.timeoutInSecond = timeoutInSecond;
            readContext.fileletSystem = context.fileletSystem;
            readContext.stats = context.statistics;
            readContext.blockletReader = jbootBlockletReader;
            readContext.readOssOnly = ossOnly;

            // Logged at info on every open, so the running averages appear once per opened file.
            LOG.info("Average read statistics: oss read average {} us, cache read average {} us, " +
                            "current read oss only {}, read oss percent {}%", getOssAverage(),
                    getCacheAverage(), ossOnly, getOssPercent());

            FSInputStream fsInputStream = new JindoBlockletReaderInputStream(readContext);

            return new FSDataInputStream(fsInputStream);

        } finally {
            // The status buffer goes back to the pool after the size and inode id have been read
            // from it, whether open succeeded or threw.
            if (fileletStatus != null && fileletStatus.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(fileletStatus.getByteBuffer());
            }
        }
    }


    @Override
    public boolean rename(Path src, Path dst, boolean appendName, boolean ignoreHidden) throws IOException {
        String srcKey = Utils.pathToKey(src);

        // An empty key means the source is the root.
        if (srcKey.length() == 0) {
            // Cannot rename root of file system
            return false;
        }

        // Walks up from dst's parent comparing each ancestor with src, using the unqualified
        // paths. For example, src /a and dst /a/b/c pass through /a/b and then match /a, so the
        // rename is refused.
        Path parent = dst.getParent();
        while (parent != null && !src.equals(parent)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            // Cannot move a directory into its own subdirectory
            return false;
        }

        Path qualifiedSrcPath = src.makeQualified(context.uri, context.workingDir);
        Path qualifiedDstPath = dst.makeQualified(context.uri, context.workingDir);

        String srcPath = Utils.pathToJindoPath(qualifiedSrcPath);
        String dstPath = Utils.pathToJindoPath(qualifiedDstPath);

        try {
            FileStatus srcFileStatus = getFileStatus(qualifiedSrcPath);
            boolean srcIsFile = srcFileStatus.isFile();
            // Renaming a path onto itself reports true for a file and false for a directory. A
            // missing source falls through so the backend decides.
            if (qualifiedSrcPath.equals(qualifiedDstPath)) {
                return srcIsFile;
            }
        } catch (FileNotFoundException e) {
            // src may be a wildcard
            LOG.debug("src is not found, maybe an *");
        }

        String dstKey;
        try {
            boolean dstIsFile = getFileStatus(qualifiedDstPath).isFile();
            if (dstIsFile) {
                // Attempting to overwrite a file using rename()
                return false;
            } else {
                // The destination is an existing dir
                dstKey = new Path(qualifiedDstPath, qualifiedSrcPath.getName()).toString();
                Path dstName = new Path(qualifiedDstPath, qualifiedSrcPath.getName());
                qualifiedDstPath = Utils.qualifyPath(dstName, context.uri, context.workingDir);
            }
        } catch (FileNotFoundException e) {
            // The destination doesn't exist (will be used as the new name of the
            // source), check whether the parent directory exists

            dstKey = qualifiedDstPath.toString();

            try {
                boolean isFile = getFileStatus(qualifiedDstPath.getParent()).isFile();
                if (isFile) {
                    throw new IOException("Dst parent exists and is a file");
                }
            } catch (FileNotFoundException ex) {
                // The parent doesn't exist for the destination, the rename can not be done
                return false;
            }
        }

        // Compare keys with trailing slashes added
        String uniSrcKey = Utils.maybeAddTrailingSlash(srcPath);
        String uniDstKey = Utils.maybeAddTrailingSlash(dstKey);
        // If the two keys match, nothing moves, and true is returned without a backend call.
        if (uniSrcKey.equals(uniDstKey)) {
            return true;
        }

        boolean result = false;
        try {
            LOG.debug("Rename Filelet start. oldPath: {}, newPath {}. Log name: {}", srcPath,
                    dstPath, context.logName);
            // Only the already-exists and not-found backend errors become false. Any other
            // IOException reaches the caller.
            result = context.fileletSystem.rename(srcPath, dstPath, appendName, ignoreHidden, timeoutInSecond);
        } catch (FileAlreadyExistsException e) {
            LOG.debug("File alreadey exist for rename {} to {}", srcPath, dstPath);
            return false;
        } catch (FileNotFoundException e) {
            LOG.debug("File not found for rename {} to {}", srcPath, dstPath);
            return false;
        } finally {
            LOG.debug("Rename Filelet end. oldPath: {}, newPath: {}, result: {}.", srcPath,
                    dstPath, result);
        }
        return result;
    }

    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len)
            throws IOException {
        if (!enableBlockLocation) {
            return null;
        }
        if (file == null) {
            LOG.debug("getFileBlockLocations({}, {}, {}) returned null", null, start, len);
            return null;
        }

        Path qualifiedPath = file.getPath().makeQualified(context.uri, context.workingDir);
        String path = Utils.pathToJindoPath(qualifiedPath);

        LOG.debug("GetFileBlockLocations file start : {}, {}, {}, {}", path, start, len, logicBlockSize);
        BlockInfoList list = null;
        try {
            list = context.fileletSystem.getFileBlockLocations(path, start, len, logicBlockSize, timeoutInSecond);
            BlockLocation[] blockLocations = getBlockLocation(list, file.getLen());
            LOG.debug("GetFileBlockLocations file end : {}, {}, {}, {} returned {}",
                    path, start, len, logicBlockSize, Arrays.deepToString(blockLocations));

            return blockLocations;
        } finally {
            if (list != null) {
                // Released in finally, so the buffer returns to the pool even when conversion
                // throws.
                JbootBufferFactory.returnBuffer(list.getByteBuffer());
            }
        }
    }

    /**
     * Converts backend block records into Hadoop BlockLocations. A null or empty list becomes one
     * location at localhost:6101 spanning offset 0 to fileSize, so callers always get at least one
     * entry.
     */
    private BlockLocation[] getBlockLocation(BlockInfoList list, long fileSize) {
        if (list == null || list.blocksLength() <= 0) {
            String[] name = {"localhost:6101"};
            String[] host = {"localhost"};
            return new BlockLocation[]{new BlockLocation(name, host, 0, fileSize)};
        } else {
            BlockLocation[] blockLocations = new BlockLocation[list.blocksLength()];
            for (int i = 0; i < list.blocksLength(); i++) {
                BlockInfo info = list.blocks(i);
                List<String> hosts = new ArrayList<>();
                List<String> names = new ArrayList<>();
                StringList blockHosts = StringList.getRootAsStringList(info.locationsAsByteBuffer());
                for (int j = 0; j < blockHosts.stringsLength(); j++) {
                    String hostAndPort = blockHosts.strings(j);
                    // Each location entry is host[:port], and the port defaults to 6101 when
                    // absent. For example, "node1" gives name ip:6101, while "node1:7000" keeps
                    // port 7000.
                    String[] hostPort = hostAndPort.split(":");
                    String hostName = hostPort[0];
                    String port = hostPort.length > 1 ? hostPort[1] : "6101";
                    String host, ip;
                    try {
                        // Resolves the name through DNS. If resolution fails, the raw name is used
                        // for both host and ip, so one bad entry does not fail the whole call.
                        InetAddress addr = InetAddress.getByName(hostName);
                        addr.getHostAddress();
                        host = addr.getHostName();
                        ip = addr.getHostAddress();
                    } catch (Exception e) {
                        host = hostName;
                        ip = hostName;
                    }
                    String ipAndPort = ip + ":" + port;
                    hosts.add(host);
                    names.add(ipAndPort);
                }
                long blockOffset = info.start();
                long remainingSize = fileSize - blockOffset;
                // Each block spans from its start to the end of the file, capped at
                // logicBlockSize. With a 300 MB file, a 128 MB logic size and a block at 256 MB,
                // that gives min(44 MB, 128 MB) = 44 MB.
                long blockLength = Math.min(remainingSize, logicBlockSize);
                blockLocations[i] = new BlockLocation(names.toArray(new String[blockHosts.stringsLength()]),
                        hosts.toArray(new String[blockHosts.stringsLength()]),
                        blockOffset,
                        blockLength);
                LOG.debug("Location for block " + i + " : " + hosts.toString());
            }
            LOG.debug("Got location for " + list.blocksLength() + " blocks.");
            return blockLocations;
        }
    }

    @Override
    public byte[] getXAttr(Path path, String name) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        Xattribute attr = null;
        try {
            LOG.debug("Get Filelet attr {} of path {}", name, key);
            attr = context.fileletSystem.getXattr(key, name, timeoutInSecond);
            return attr.value().getBytes();
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Get Filelet attr {} of path {} value {}", name, key, attr != null ? attr.value() : null);
            if (attr != null && attr.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(attr.getByteBuffer());
            }
        }
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        FileletXattributeList attrs = null;
        Map<String, byte[]> result = new HashMap<>();
        try {
            LOG.debug("Get Filelet attrs of path {}", key);
            attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
            for (int i = 0; i < attrs.xattributesLength(); i++) {
                result.put(attrs.xattributes(i).name(), attrs.xattributes(i).value().getBytes());
            }
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Get Filelet attrs of path {} size {}", key, result.size());
            if (attrs != null && attrs.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
            }
        }
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path, List<String> names)
            throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        FileletXattributeList attrs = null;
        Map<String, byte[]> result = new HashMap<>();
        try {
            LOG.debug("Get Filelet attrs of path {} with names size {}", key, names.size());
            attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
            for (int i = 0; i < attrs.xattributesLength(); i++) {
                if (names.contains(attrs.xattributes(i).name())) {
                    result.put(attrs.xattributes(i).name(), attrs.xattributes(i).value().getBytes());
                }
            }
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Get Filelet attrs of path {} with names size {}", key, result.size());
            if (attrs != null && attrs.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
            }
        }
    }

    @Override
    public void setXAttr(Path path, String name, byte[] value) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("Set attr {} with {} of path {}", name, new String(value), key);
            result = context.fileletSystem.setXattr(key, name, new String(value), timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Set attr {} with {} of path {} result {}", name, new String(value), key, result);
        }
    }

    @Override
    public List<String> listXAttrs(Path path) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        List<String> result = new ArrayList<>();
        FileletXattributeList attrs = null;
        try {
            LOG.debug("List Filelet attrs of path {}", key);
            attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
            for (int i = 0; i < attrs.xattributesLength(); i++) {
                result.add(attrs.xattributes(i).name());
            }
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("List Filelet attrs of path {} size {}", key, result.size());
            if (attrs != null && attrs.getByteBuffer() != null) {
                JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
            }
        }
    }

    @Override
    public void removeXAttr(Path path, String name) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("Remove attr {} of path {}", name, key);
            result = context.fileletSystem.removeXattr(key, name, false, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Remove attr {} of path {} result {}", name, key, result);
        }
    }

    @Override
    public void checkPermission(Path path, FsAction mode) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("checkPermission for path {}", key);
            result = context.fileletSystem.checkPermission(key, false, (short) 0, (short) mode.ordinal(), timeoutInSecond);
        } finally {
            LOG.info("checkPermission for path {} result {}", key, result);
        }
    }

    public void removeXAttr(Path path, String name, boolean recursive) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("Remove attr {} of path {}", name, key);
            result = context.fileletSystem.removeXattr(key, name, recursive, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("Remove attr {} of path {} recursive {} result {}", name, key, recursive,  result);
        }
    }

    @Override
    public void setPermission(Path path, FsPermission permission) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("setPermission for path {}", key);
            result = context.fileletSystem.setPermission(key, permission.toShort(), (short) 0, false, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.info("setPermission for path {} result {}", key, result);
        }
    }

    @Override
    public void processPermissionDelta(Path path, short permission, short permissionDelta, boolean recursive) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("processPermissionDelta for path {}", key);
            result = context.fileletSystem.setPermission(key, permission, permissionDelta, recursive, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.info("processPermissionDelta for path {} result {}", key, result);
        }
    }

    @Override
    public void setOwner(Path path, String username, String groupName) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("setOwner for path {}, {}:{}", key, username, groupName);
            result = context.fileletSystem.setOwner(key, username, groupName, false, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("setOwner for path {}, {}:{}, result {}", key, username, groupName, result);
        }
    }

    @Override
    public void setOwner(Path path, String username, String groupName, boolean recursive) throws IOException {
        Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
        String key = Utils.pathToJindoPath(qualifiedPath);

        boolean result = false;
        try {
            LOG.debug("setOwner for path {}, {}:{}", key, username, groupName);
            result = context.fileletSystem.setOwner(key, username, groupName, recursive, timeoutInSecond);
        } catch (IOException e) {
            throw e;
        } finally {
            LOG.debug("setOwner for path {}, {}:{}, result {}", key, username, groupName, result);
        }
    }

    @Override
    public Boolean isMagicCommitEnabled() {
        return false;
    }
}
