/*
 * Extends the standard HDFS client file system so that reads, and writes when enabled, go through
 * cache-aware Jindo streams. initialize reads the cache switches and limits, can turn on the DFS
 * client's hedged reads, and selects pooled buffers, all before the superclass is initialized. It
 * then creates the stream cache shared by this instance's input streams. open and the three create
 * overloads each get the ordinary stream from the superclass and try to wrap the underlying DFS
 * stream. Whenever a check or the wrapper's init fails, the caller gets the ordinary stream back.
 */
package shade.com.aliyun.emr.fs.hdfs;

import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.DfsClient.HEDGED_READ_THRESHOLD_MILLIS_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsStreamCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoHdfsFileSystem extends DistributedFileSystem {

    public static final Logger LOG = LoggerFactory.getLogger(JindoHdfsFileSystem.class);
    private JfsStreamCache streamCache;
    private boolean enableOutputStream = false;
    /**
     * Read from conf once in initialize. open compares inputCounter against this value and passes
     * both limits to JindoHdfsInputStream.init.
     */
    private int inputStreamMaxCount = CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT;
    private int writeCacheMaxCount = CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT;

    /**
     * Static and shared by every instance in the JVM; open reads it and passes it on to
     * JindoHdfsInputStream.init.
     */
    private static AtomicInteger inputCounter = new AtomicInteger(0);

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        this.enableOutputStream = conf.getBoolean("fs.hdfs.cache.output", false);
        this.inputStreamMaxCount = conf.getInt("fs.hdfs.cache.input.count", CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT);
        this.writeCacheMaxCount = conf.getInt("fs.hdfs.cache.input.write-cache.count", CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT);
        final boolean enableHedgedRead = conf.getBoolean("fs.hdfs.cache.hedged.read.enable", false);
        // The hedged-read keys are written into conf before super.initialize so the DFS client
        // built there sees them. This changes the caller's Configuration object. The thread pool
        // size defaults to inputStreamMaxCount: a limit of 16 gives 16 hedged-read threads unless
        // fs.hdfs.cache.hedged.read.threadpool.size is set.
        if (enableHedgedRead) {
            conf.setLong("dfs.client.hedged.read.threshold.millis", conf.getLong("fs.hdfs.cache.hedged.read.threshold.millis", HEDGED_READ_THRESHOLD_MILLIS_DEFAULT));
            conf.setInt("dfs.client.hedged.read.threadpool.size",
                    conf.getInt("fs.hdfs.cache.hedged.read.threadpool.size", inputStreamMaxCount));
        }

        final boolean usePool = conf.getBoolean("fs.jfs.buffer.pool", false);
        // setUsePool is a static call, not tied to this instance, and it runs on every initialize.
        JbootBufferFactory.setUsePool(usePool);
        super.initialize(uri, conf);
        // Created after super.initialize and shared by every input stream opened through this
        // instance.
        this.streamCache = new JfsStreamCache();
    }

    @Override
    public FSDataInputStream open(Path f, final int bufferSize) throws IOException {
        FSDataInputStream originInputStream = super.open(f, bufferSize);
        // getFileStatus runs only after super.open succeeds, so a missing file fails in super.open
        // first. The status is passed to init.
        FileStatus status = getFileStatus(f);
        // Read from getConf() on each open, so changing fs.hdfs.cache.input affects later opens
        // without reinitializing.
        boolean enableInputStream = getConf().getBoolean("fs.hdfs.cache.input", true);
        // The limit check is a plain read of the counter: when inputCounter already holds 8 and
        // the limit is 8, wrapping is skipped and the plain stream is returned.
        if (enableInputStream && inputCounter.get() < inputStreamMaxCount && originInputStream.getWrappedStream() instanceof DFSInputStream) {
            DFSInputStream dfsInputStream = (DFSInputStream) originInputStream.getWrappedStream();
            JindoHdfsInputStream input = new JindoHdfsInputStream();
            input.setNamenode(getUri());
            // Qualified against the working directory, so a relative f resolves as this file
            // system resolves it and src is a full URI.
            input.setSrc(f.makeQualified(getUri(), getWorkingDirectory()).toString());
            input.setConf(getConf());
            if (input.init(dfsInputStream, status, inputStreamMaxCount, writeCacheMaxCount, inputCounter, streamCache)) {
                LOG.debug("Open file {} with JindoInputStream, current have {}/{} stream.", f, inputCounter.get(), inputStreamMaxCount);
                return new JindoHdfsDataInputStream(input);
            }
        }
        LOG.debug("Open file {} with FSDataInputStream, JindoInput has {}/{} stream", f, inputCounter.get(), inputStreamMaxCount);
        return originInputStream;
    }

    @Override
    public FSDataOutputStream create(Path f,
                                     FsPermission permission,
                                     boolean overwrite,
                                     int bufferSize,
                                     short replication,
                                     long blockSize,
                                     Progressable progress) throws IOException {
        // All three create overloads repeat the same wrap-or-fallback sequence. Any change to how
        // output streams are wrapped has to be made in each of them.
        FSDataOutputStream originOutputStream = super.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
        if (enableOutputStream && originOutputStream.getWrappedStream() instanceof DFSOutputStream) {
            DFSOutputStream dfsOutputStream = (DFSOutputStream) originOutputStream.getWrappedStream();
            JindoHdfsOutputStream output = new JindoHdfsOutputStream();
            output.setNamenode(getUri());
            // Output src is the unqualified f, while open qualifies its path. A cache pattern that
            // expects a scheme will therefore not match a create path given without one.
            output.setSrc(f.toString());
            output.setConf(getConf());
            if (output.init(dfsOutputStream)) {
                LOG.debug("Create file {} with JindoOutputStream", f);
                // statistics is the inherited FileSystem counter, so bytes written through the
                // wrapper are still counted for this file system.
                return new JindoHdfsDataOutputStream(output, statistics);
            }
        }
        LOG.debug("Create file {} with FSDataOutputStream", f);
        return originOutputStream;
    }

    @Override
    public FSDataOutputStream create(final Path f, final FsPermission permission,
                                     final EnumSet<CreateFlag> cflags, final int bufferSize, final short replication,
                                     final long blockSize, final Progressable progress, final Options.ChecksumOpt checksumOpt)
            throws IOException {

        FSDataOutputStream originOutputStream = super.create(f, permission, cflags, bufferSize, replication, blockSize, progress, checksumOpt);
        if (enableOutputStream && originOutputStream.getWrappedStream() instanceof DFSOutputStream) {
            DFSOutputStream dfsOutputStream = (DFSOutputStream) originOutputStream.getWrappedStream();
            JindoHdfsOutputStream output = new JindoHdfsOutputStream();
            output.setNamenode(getUri());
            output.setSrc(f.toString());
            output.setConf(getConf());
            if (output.init(dfsOutputStream)) {
                LOG.debug("Create file {} with JindoOutputStream", f);
                return new JindoHdfsDataOutputStream(output, statistics);
            }
        }
        LOG.debug("Create file {} with FSDataOutputStream", f);
        return originOutputStream;
    }

    @Override
    public HdfsDataOutputStream create(final Path f, final FsPermission permission,
                                       final boolean overwrite, final int bufferSize, final short replication,
                                       final long blockSize, final Progressable progress,
                                       final InetSocketAddress[] favoredNodes) throws IOException {
        // This overload must return an HdfsDataOutputStream. JindoHdfsDataOutputStream extends
        // that type, so the same wrapper fits here.
        HdfsDataOutputStream originOutputStream = super.create(f, permission, overwrite, bufferSize, replication, blockSize, progress, favoredNodes);
        if (enableOutputStream && originOutputStream.getWrappedStream() instanceof DFSOutputStream) {
            DFSOutputStream dfsOutputStream = (DFSOutputStream) originOutputStream.getWrappedStream();
            JindoHdfsOutputStream output = new JindoHdfsOutputStream();
            output.setNamenode(getUri());
            output.setSrc(f.toString());
            output.setConf(getConf());
            if (output.init(dfsOutputStream)) {
                LOG.debug("Create file {} with JindoOutputStream", f);
                return new JindoHdfsDataOutputStream(output, statistics);
            }
        }
        LOG.debug("Create file {} with FSDataOutputStream", f);
        return originOutputStream;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

}
