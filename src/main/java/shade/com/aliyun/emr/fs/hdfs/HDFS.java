/*
 * Lets HDFS opens and creates return cache-aware Jindo streams in place of the ordinary ones. open
 * and createInternal first get the normal stream from the superclass. If caching is enabled and
 * the wrapped stream is a DFS stream, they build a Jindo stream with the namenode URI, path and
 * configuration, then call its init. A false from init or any failed check returns the original
 * stream unchanged. The output switch is read once in the constructor, while the input switch and
 * limits are reread on every open. One JfsStreamCache per instance is passed to all of its input
 * streams.
 */
package shade.com.aliyun.emr.fs.hdfs;

import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT;

import com.alibaba.jfs.JfsStreamCache;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.JindoHdfs;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.task.SimpleTaskEngine;

public class HDFS extends JindoHdfs {
    public static final Logger LOG = LoggerFactory.getLogger(JindoHdfs.class);
    private Configuration conf;
    /**
     * Fixed at construction from fs.hdfs.cache.output, so later changes to conf do not turn on
     * output wrapping for this instance.
     */
    private boolean enableOutputStream = false;
    private JfsStreamCache streamCache;
    private SimpleTaskEngine readTaskEngine;
    private SimpleTaskEngine writeTaskEngine;

    public HDFS(final URI theUri, final Configuration conf) throws IOException, URISyntaxException {
        super(theUri, conf);
        this.conf = conf;
        this.enableOutputStream = conf.getBoolean("fs.hdfs.cache.output", false);
        // The only shutdown call for these two engines is in finalize.
        readTaskEngine = new SimpleTaskEngine("JindoHdfsReadTaskEngine", 4, 1, false);
        writeTaskEngine = new SimpleTaskEngine("JindoHdfsWriteTaskEngine", 4, 1, false);
        streamCache = new JfsStreamCache();
    }

    @Override
    public HdfsDataOutputStream createInternal(Path f,
                                               EnumSet<CreateFlag> createFlag,
                                               FsPermission absolutePermission,
                                               int bufferSize,
                                               short replication,
                                               long blockSize,
                                               Progressable progress,
                                               Options.ChecksumOpt checksumOpt,
                                               boolean createParent
    ) throws IOException {
        HdfsDataOutputStream originOutputStream = super.createInternal(f, createFlag, absolutePermission, bufferSize,
                replication, blockSize, progress, checksumOpt, createParent);
        // The DFSOutputStream from super.createInternal is reused, not reopened, so the file is
        // created once whether or not wrapping succeeds.
        if (enableOutputStream && originOutputStream.getWrappedStream() instanceof DFSOutputStream) {
            DFSOutputStream dfsOutputStream = (DFSOutputStream) originOutputStream.getWrappedStream();
            JindoHdfsOutputStream output = new JindoHdfsOutputStream();
            output.setNamenode(getUri());
            // The output path is f as given, not qualified, and this string is what needCache
            // matches the pattern against in init.
            output.setSrc(f.toString());
            output.setConf(conf);
            if (output.init(dfsOutputStream)) {
                LOG.debug("Create file {} with JindoOutputStream", f);
                return new JindoHdfsDataOutputStream(output, getStatistics());
            }
        }
        LOG.debug("Create file {} with FSDataOutputStream", f);
        return originOutputStream;
    }


    /**
     * Static, so one counter is shared by every HDFS instance in the JVM. It is passed to each
     * JindoHdfsInputStream.init together with both limits.
     */
    private static AtomicInteger inputCounter = new AtomicInteger(0);

    /**
     * 封装我们的 JindoHdfsInputStream 到 FSDataINputStream
     *
     * @param f          the file name to open
     * @param bufferSize the size of the buffer to be used.
     */
    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        // Input caching defaults to on and, unlike the output switch, is read from conf on every
        // open.
        boolean enableInputStream = conf.getBoolean("fs.hdfs.cache.input", true);
        int inputStreamMaxCount = conf.getInt("fs.hdfs.cache.input.count", CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT);
        int writeCacheMaxCount = conf.getInt("fs.hdfs.cache.input.write-cache.count", CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT);
        /**
         * 先调用社区，创建原始 FSInputStream
         */
        FSDataInputStream originInputStream = super.open(f, bufferSize);
        // The status is fetched after the stream is opened, which adds a metadata lookup to each
        // open. It is handed to init.
        FileStatus status = getFileStatus(f);

        // No comparison of inputCounter against the limit is made here, unlike
        // JindoHdfsFileSystem.open; the counter and the limits go into init instead.
        if (enableInputStream && originInputStream.getWrappedStream() instanceof DFSInputStream) {
            DFSInputStream dfsInputStream = (DFSInputStream) originInputStream.getWrappedStream();
            JindoHdfsInputStream input = new JindoHdfsInputStream();
            input.setNamenode(getUri());
            // The source is qualified against the URI and the home directory, so a relative f
            // resolves under the home directory.
            input.setSrc(f.makeQualified(getUri(), getHomeDirectory()).toString());
            input.setConf(conf);
            if (input.init(dfsInputStream, status, inputStreamMaxCount, writeCacheMaxCount, inputCounter, streamCache)) {
                LOG.debug("Open file {} with JindoInputStream", f);
                return new JindoHdfsDataInputStream(input);
            }
        }
        LOG.debug("Open file {} with FSDataInputStream", f);
        return originInputStream;
    }


    @Override
    protected void finalize() throws Throwable {
        // The engines are shut down before super.finalize runs.
        readTaskEngine.shutdown();
        writeTaskEngine.shutdown();
        super.finalize();
    }

}
