/*
 * Adapts the Hadoop FileSystem API to OSS buckets. initialize checks the "oss" scheme, creates the
 * filelet system and a direct client around it, sets the working directory, and then builds an
 * OssStore from a context that carries that shared state. Each *Core hook and the extra helpers
 * renameFiles, deleteFiles and the storage-option create forward to the store, differing only in
 * the flags they pass. initialize must run before any other call, because store stays null until
 * then. moveToAppropriateTrash bypasses the store and goes through Hadoop's Trash.
 */
package shade.com.aliyun.emr.fs.oss;

import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.OssTrashPolicy;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;
import shade.com.aliyun.emr.fs.common.StringUtils;
import shade.com.aliyun.emr.fs.internal.oss.OssStore;
import shade.com.aliyun.emr.fs.oss.commit.magic.OssDirectClient;

/**
 * Although its name is OssFileSystem, now it has supported OssCache features.
 */
public class JindoOssFileSystem extends AbstractJindoFileSystem {

  public static final Logger LOG = LoggerFactory.getLogger(JindoOssFileSystem.class);

  /**
   * Created once per initialize and shared: the direct client wraps it, and the store context
   * carries the same instance.
   */
  private OssFileletSystem ossFileletSystem;

  private OssDirectClient ossClient;

  /**
   * Bucket name, taken from the whole URI host, unlike the store prefix, which stops at the first
   * dot.
   */
  private String bucket;

  @Override
   public Token<?>[] addDelegationTokens(final String renewer,
      Credentials credentials) {
    // Returns null instead of an array, and the credentials passed in are left unchanged.
    return null;
  }

  @Override
  public void initialize(URI uri, org.apache.hadoop.conf.Configuration conf) throws IOException {
    // The scheme comparison is exact and case-sensitive, so only lower-case "oss" URIs are
    // accepted; the check runs before any state is set.
    if (!uri.getScheme().equals("oss")) {
      throw new IOException("Wrong scheme: JindoOssFileSystem only support oss scheme, please check your configuration files.");
    }

    this.conf = conf;
    super.initialize(uri, conf);

    this.bucket = uri.getHost();

    ossFileletSystem = new OssFileletSystem();
    ossClient = new OssDirectClient(ossFileletSystem);

    // The path is absolute, so makeQualified takes only scheme and authority from uri and the
    // current working directory does not change the result, giving /user/<user.name> under the
    // bucket URI.
    this.workingDir =
        new Path("/user", System.getProperty("user.name")).makeQualified(
            this.uri,
            getWorkingDirectory());

    // Must come after workingDir and ossFileletSystem are assigned, because initStoreContext
    // copies both into the context the store is built from.
    OssStore.Context context = initStoreContext();
    this.store = new OssStore(this, conf, context);
  }

  /**
   * Collects the current uri, working directory, statistics, log name and filelet system so the
   * store shares them, and derives the prefix from the host.
   */
  private OssStore.Context initStoreContext() {
    OssStore.Context context = new OssStore.Context();
    context.logName = logName;
    context.uri = uri;
    context.workingDir = workingDir;
    context.statistics = statistics;
    context.ossFileletSystem = ossFileletSystem;

    // prefix is the host part before the first dot, or the whole host
    String host = uri.getHost();
    // For host "data.region" the prefix is "data"; for host "data" it is also "data"; an empty or
    // null host leaves prefix unset.
    if (!StringUtils.isEmpty(host) && !host.contains(".")) {
      context.prefix = host;
    } else if (!StringUtils.isEmpty(host)) {
      context.prefix = host.substring(0, host.indexOf("."));
    }

    return context;
  }

  @Override
  protected FSDataOutputStream createCore(Path f, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    // Passes "standard" as the storage option; create(Path, String) is the way to choose another
    // one.
    return store.create(f, permission, overwrite, bufferSize,
        replication, blockSize, progress, "standard");
  }

  @Override
  protected boolean deleteCore(Path f, boolean recurse) throws IOException {
    // The third argument is false here; deleteFiles calls the same method with true and is always
    // recursive.
    return store.delete(f, recurse, false);
  }

  @Override
  protected FileStatus getFileStatusCore(Path f) throws IOException {
    return store.getFileStatus(f);
  }

  @Override
  protected FileStatus[] listStatusCore(Path f) throws IOException {
    return store.listStatus(f, false, false);
  }

  @Override
  protected boolean mkdirsCore(Path f, FsPermission permission) throws IOException {
    return store.mkdirs(f, permission);
  }

  @Override
  protected FSDataInputStream openCore(Path f, int bufferSize) throws IOException {
    return store.open(f, bufferSize);
  }

  @Override
  protected boolean renameCore(Path src, Path dst) throws IOException {
    // Both trailing flags are false; renameFiles is the variant that sets them.
    return store.rename(src, dst, false, false);
  }

  @Override
  protected BlockLocation[] getFileBlockLocationsCore(FileStatus file, long start, long len) throws IOException {
    return store.getFileBlockLocations(file, start, len);
  }

  @Override
  protected byte[] getXAttrCore(Path path, String name) throws IOException {
    return store.getXAttr(path, name);
  }

  @Override
  protected Map<String, byte[]> getXAttrsCore(Path path) throws IOException {
    return store.getXAttrs(path);
  }

  @Override
  protected Map<String, byte[]> getXAttrsCore(Path path, List<String> names) throws IOException {
    return store.getXAttrs(path, names);
  }

  @Override
  protected void setXAttrCore(Path path, String name, byte[] value) throws IOException {
    store.setXAttr(path, name, value);
  }

  @Override
  protected List<String> listXAttrsCore(Path path) throws IOException {
    return store.listXAttrs(path);
  }

  @Override
  protected void removeXAttrCore(Path path, String name) throws IOException {
    store.removeXAttr(path, name);
  }

  @Override
  protected void checkPermissionCore(Path path, FsAction mode) throws IOException {
    store.checkPermission(path, mode);
  }

  @Override
  protected ContentSummary getContentSummaryCore(Path path) throws IOException {
    return store.getContentSummaryCore(path);
  }

  /**
   * Renames the files under a prefix in oss. This prefix can be either a directory or not.
   *
   * Oss use flat naming system.
   *
   * @param srcFolder source folder or file.
   * @param destFolder dest folder.
   * @param errorOnExists whether an existing destination is an error.
   * @throws IOException on failure.
   */
  public boolean renameFiles(Path srcFolder, Path destFolder, boolean errorOnExists) throws IOException {
    // The third flag is the inverse of errorOnExists, so errorOnExists=true passes false; the
    // fourth flag is always true.
    return store.rename(srcFolder, destFolder, !errorOnExists, true);
  }

  /**
   * Custom trash policy.
   */
  public boolean moveToAppropriateTrash(Path p) throws IOException {
    Path fullyResolvedPath = p;

    // FileSystem.get resolves the instance for the path's own URI through Hadoop's cache, and that
    // instance need not be this object.
    FileSystem fullyResolvedFs = FileSystem
        .get(fullyResolvedPath.toUri(), conf);

    // The copy keeps the trash class setting local to this Trash and leaves the shared conf
    // untouched.
    Configuration confCopy = new Configuration(conf);
    confCopy.set("fs.trash.classname", OssTrashPolicy.class.getName());
    Trash trash = new Trash(fullyResolvedFs, confCopy);

    return trash.moveToTrash(fullyResolvedPath);
  }

  public boolean deleteFiles(Path p) throws IOException {
    return store.delete(p, true, true);
  }

  public FSDataOutputStream create(Path f, String storageOption) throws IOException {
    // Always overwrites. The permission is the default file permission minus the configured umask,
    // the buffer size comes from io.file.buffer.size or falls back to 4096, and no progress
    // callback is given.
    return store.create(f, FsPermission.getFileDefault().applyUMask(
            FsPermission.getUMask(getConf())), true,
            getConf().getInt("io.file.buffer.size", 4096),
            getDefaultReplication(f), getDefaultBlockSize(f), null, storageOption);
  }

  @Override
  public void close() throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("FileSystem [ " + getUri() + " ] closed");
    }
    super.close();
  }

  @Override
  public String getScheme() {
    return "oss";
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public int getDefaultPort() {
    return Constants.OSS_DEFAULT_PORT;
  }

  @Override
  public Path getWorkingDirectory() {
    return this.workingDir;
  }

  @Override
  public void setWorkingDirectory(Path newDir) {
    this.workingDir = newDir;
  }

  @Override
  public Boolean isCacheMode() {
    return true;
  }

  @Override
  public Boolean isMagicCommitEnabled() {
    // Answered by the store, so initialize must have run first; JindoOssCommitter reads this to
    // pick its committer.
    return store.isMagicCommitEnabled();
  }


}
