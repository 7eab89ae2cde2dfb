/*
 * A Hadoop FileSystem that forwards its operations to a delegate chosen per URI scheme. The
 * exception is open, which can wrap the opened stream in a JindoInputStream backed by a
 * JfsStreamCache. initialize must run first, since it builds and initializes the delegate and
 * reads the stream limits. The counter compared against the input limit is static and is handed to
 * each JindoInputStream, so the limit is shared across every instance in the JVM.
 */
package shade.com.aliyun.emr.fs.proxy;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsStreamCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoProxyFileSystem extends FileSystem {
    public static final Logger LOG = LoggerFactory.getLogger(JindoProxyFileSystem.class);

    private JfsStreamCache streamCache;
    /**
     * These defaults apply until initialize reads the configured values.
     */
    private int inputStreamMaxCount = JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT;
    private int writeCacheMaxCount =
        JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT;

    /**
     * One count shared by every instance and passed to JindoInputStream.init; this class only
     * compares it with the limit and logs it.
     */
    private static AtomicInteger inputCounter = new AtomicInteger(0);

    private FileSystem fsImpl;

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        // JPFS creates this file system without setConf, and open reads its settings from getConf.
        setConf(conf);
        // The pool flag is set on the static JbootBufferFactory, so the last initialized instance
        // decides it for the whole JVM.
        boolean usePool = conf.getBoolean("fs.jfs.buffer.pool", false);
        JbootBufferFactory.setUsePool(usePool);
        // The delegate class comes from a per-scheme key. For scheme "oss" the key is
        // "fs.jindo.oss.impl", and a missing key fails with UnsupportedFileSystemException.
        String fsImplConf = String.format("fs.jindo.%s.impl", uri.getScheme());
        Class<?> clazz = conf.getClass(fsImplConf, null);
        if (clazz == null) {
            throw new UnsupportedFileSystemException(String.format("%s=null: %s: %s",
                fsImplConf,
                "No FileSystem configured for scheme",
                uri.getScheme()));
        }
        fsImpl = (FileSystem) ReflectionUtils.newInstance(clazz, conf);
        fsImpl.initialize(uri, conf);

        inputStreamMaxCount = conf.getInt(
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_KEY,
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT);
        writeCacheMaxCount = conf.getInt(
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_KEY,
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT);
        streamCache = new JfsStreamCache();
    }

    @Override
    public URI getUri() {
        return fsImpl.getUri();
    }

    @Override
    public FSDataInputStream open(Path f, final int bufferSize) throws IOException {
        // The delegate stream is opened before the status lookup, so a failed lookup must close it
        // before rethrowing.
        FSDataInputStream originInputStream = fsImpl.open(f, bufferSize);
        FileStatus status;
        try {
            status = getFileStatus(f);
        } catch (IOException e) {
            JindoCacheUtils.closeQuietly(originInputStream);
            throw e;
        }

        boolean enableInputStream = getConf().getBoolean(
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_KEY,
                JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_DEFAULT);
        if (enableInputStream) {
            // Wrapping needs room under the shared limit and an FSInputStream inside the
            // delegate's stream; otherwise the delegate's stream is returned unchanged.
            if (inputCounter.get() < inputStreamMaxCount &&
                    originInputStream.getWrappedStream() instanceof FSInputStream) {
                FSInputStream fsInputStream = (FSInputStream) originInputStream.getWrappedStream();
                JindoInputStream input = new JindoInputStream();
                input.setNamenode(getUri());
                // The source is qualified against the delegate's URI and working directory, so a
                // relative path such as "a/b" is turned into a full one.
                input.setSrc(f.makeQualified(getUri(), getWorkingDirectory()).toString());
                input.setConf(this.getConf());

                // When init returns false, the wrapper is dropped and the original, still open
                // stream is returned below.
                if (input.init(
                    fsInputStream,
                    status, inputStreamMaxCount, writeCacheMaxCount, inputCounter, streamCache)) {
                    LOG.debug("Open file {} with JindoInputStream, current have {}/{} stream.",
                        f, inputCounter.get(), inputStreamMaxCount);
                    return new JindoDataInputStream(input);
                }
            }
        }
        LOG.debug("Open file {} with FSDataInputStream, JindoInput has {}/{} stream",
            f, inputCounter.get(), inputStreamMaxCount);
        return originInputStream;
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
                                     int bufferSize, short replication, long blockSize,
                                     Progressable progress) throws IOException {
        return fsImpl.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        return fsImpl.append(f, bufferSize, progress);
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        return fsImpl.rename(src, dst);
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        return fsImpl.delete(f, recursive);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws FileNotFoundException, IOException {
        return fsImpl.listStatus(f);
    }

    @Override
    public void setWorkingDirectory(Path new_dir) {
        fsImpl.setWorkingDirectory(new_dir);
    }

    @Override
    public Path getWorkingDirectory() {
        return fsImpl.getWorkingDirectory();
    }

    @Override
    public boolean mkdirs(Path f, FsPermission fsPermission) throws IOException {
        return fsImpl.mkdirs(f, fsPermission);
    }

    @Override
    public void close() throws IOException {
        // The base class close runs before the delegate is closed.
        super.close();
        fsImpl.close();
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        return fsImpl.getFileStatus(f);
    }
}
