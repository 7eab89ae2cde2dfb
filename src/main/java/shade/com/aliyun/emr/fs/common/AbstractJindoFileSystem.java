/*
 * Base Hadoop FileSystem that normalizes paths and hands each operation to an abstract ...Core
 * method supplied by subclasses. initialize must run first: it records a scheme-and-authority URI,
 * loads the native Jboot instance, lowers logging when called from the Hadoop shell, and sets the
 * working directory and umask. Most operations start a StopWatch, qualify their paths against uri
 * and workingDir, call the core method, and log command, paths, size and elapsed time through
 * FsStats from a finally block, so failures are recorded too. Extended-attribute calls fall back
 * to the FileSystem implementation when the core throws UnsupportedOperationException.
 */
package shade.com.aliyun.emr.fs.common;

import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.internal.AbstractFileSystemStore;
import shade.com.aliyun.emr.fs.jfs.Constants;

public abstract class AbstractJindoFileSystem extends FileSystem {
    static final Logger LOG = LoggerFactory.getLogger(AbstractJindoFileSystem.class);
    /**
     * Static, so the shell check in initLogLevel happens once per loaded class rather than once
     * per instance.
     */
    private static boolean logLevelInitialized = false;

    /**
     * Static and reassigned by every initialize, so all instances share the most recently obtained
     * JbootSupport.
     */
    protected static JbootSupport jbootSupport;
    /**
     * Left for subclasses to set; close closes and clears it, and setStatistics dereferences it.
     */
    protected AbstractFileSystemStore store;
    protected Path workingDir;
    protected URI uri;
    protected Configuration conf;
    protected String logName;
    protected boolean isCmd;
    /**
     * Read from conf in initialize and applied by applyUMask to the permissions given to create
     * and mkdirs.
     */
    private FsPermission uMask;

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        this.conf = conf;
        if (uri.getAuthority() != null) {
            this.uri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
        } else {
            this.uri = URI.create(uri.getScheme() + ":///");
        }

        // The superclass receives the caller's full uri, while getUri returns the trimmed one.
        super.initialize(uri, conf);
        // Make sure the native instance exists before adjusting log levels.
        JbootNative.instance();

        initLogLevel();
        // Stored in the static field, replacing whatever an earlier instance obtained.
        jbootSupport = JbootNative.instance().getJbootSupport();

        // A missing native library shows up here as a Throwable; it is logged at info and
        // initialization continues with logName left null.
        try {
            logName = jbootSupport.getLogName();
            LOG.info("Jboot log name is {}", logName);
        } catch (Throwable e) {
            LOG.info("NativeLibrary of Jindo is not available, you can ignore " +
                    "if you are not using jindo fs and cache.");
        }

        // The path is absolute, so only the trimmed uri affects qualification and the current
        // working directory passed alongside is not consulted. The user comes from the JVM
        // user.name property, not from UserGroupInformation as in getHomeDirectory.
        this.workingDir = new Path("/user", System.getProperty("user.name")).makeQualified(this.uri, this
                .getWorkingDirectory());

        setConf(conf);

        uMask = FsPermission.getUMask(conf);

        isCmd = conf.getBoolean(Constants.JINDO_IS_FROM_CMD, Constants.JINDO_IS_FROM_CMD_DEFAULT);
    }

    /**
     * The unlocked check skips the lock after the first run, and the inner check stops a thread
     * that waited on the lock from repeating the work.
     */
    private static void initLogLevel() {
        if (!logLevelInitialized) {
            synchronized (AbstractJindoFileSystem.class) {
                if (!logLevelInitialized) {
                    try {
                        boolean interactive = false;
                        // Shell use is detected by finding org.apache.hadoop.fs.FsShell anywhere
                        // on the current call stack. Only then are the shade.com.aliyun.emr and
                        // com.alibaba.jboot log4j loggers raised to WARN, which also hides
                        // FsStats's info lines.
                        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
                        for (StackTraceElement caller : stacks) {
                            if (caller.getClassName().equals("org.apache.hadoop.fs.FsShell")) {
                                interactive = true;
                                break;
                            }
                        }

                        if (interactive) {
                            LogManager.getLogger("shade.com.aliyun.emr").setLevel(Level.WARN);
                            LogManager.getLogger("com.alibaba.jboot").setLevel(Level.WARN);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Set in finally so that a failure during detection is not retried on
                        // later initializations.
                        logLevelInitialized = true;
                    }
                }
            }
        }
    }


    protected abstract FSDataInputStream openCore(Path path, int bufferSize) throws IOException;

    protected abstract FSDataOutputStream createCore(Path path, FsPermission permission,
                                                     boolean overwrite, int bufferSize, short replication, long blockSize,
                                                     Progressable progress) throws IOException;

    protected abstract FileStatus getFileStatusCore(Path path) throws IOException;

    protected abstract boolean renameCore(Path src, Path dst) throws IOException;

    protected abstract boolean deleteCore(Path f, boolean recursive) throws IOException;

    protected abstract FileStatus[] listStatusCore(Path f) throws IOException;

    protected abstract boolean mkdirsCore(Path f, FsPermission permission) throws IOException;

    protected abstract BlockLocation[] getFileBlockLocationsCore(FileStatus file, long start, long len) throws IOException;

    protected abstract byte[] getXAttrCore(Path path, String name) throws IOException;

    protected abstract Map<String, byte[]> getXAttrsCore(Path path) throws IOException;

    protected abstract Map<String, byte[]> getXAttrsCore(Path path, List<String> names) throws IOException;

    protected abstract void setXAttrCore(Path path, String name, byte[] value) throws IOException;

    protected abstract List<String> listXAttrsCore(Path path) throws IOException;

    protected abstract void removeXAttrCore(Path path, String name) throws IOException;

    protected abstract void checkPermissionCore(Path path, FsAction mode) throws IOException;

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission,
                                     boolean overwrite, int bufferSize, short replication, long blockSize,
                                     Progressable progress) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);
        try {
            // A null permission becomes the file default before the umask is removed; 0666 with
            // umask 022 gives 0644.
            FsPermission masked = applyUMask(permission);

            return createCore(qualifiedPath, masked, overwrite, bufferSize, replication, blockSize, progress);
        } finally {
            // The size column is 0 and dst is null for creates.
            FsStats.logStats("create", qualifiedPath, null, 0, null, sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, EnumSet<CreateFlag> flags,
                                                 int bufferSize, short replication, long blockSize,
                                                 Progressable progress) throws IOException {
        // overwrite is true only when flags contain both CREATE and OVERWRITE; a set holding
        // CREATE alone gives false, and no other flag is consulted.
        EnumSet<CreateFlag> createflags = EnumSet.of(CreateFlag.CREATE,
                CreateFlag.OVERWRITE);
        boolean overwrite = flags.containsAll(createflags);

        return create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
    }

    @Override
    public FSDataInputStream open(Path path, int bufferSize) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifyPath = Utils.qualifyPath(path, uri, workingDir);
        // Declared outside the try so finally can log available() of the opened stream, or -1 when
        // openCore threw.
        FSDataInputStream inputStream = null;
        try {
            inputStream = openCore(qualifyPath, bufferSize);
            return inputStream;
        } finally {
            FsStats.logStats("open", qualifyPath, null, inputStream != null ? inputStream.available() : -1, null,
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
        // Rejected for every path, without timing or a stats line.
        throw new IOException("Not supported append operation");
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path srcQualifyPath = Utils.qualifyPath(src, uri, workingDir);
        Path dstQualifyPath = Utils.qualifyPath(dst, uri, workingDir);

        try {
            return renameCore(srcQualifyPath, dstQualifyPath);
        } finally {
            // Both qualified paths are logged, the destination in the dst column.
            FsStats.logStats("rename", srcQualifyPath, dstQualifyPath, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifyPath = Utils.qualifyPath(f, uri, workingDir);

        try {
            return deleteCore(qualifyPath, recursive);
        } finally {
            FsStats.logStats("delete", qualifyPath, null, 0, "recurse:" + recursive,
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public FileStatus[] listStatus(Path f)
            throws FileNotFoundException, IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifyPath = Utils.qualifyPath(f, uri, workingDir);
        FileStatus[] filelist = null;
        try {
            filelist = listStatusCore(qualifyPath);
            return filelist;
        } finally {
            // The size column is the number of entries returned, or 0 when the listing threw.
            FsStats.logStats("listStatus", qualifyPath, null, filelist != null ? filelist.length : 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);
        FileStatus status = null;
        try {
            status = getFileStatusCore(qualifiedPath);
            return status;
        } finally {
            // The size column is the file length, or -1 when the lookup threw.
            FsStats.logStats("getFileStatus", qualifiedPath, null, status == null ? -1 : status.getLen(), null,
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);

        try {
            // A null permission becomes the directory default, so 0777 with umask 022 yields 0755.
            // The log line still records the caller's original value, which may be null.
            FsPermission masked = applyUMask(permission == null ? FsPermission.getDirDefault() : permission);
            return mkdirsCore(qualifiedPath, masked);
        } finally {
            FsStats.logStats("mkdirs", qualifiedPath, null, 0, "FsPermission:" + permission,
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
                                                 long len) throws IOException {
        StopWatch sw = new StopWatch().start();
        BlockLocation[] locations = null;
        try {
            locations = getFileBlockLocationsCore(file, start, len);
            // A null or empty core result is replaced by the FileSystem default locations. The
            // same fallback runs when the core throws IOException. The logged count reflects only
            // the core result: -1 for null and 0 for empty.
            if (locations != null && locations.length > 0) {
                return locations;
            } else {
                return super.getFileBlockLocations(file, start, len);
            }
        } catch (IOException e) {
            return super.getFileBlockLocations(file, start, len);
        } finally {
            FsStats.logStats("getFileBlockLocations", file.getPath(), null, locations == null ? -1 : locations.length, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public byte[] getXAttr(Path path, String name) throws IOException {
        StopWatch sw = new StopWatch().start();
        // Extended-attribute paths reach the core and the stats line unqualified, unlike the path
        // operations above. Only UnsupportedOperationException defers to FileSystem's
        // implementation; other exceptions propagate.
        try {
            return getXAttrCore(path, name);
        } catch (UnsupportedOperationException e) {
            return super.getXAttr(path, name);
        } finally {
            FsStats.logStats("getXAttr", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            return getXAttrsCore(path);
        } catch (UnsupportedOperationException e) {
            return super.getXAttrs(path);
        } finally {
            FsStats.logStats("getXAttrs", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            // The names list is passed through unchanged, and the stats line does not record which
            // names were requested.
            return getXAttrsCore(path, names);
        } catch (UnsupportedOperationException e) {
            return super.getXAttrs(path, names);
        } finally {
            FsStats.logStats("getXAttrs", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public void setXAttr(Path path, String name, byte[] value) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            setXAttrCore(path, name, value);
        } catch (UnsupportedOperationException e) {
            // If the FileSystem fallback also fails, that exception reaches the caller after
            // finally logs the stats line.
            super.setXAttr(path, name, value);
        } finally {
            FsStats.logStats("setXAttr", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public List<String> listXAttrs(Path path) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            return listXAttrsCore(path);
        } catch (UnsupportedOperationException e) {
            return super.listXAttrs(path);
        } finally {
            FsStats.logStats("listXAttrs", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public void removeXAttr(Path path, String name) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            removeXAttrCore(path, name);
        } catch (UnsupportedOperationException e) {
            super.removeXAttr(path, name);
        } finally {
            FsStats.logStats("removeXAttr", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    protected abstract ContentSummary getContentSummaryCore(Path path) throws IOException;

    @Override
    public ContentSummary getContentSummary(Path path) throws IOException {
        StopWatch sw = new StopWatch().start();
        Path qualifyPath = Utils.qualifyPath(path, uri, workingDir);
        try {
            return getContentSummaryCore(qualifyPath);
        } finally {
            FsStats.logStats("getContentSummary", qualifyPath, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public void access(Path path, FsAction mode) throws IOException {
        StopWatch sw = new StopWatch().start();
        try {
            // The path is not qualified here, and the stats command is logged as checkPermission
            // rather than access.
            checkPermissionCore(path, mode);
        } finally {
            FsStats.logStats("checkPermission", path, null, 0, "",
                    sw.stop().now(), Version.smartdata_version);
        }
    }

    @Override
    public Path getHomeDirectory() {
        try {
            // Uses the UGI short user name, which can differ from the user.name property behind
            // the initial working directory. If the current user cannot be obtained, a warning is
            // logged and the FileSystem default is returned.
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            return makeQualified(new Path("/user/" + ugi.getShortUserName()));
        } catch (IOException e) {
            LOG.warn("", e);
            return super.getHomeDirectory();
        }
    }

    private FsPermission applyUMask(FsPermission permission) {
        // A null permission is taken as the file default before the umask is applied; mkdirs
        // passes the directory default in its place.
        if (permission == null) {
            permission = FsPermission.getFileDefault();
        }
        return permission.applyUMask(uMask);
    }

    @Override
    abstract public String getScheme();

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        // Stored as given without qualifying it; this value is what later path qualification in
        // each operation receives.
        workingDir = newDir;
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDir;
    }

    @Override
    public void close() throws IOException {
        // Superclass close runs first; the store is then closed and nulled, so a repeated close
        // skips it.
        super.close();
        if (store != null) {
            store.close();
            store = null;
        }
    }

    public AbstractFileSystemStore getStore() {
        return store;
    }

    public void setStatistics(Statistics statistics) {
        // Needs a non-null store, which subclasses must have set.
        this.store.setStatistics(statistics);
    }

    abstract public Boolean isCacheMode();

    abstract public Boolean isMagicCommitEnabled();
}
