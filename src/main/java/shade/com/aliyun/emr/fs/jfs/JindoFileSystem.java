/*
 * Implements the jfs Hadoop file system by choosing a storage backend once, during initialize, and
 * sending each core operation to it. The URI authority names a namespace that the JFS filelet
 * system looks up, and the namespace mode decides which store class is built with a context of
 * shared settings. Every later call goes through the store field, so initialize must complete
 * first. Permission and owner changes fall back to the superclass when the store throws
 * UnsupportedOperationException.
 */
package shade.com.aliyun.emr.fs.jfs;

import valbenia.protocol.type.NamespaceInfo;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsFileletSystem;
import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.JfsTrashPolicy;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;
import shade.com.aliyun.emr.fs.internal.jfs.JfsStore;
import shade.com.aliyun.emr.fs.internal.oss.OssStore;

public class JindoFileSystem extends AbstractJindoFileSystem {
  static final Logger LOG = LoggerFactory.getLogger(JindoFileSystem.class);
  private JfsFileletSystem fileletSystem;
  private NamespaceInfo nsInfo = null;

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    // The URI must carry a scheme, and only jfs is accepted. The check runs before
    // super.initialize, so a wrong scheme fails before any superclass setup.
    if(!uri.getScheme().equals(Constants.FS_JFS)) {
      throw new IOException("Wrong scheme: JindoFileSystem only support jfs scheme, "
          + "please check your configuration files.");
    }
    super.initialize(uri, conf);
    fileletSystem = new JfsFileletSystem();
    checkNamespaceInfo(uri);
  }

  private void checkNamespaceInfo(URI uri) throws IOException {
    try {
      nsInfo = fileletSystem.getNamespaceInfo(uri.getAuthority());
      if (nsInfo == null) {
        throw new IOException("Namespace " + uri.getAuthority() + " is not found in JFS ");
      }
      // mode 1 is backed by a JfsStore, mode 0 by an OssStore
      if (nsInfo.mode() == 1) {
        JfsStore.Context context = initJfsStoreContext();
        this.store = new JfsStore(this, conf, context);
        return;
      }

      if (nsInfo.mode() == 0) {
        OssStore.Context context = initOssStoreContext();
        this.store = new OssStore(this, conf, context);
        return;
      }
      throw new IOException("Namespace " + uri.getAuthority() +
          " mode is invalid: " + nsInfo.mode());
    } finally {
      // Returns the namespace info's buffer to the pool on every exit path, including thrown ones.
      // Because of this, nsInfo must not be read after this method, which is why the OSS context
      // reads name() inside the try.
      if (nsInfo != null && nsInfo.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(nsInfo.getByteBuffer());
      }
    }
  }

  private JfsStore.Context initJfsStoreContext() {
    JfsStore.Context context = new JfsStore.Context();
    context.logName = logName;
    context.uri = uri;
    context.workingDir = workingDir;
    context.statistics = statistics;
    context.fileletSystem = fileletSystem;
    return context;
  }

  private OssStore.Context initOssStoreContext() {
    OssStore.Context context = new OssStore.Context();
    context.logName = logName;
    context.uri = uri;
    context.workingDir = workingDir;
    context.statistics = statistics;
    // Unlike the JFS context, which shares fileletSystem, the OSS backend gets a new
    // OssFileletSystem of its own, and uses the namespace name as its key prefix.
    context.ossFileletSystem = new OssFileletSystem();
    context.prefix = nsInfo.name();
    return context;
  }

  @Override
  protected FSDataOutputStream createCore(Path f, FsPermission permission, boolean overwrite,
    int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    // Every create passes the fixed mode string standard to the store.
    return this.store.create(f, permission, overwrite, bufferSize,
      replication, blockSize, progress, "standard");
  }

  @Override
  protected boolean deleteCore(Path f, boolean recursive) throws IOException {
    // Passes false as the store's third flag; deleteFiles passes true instead, and is always
    // recursive.
    return store.delete(f, recursive, false);
  }

  @Override
  protected FileStatus getFileStatusCore(Path f) throws IOException {
    return store.getFileStatus(f);
  }

  @Override
  public String getScheme() {
    return Constants.FS_JFS;
  }

  @Override
  public int getDefaultPort() {
    return Constants.FS_JFS_DEFAULT_PORT;
  }

  @Override
  protected FileStatus[] listStatusCore(Path f) throws IOException {
    // Lists a single level only, since recursive is false, and passes on the isCmd field
    // unchanged.
    return store.listStatus(f, false, isCmd);
  }


  @Override
  protected boolean mkdirsCore(Path f, FsPermission permission) throws IOException {
    return store.mkdirs(f, permission);
  }

  @Override
  public FSDataInputStream openCore(Path f, int bufferSize) throws IOException {
    return store.open(f, bufferSize);
  }

  @Override
  protected boolean renameCore(Path src, Path dst) throws IOException {
    // A plain rename passes false for both trailing flags, unlike renameFiles.
    return store.rename(src, dst, false, false);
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

  @Override
  protected BlockLocation[] getFileBlockLocationsCore(FileStatus file, long start, long len)
      throws IOException {
    return store.getFileBlockLocations(file, start, len);
  }

  @Override
  public void close() throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("FileSystem [ " + this.getUri() + " ] closed");
    }
    super.close();
  }

  @Override
  public void setPermission(Path p, FsPermission permission) throws IOException {
    // A store that does not support this call throws UnsupportedOperationException, and the
    // superclass version runs instead.
    try {
      store.setPermission(p, permission);
    } catch (UnsupportedOperationException e) {
      super.setPermission(p, permission);
    }
  }

  public void setPermissionWithDelta(final Path path, final short permission,
      final short permissionDelta, final boolean recursive) throws IOException {
    store.processPermissionDelta(path, permission, permissionDelta, recursive);
  }

  public void setOwner(Path path, String username, String groupName, boolean recursive)
      throws IOException {
    store.setOwner(path, username, groupName, recursive);
  }

  public boolean renameFiles(
      final Path srcFolder,
      final Path destFolder,
      final boolean errorOnExists) throws IOException {
    // errorOnExists is inverted before it reaches the store, so true becomes false, and the last
    // flag is always true.
    return store.rename(srcFolder, destFolder, !errorOnExists, true);
  }

  public boolean moveToAppropriateTrash(Path p) throws IOException {
    Path fullyResolvedPath = p;
    // The trash is built on whatever FileSystem.get returns for the path, together with a copy of
    // conf, so setting the trash class does not change this file system's configuration.
    FileSystem fullyResolvedFs = FileSystem.get(fullyResolvedPath.toUri(), conf);
    Configuration confCopy = new Configuration(conf);
    confCopy.set("fs.trash.classname", JfsTrashPolicy.class.getName());
    Trash trash = new Trash(fullyResolvedFs, confCopy);
    return trash.moveToTrash(fullyResolvedPath);
  }

  public boolean deleteFiles(Path p) throws IOException {
    return store.delete(p, true, true);
  }

  @Override
  public void setOwner(Path p, String username, String groupName) throws IOException {
    try {
      store.setOwner(p, username, groupName);
    } catch (UnsupportedOperationException e) {
      super.setOwner(p, username, groupName);
    }
  }

  /**
   * Lists each glob match with store.listStatus and keys the result by the match's path.
   * LinkedHashMap keeps the order that globStatus returned. A null result or no matches gives an
   * empty map, never null.
   */
  public Map<Path, FileStatus[]> listGlobStatus(Path p, boolean isRecursive, boolean isCmd) throws IOException {
    FileStatus[] matches = globStatus(p);
    Map<Path, FileStatus[]> result = new LinkedHashMap<>();
    if (matches != null && matches.length > 0) {
      for (FileStatus match : matches) {
        result.put(match.getPath(), store.listStatus(match.getPath(), isRecursive, isCmd));
      }
    }
    return result;
  }

  @Override
  protected RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f, PathFilter filter)
      throws IOException {
    // When fs.jfs.list-located.enable is false, the superclass listing is used instead of the
    // store's; the default is true.
    if (!conf.getBoolean(Constants.JINDO_LIST_LOCATED_ENABLE, Constants.JINDO_LIST_LOCATED_ENABLE_DEFAULT)) {
      return super.listLocatedStatus(f, filter);
    }
    return store.listLocatedStatus(f, filter);
  }

  @Override
  public Boolean isCacheMode() {
    // Mode 0, the OssStore-backed namespace, is reported as cache mode. The store is asked, since
    // the namespace info's buffer went back to the pool at initialize.
    return store instanceof OssStore;
  }

  @Override
  public Boolean isMagicCommitEnabled() {
    return store.isMagicCommitEnabled();
  }
}
