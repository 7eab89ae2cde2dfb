/*
 * Adapts an OSS-backed filelet system to a Hadoop-style file system store. The constructor reads
 * tuning options and builds a qualified URI. Each public operation first qualifies the caller's
 * path, then either calls the shared OssFileletSystem directly or asks the inner OssOpBuilder for
 * a one-shot operation object wired with the same system, configuration and statistics. Reads and
 * writes go through Jindo streams that hold a Jboot reader or writer registered with the system at
 * open or create time. Results that arrive in pooled byte buffers (statuses, block lists,
 * summaries) are converted first, and their buffers are returned to JbootBufferFactory in finally
 * blocks.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.BlockInfo;
import valbenia.protocol.type.BlockInfoList;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletSummary;
import valbenia.protocol.type.StringList;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.OssFileletSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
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

import shade.com.aliyun.emr.fs.Version;
import shade.com.aliyun.emr.fs.common.StringUtils;
import shade.com.aliyun.emr.fs.common.Utils;
import shade.com.aliyun.emr.fs.internal.AbstractFileSystemStore;
import shade.com.aliyun.emr.fs.oss.Constants;
import shade.com.aliyun.emr.fs.oss.commit.magic.JindoOssMagicOutputStream;
import shade.com.aliyun.emr.fs.oss.commit.magic.MagicCommitPaths;

/**
 * Keeps one Context for its lifetime; every operation shares that context's ossFileletSystem, uri,
 * workingDir and statistics.
 */
public class OssStore extends AbstractFileSystemStore {
  public static final Logger LOG = LoggerFactory.getLogger(OssStore.class);

  /**
   * Write buffer size in bytes after the constructor clamps it: always a power of two from 65536
   * to 8388608, passed to both plain and magic output streams.
   */
  private int bufferSize;
  /**
   * magicEnabled starts false and is then overwritten by the constructor from
   * fs.oss.committer.magic.enabled; when true, create routes magic-commit paths to
   * JindoOssMagicOutputStream.
   */
  private boolean enableBlockLocation, magicEnabled = false;
  /**
   * Virtual block size passed to the filelet system for block lookups and used to cap the length
   * of each reported BlockLocation.
   */
  private long logicBlockSize;
  /**
   * Batch size handed to getContentSummary, capped at Constants.OSS_SUMMARY_BATCH_SIZE_MAX in the
   * constructor.
   */
  private int contentSummaryBatchCount;
  /**
   * Forwarded to ossFileletSystem.open as its data-verification flag on every open.
   */
  private boolean dataVerify;

  /**
   * Created once in the constructor; it hands out a fresh operation object on each call.
   */
  private OssOpBuilder ossOpBuilder;

  private final String version = Version.smartdata_version;
  /**
   * The same object passed to the superclass, kept here with its OSS-specific type so that
   * ossFileletSystem and prefix can be reached.
   */
  private Context context;

  /**
   * These four fields hold only values read from configuration by initOssUri; credentials and
   * endpoint taken from the URI itself live in same-named locals there and take precedence.
   */
  private String endpoint = null;
  private String accessKeyId = null;
  private String accessKeySecret = null;
  private String securityToken = null;
  /**
   * Scheme plus the authority rebuilt by initOssUri, or context.uri unchanged under jfs; used to
   * qualify incoming paths and to resolve magic-commit destinations.
   */
  private URI finalUri;

  /**
   * Store-specific context supplied by the caller; ossFileletSystem must be set before any
   * operation, since create, open, mkdirs, the op builder and the accessors all call through it.
   */
  public static class Context extends AbstractFileSystemStore.Context {
    // Send storage/fs request and receive response
    public OssFileletSystem ossFileletSystem;

    // Key prefix: the bucket name, or the name of a jfs:// namespace
    public String prefix;
  }

  public OssStore(FileSystem fs, Configuration conf, Context context) throws IOException {
    super(fs, conf, context);
    // Assigned before initOssUri runs, because that method reads context.uri through this field.
    this.context = context;

    // load access key
    initOssUri(conf);

    ossOpBuilder = new OssOpBuilder();
    this.bufferSize =
        conf.getInt(Constants.OSS_WRITE_BUFFER_SIZE, Constants.OSS_WRITE_BUFFER_SIZE_DEFAULT);

    // clamp to [64 KiB, 8 MiB]; otherwise round down to a power of two
    if (bufferSize > 8388608) {
      bufferSize = 8388608;
    } else if (bufferSize < 65536) {
      bufferSize = 65536;
    } else if (8388608 % bufferSize != 0) {
      // E.g. 3000000 does not divide 8388608; its log2 is about 21.5, truncated to 21, so the size
      // becomes 2097152. Any in-range value that does divide 8388608 is already a power of two, so
      // every outcome of this block is one.
      int e = (int) (Math.log(bufferSize) / Math.log(2));
      bufferSize = 1 << e;
    }

    this.enableBlockLocation = conf.getBoolean(Constants.OSS_BLOCK_LOCATION_ENABLE, Constants.OSS_BLOCK_LOCATION_ENABLE_DEFAULT);
    this.logicBlockSize = conf.getLong(Constants.OSS_VIRTUAL_BLOCK_SIZE, Constants.OSS_VIRTUAL_BLOCK_SIZE_DEFAULT);
    this.magicEnabled = conf.getBoolean("fs.oss.committer.magic.enabled", false);
    this.contentSummaryBatchCount = conf.getInt(Constants.OSS_SUMMARY_BATCH_SIZE, Constants.OSS_SUMMARY_BATCH_SIZE_DEFAULT);
    this.dataVerify = conf.getBoolean(Constants.OSS_DATA_VERIFY_ENABLE, Constants.OSS_DATA_VERIFY_ENABLE_DEFAULT);

    // Oversized batch counts are lowered to the maximum and logged, not rejected.
    if (contentSummaryBatchCount > Constants.OSS_SUMMARY_BATCH_SIZE_MAX) {
      LOG.info("fs.jfs.cache.get-summary.batch-size=" + contentSummaryBatchCount
          + ", is larger than maxValue: " + Constants.OSS_SUMMARY_BATCH_SIZE_MAX);
      contentSummaryBatchCount = Constants.OSS_SUMMARY_BATCH_SIZE_MAX;
    }

    // Set through a static call on JbootBufferFactory, so the choice is made on the factory rather
    // than on this store instance.
    boolean usePool = conf.getBoolean(Constants.OSS_BUFFER_POOL, Constants.OSS_BUFFER_POOL_DEFAULT);
    JbootBufferFactory.setUsePool(usePool);

    LOG.info("Filesystem support for magic committers {} enabled, write buffer size {}",
        magicEnabled ? "is" : "is not", bufferSize);
  }

  /**
   * Returns the trimmed value of key, falls back to deprecatedKey only when key is unset and logs
   * a deprecation warning in that case; returns null when neither key is set.
   */
  private String getOSSConfig(Configuration conf, String key, String deprecatedKey) {
    String value = conf.getTrimmed(key);
    if (value == null) {
      value = conf.getTrimmed(deprecatedKey);
      if (value != null) {
        LOG.warn("{} is deprecated, please use: {}", deprecatedKey, key);
      }
    }
    return value;
  }

  private void initOssUri(Configuration conf) {
    URI uri = context.uri;
    this.finalUri = uri;

    // Under jfs the namespace URI is used as is and no credentials are loaded.
    if (fs.getScheme().equals("jfs")) {
      return;
    }

    accessKeyId = getOSSConfig(conf, Constants.OSS_ACCESS_KEY_ID, Constants.DEPRECATED_OSS_ACCESS_KEY_ID);
    accessKeySecret = getOSSConfig(conf, Constants.OSS_ACCESS_KEY_SECRET, Constants.DEPRECATED_OSS_ACCESS_KEY_SECRET);
    securityToken = getOSSConfig(conf, Constants.OSS_SECURITY_TOKEN, Constants.DEPRECATED_OSS_SECURITY_TOKEN);
    endpoint = getOSSConfig(conf, Constants.OSS_ENDPOINT, Constants.DEPRECATED_OSS_ENDPOINT);

    // These locals shadow the fields: they start null, collect only URI-derived values, and fall
    // back to the fields further down.
    String endpoint = null;
    String accessKeyId = null;
    String accessKeySecret = null;
    String securityToken = null;

    String userInfo = uri.getUserInfo();
    if (userInfo != null) {
      String[] ossCredentials = userInfo.split(":");
      if (ossCredentials.length >= 2) {
        accessKeyId = ossCredentials[0];
        accessKeySecret = ossCredentials[1];
      }

      if (ossCredentials.length == 3) {
        securityToken = ossCredentials[2];
      }
    }

    String host = uri.getHost(), bucket = null;
    if (!StringUtils.isEmpty(host) && !host.contains(".")) {
      bucket = host;
    } else if (!StringUtils.isEmpty(host)) { // bucket followed by endpoint
      bucket = host.substring(0, host.indexOf("."));
      endpoint = host.substring(host.indexOf(".") + 1);
    }

    // using the prior configurations
    if (endpoint == null) {
      endpoint = this.endpoint;
    }

    if (accessKeyId == null) {
      accessKeyId = this.accessKeyId;
    }

    if (accessKeySecret == null) {
      accessKeySecret = this.accessKeySecret;
    }

    if (securityToken == null) {
      securityToken = this.securityToken;
    }

    StringBuilder strBuilder = new StringBuilder();
    // Credentials are written only when both id and secret are known; a token on its own is
    // dropped.
    if (accessKeyId != null && accessKeySecret != null) {
      strBuilder.append(accessKeyId).append(":").append(accessKeySecret);
      if (securityToken != null) {
        strBuilder.append(":").append(securityToken);
      }

      strBuilder.append("@");
    }

    strBuilder.append(bucket);
    if (endpoint != null) {
      strBuilder.append(".").append(endpoint);
    }

    String authority = strBuilder.toString();
    this.finalUri = URI.create(uri.getScheme() + "://" + authority);
  }

  /**
   * Outside jfs, paths are qualified against finalUri, so they carry any credentials and endpoint
   * resolved in initOssUri, resolved against the context's working directory.
   */
  public Path qualifyPath(Path path) {
    if (fs.getScheme().equals("jfs")) {
      return path;
    }

    return Utils.qualifyPath(path, finalUri, context.workingDir);
  }

  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite,
                                   int bufferSize, short replication, long blockSize, Progressable progress, String storageOption) throws IOException {
    // checkFileWritable runs before any writer is registered, so a directory, or an existing file
    // without overwrite, fails before ossFileletSystem.create is called.
    final Path finalPath = qualifyPath(path);
    checkFileWritable(finalPath, overwrite);
    final OutputStream outputStream;
    // Magic-commit paths are written to the destination computed from the magic path and
    // finalUri's authority, and the magic path plus ".pending" is handed to the stream as its
    // pending path.
    if (magicEnabled && MagicCommitPaths.isMagicCommitPath(finalPath)) {
      // write magic output stream
      Path destPath = MagicCommitPaths.pathOfFinalDestination(finalPath, finalUri.getAuthority());
      String pendingSetPath = finalPath.toString() + ".pending";

      JindoOssMagicOutputStream.OssMagicWriteContext magicWriteContext = new JindoOssMagicOutputStream.OssMagicWriteContext();
      JbootBlockletWriter jbootWriter = new JbootBlockletWriter(context.ossFileletSystem.getUgi(), destPath.toString());
      // storageOption is lower-cased in both branches, so callers must pass a non-null value.
      context.ossFileletSystem.create(destPath.toString(), jbootWriter, storageOption.toLowerCase());
      initContext(magicWriteContext);
      // The bucket is taken from context.uri's host as a whole, not from finalUri, so a host that
      // includes an endpoint is passed through unsplit.
      magicWriteContext.bucket = context.uri.getHost();
      magicWriteContext.path = finalPath.toString();
      magicWriteContext.destPath = destPath.toString();
      magicWriteContext.pendingPath = pendingSetPath;
      magicWriteContext.jbootWriter = jbootWriter;
      magicWriteContext.bufferSize = this.bufferSize;

      outputStream = new JindoOssMagicOutputStream(magicWriteContext);
    } else {
      // The writer is registered with the filelet system before the stream wraps it, and the
      // stream receives the object key derived from the qualified path.
      JbootBlockletWriter jbootWriter = new JbootBlockletWriter(context.ossFileletSystem.getUgi(), finalPath.toString());
      context.ossFileletSystem.create(finalPath.toString(), jbootWriter, storageOption.toLowerCase());

      JindoOssOutputStream.OssWriteContext writeContext = new JindoOssOutputStream.OssWriteContext();
      initContext(writeContext);
      writeContext.path = finalPath;
      writeContext.key = OssUtils.pathToKey(finalPath);
      writeContext.bufferSize = this.bufferSize;
      writeContext.jbootWriter = jbootWriter;

      outputStream = new JindoOssOutputStream(writeContext);
    }

    return new FSDataOutputStream(outputStream, context.statistics);
  }

  /**
   * A missing path is the success case: the FileNotFoundException from the status lookup is
   * swallowed and the method returns. An existing directory always fails, and an existing file
   * fails unless overwrite is true.
   */
  private void checkFileWritable(Path f, boolean overwrite) throws IOException {
    try {
      FileStatus status = getFileStatusInternal(f);
      if (status.isDirectory()) {
        throw new FileAlreadyExistsException(f + " is a directory");
      }
      if (!overwrite) {
        throw new FileAlreadyExistsException(f + " already exists");
      }
      LOG.debug("Overwriting file " + f);
    } catch (FileNotFoundException e) {
    }
  }

  @Override
  public boolean delete(Path path, boolean recurse, boolean ignoreHidden) throws IOException {
    Path qualifiedPath = qualifyPath(path);
    return deleteInternal(qualifiedPath, recurse);
  }

  /**
   * Takes a path that is already qualified; a missing path yields false instead of an exception,
   * and other IOExceptions propagate.
   */
  public boolean deleteInternal(Path f, boolean recurse) throws IOException {
    try {
      return ossOpBuilder.createDeleteOperation().delete(f, recurse);
    } catch (FileNotFoundException e) {
      LOG.debug("Delete called for '" + f + "' but file does not exist, so returning false");
      return false;
    }
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    Path qualifiedPath = qualifyPath(path);
    FileStatus fileStatus = getFileStatusInternal(qualifiedPath);
    // Status paths are requalified against context.uri, so callers see the original URI authority
    // rather than finalUri's credentials and endpoint.
    qualifyStatusResult(fileStatus);
    return fileStatus;
  }

  private FileStatus getFileStatusInternal(Path qualifiedPath) throws IOException {
    // A path string ending in "/" is looked up through its parent; a path whose parent is null is
    // passed on unchanged.
    if (qualifiedPath.toString().endsWith("/") && qualifiedPath.getParent() != null) {
      qualifiedPath = qualifiedPath.getParent();
    }

    return ossOpBuilder.createGetFileStatusOperation().getFileStatus(qualifiedPath);
  }

  /**
   * Mutates the given status in place rather than returning a copy.
   */
  private void qualifyStatusResult(FileStatus fileStatus) {
    Path finalPath = Utils.qualifyPath(fileStatus.getPath(), context.uri, context.workingDir);
    fileStatus.setPath(finalPath);
  }

  @Override
  public FileStatus[] listStatus(Path path, boolean recursive, boolean isCmd) throws IOException {
    // Only single-level listings are served; recursive requests throw before any lookup.
    if (recursive) {
      throw new UnsupportedOperationException(getClass().getSimpleName()
          + " doesn't support recursive listStatus.");
    }
    Path qualifiedPath = qualifyPath(path);
    FileStatus[] result = ossOpBuilder.createListStatusOperation().listStatus(qualifiedPath);
    for (FileStatus status : result) {
      qualifyStatusResult(status);
    }
    return result;
  }

  /**
   * Differs from listStatus only in calling the four-argument listStatus with false, false, true.
   */
  private FileStatus[] listStatusWithoutCreateTime(Path path) throws IOException {
    Path qualifiedPath = qualifyPath(path);
    FileStatus[] result = ossOpBuilder.createListStatusOperation().listStatus(qualifiedPath, false, false, true);
    for (FileStatus status : result) {
      qualifyStatusResult(status);
    }
    return result;
  }

  @Override
  public RemoteIterator<LocatedFileStatus> listLocatedStatus(final Path qualifiedPath, final PathFilter filter)
      throws IOException {
    // The listing is fetched once, when the iterator is constructed, so later directory changes
    // are not seen; filter.accept runs lazily inside hasNext.
    return new RemoteIterator<LocatedFileStatus>() {
      private final FileStatus[] stats = listStatus(qualifiedPath, false, false);
      private int i = 0;

      @Override
      public boolean hasNext() {
        // hasNext moves i past rejected entries and stops on the next accepted one, so repeated
        // calls are harmless and next can read stats[i] directly.
        while (i < stats.length) {
          if (filter.accept(stats[i].getPath())) {
            return true;
          }
          i++;
        }
        return false;
      }

      @Override
      public LocatedFileStatus next() throws IOException {
        if (!hasNext()) {
          throw new NoSuchElementException("No more entry in " + qualifiedPath);
        }

        FileStatus result = stats[i++];
        BlockLocation[] locs = null;

        // Only files get locations; directories are returned with null locs. When lookups are
        // disabled or return nothing, a single localhost block covering offsets 0 to the file
        // length is reported.
        if (result.isFile()) {
          locs = getFileBlockLocations(result, 0, result.getLen());
          if (locs == null) {
            String[] name = {"localhost:50010"};
            String[] host = {"localhost"};
            locs = new BlockLocation[]{ new BlockLocation(name, host, 0, result.getLen()) };
          }
        }

        return new LocatedFileStatus(result, locs);
      }
    };
  }

  @Override
  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    Path qualifiedPath = qualifyPath(path);
    try {
      context.ossFileletSystem.mkdir(qualifiedPath.toString());
      return true;
    } catch (java.nio.file.FileAlreadyExistsException e) {
      throw new FileAlreadyExistsException(e.getMessage());
    }
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    Path qualifiedPath = qualifyPath(f);
    FileletStatus fileletStatus = null;
    FileStatus status = null;
    // The reader is registered by ossFileletSystem.open and then handed to JindoOssInputStream,
    // which reads through it.
    JbootBlockletReader jbootReader = new JbootBlockletReader(context.ossFileletSystem.getUgi(), qualifiedPath.toString());
    try {
      fileletStatus = context.ossFileletSystem.open(qualifiedPath.toString(), jbootReader, false, dataVerify);
      // The status is built inside the try, so it is read from fileletStatus before that buffer is
      // returned to the pool in finally.
      status = new OssFileStatus(fileletStatus.inodeAsInodeStatus(), conf);
    } finally {
      if (fileletStatus != null) {
        JbootBufferFactory.returnBuffer(fileletStatus.getByteBuffer());
      }
    }

    // If open threw, the exception has already propagated, so status is non-null here.
    if (status.isDirectory()) {
      throw new FileNotFoundException("'" + f + "' is a directory");
    }

    LOG.debug("Opening ' {} ' for reading, size: {}", f, status.getLen());
    JindoOssInputStream.OssReadContext readContext = new JindoOssInputStream.OssReadContext();
    initContext(readContext.ossCtx);
    readContext.stats = context.statistics;
    readContext.path = qualifiedPath;
    readContext.ossCtx.key = OssUtils.pathToKey(qualifiedPath);
    readContext.fileSize = status.getLen();
    // Reads use a fixed 1048576-byte buffer, whatever the bufferSize argument or this store's
    // write buffer size.
    readContext.bufferSize = 1048576;
    int bufferNum = (int) (readContext.fileSize / readContext.bufferSize);
    // totalBuffers is the ceiling of fileSize / bufferSize: 2621440 bytes gives bufferNum 2 with a
    // remainder, so 3; exactly 2097152 gives 2; an empty file gives 0.
    readContext.totalBuffers = (readContext.fileSize % readContext.bufferSize == 0) ? bufferNum: bufferNum + 1;
    readContext.timeoutInSecond = conf.getInt(Constants.OSS_FILESYSTEM_TIMEOUT_IN_SECOND, Constants.OSS_FILESYSTEM_TIMEOUT_IN_SECOND_DEFAULT);

    FSInputStream fsInputStream = new JindoOssInputStream(readContext, jbootReader);
    return new FSDataInputStream(fsInputStream);
  }

  @Override
  public boolean rename(Path srcPath, Path dstPath, boolean appendName, boolean ignoreHidden) throws IOException {
    Path qualifiedSrcPath = qualifyPath(srcPath);
    Path qualifiedDstPath = qualifyPath(dstPath);

    // An empty key, such as the bucket root, is never renamed.
    String srcKey = OssUtils.pathToKey(qualifiedSrcPath);
    if (srcKey.length() == 0) {
      return false;
    }

    // refuse to rename a path into its own subtree
    Path parent = qualifiedDstPath.getParent();
    // Walks the destination's ancestors looking for the source: src /a with dst /a/b/c reaches /a
    // and returns false, while dst /x/y runs past the root and leaves parent null. A destination
    // equal to the source is not caught here, because only strict ancestors are compared.
    while (parent != null && !qualifiedSrcPath.equals(parent)) {
      parent = parent.getParent();
    }

    if (parent != null) {
      return false;
    }

    String debugPreamble = "Renaming '" + qualifiedSrcPath + "' to '" + qualifiedDstPath + "' - ";
    OssRenameOp renameOperation = ossOpBuilder.createRenameOperation();

    boolean result = false;
    try {
      // The atomic-rename flag is only logged here; createRenameOperation reads it again from conf
      // for the operation itself.
      LOG.debug(debugPreamble + " enable atomic rename " +
          conf.getBoolean(Constants.OSS_ATOMIC_RENAME_ENABLE, Constants.OSS_ATOMIC_RENAME_DEFAULT));
      result = renameOperation.rename(qualifiedSrcPath.toString(), qualifiedDstPath.toString(), appendName, ignoreHidden);
    } catch (java.nio.file.FileAlreadyExistsException e) {
      result = false;
    }

    return result;
  }

  @Override
  public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
    // Returns null when block locations are disabled, and listLocatedStatus turns that null into a
    // single localhost location.
    if (!enableBlockLocation) {
      return null;
    }

    Path qualifiedPath = file.getPath().makeQualified(context.uri, context.workingDir);
    String path = Utils.pathToJindoPath(qualifiedPath);
    if (file == null) {
      LOG.debug("getFileBlockLocations({}, {}, {}) returned null", path, start, len);
      return null;
    }

    // Only OssFileStatus carries the etag that is passed to the block lookup.
    if (!(file instanceof OssFileStatus)) {
      LOG.warn("FileStatus is not OssFileStatus for path {}, cannot getFileBlockLocations", path);
      return null;
    }

    OssFileStatus ossFileStatus = (OssFileStatus) file;
    String etag = ossFileStatus.getEtag();
    LOG.debug("GetFileBlockLocations start : {}, {}, {}, {}, {}", path, etag, start, len, logicBlockSize);
    BlockInfoList list = null;

    try {
      list = context.ossFileletSystem.getFileBlockLocations(path, etag, start, len, logicBlockSize);
      LOG.debug("GetFileBlockLocations end : {}, {}, {}, {} returned {}", path, start, len, logicBlockSize,
          list == null ? null : list.blocksLength());

      // The block list lives in a pooled buffer, so it is fully converted to BlockLocation objects
      // before finally returns that buffer.
      return getBlockLocation(list, file.getLen());
    } finally {
      if (list != null) {
        JbootBufferFactory.returnBuffer(list.getByteBuffer());
      }
    }
  }

  /**
   * Converts each BlockInfo into a BlockLocation, resolving every host:port string through DNS;
   * returns null for a null or empty list.
   */
  private BlockLocation[] getBlockLocation(BlockInfoList list, long fileSize) {
    if (list != null && list.blocksLength() > 0) {
      BlockLocation[] blockLocations = new BlockLocation[list.blocksLength()];

      for (int i = 0; i < list.blocksLength(); i++) {
        BlockInfo info = list.blocks(i);

        List<String> hosts = new ArrayList<>();
        List<String> names = new ArrayList<>();

        StringList blockHosts = StringList.getRootAsStringList(info.locationsAsByteBuffer());
        for (int j = 0; j < blockHosts.stringsLength(); j++) {
          String hostAndPort = blockHosts.strings(j);

          String[] hostPort = hostAndPort.split(":");
          String hostName = hostPort[0];
          // An entry without a colon gets port 6101.
          String port = hostPort.length > 1 ? hostPort[1] : "6101";

          String host, ip;
          try {
            InetAddress addr = InetAddress.getByName(hostName);
            ip = addr.getHostAddress();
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
        // Each block's length is its distance to end of file, capped at logicBlockSize: for a
        // 314572800-byte file with 134217728-byte blocks, the block starting at 268435456 gets
        // length 46137344.
        long blockLength = Math.min(remainingSize, logicBlockSize);

        blockLocations[i] = new BlockLocation(names.toArray(new String[blockHosts.stringsLength()]),
            hosts.toArray(new String[blockHosts.stringsLength()]), blockOffset, blockLength);
      }

      return blockLocations;
    }

    return null;
  }

  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    // None of the extended-attribute operations is supported; each of the six overrides throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public List<String> listXAttrs(Path path) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public void removeXAttr(Path path, String name) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support removeXAttr");
  }

  @Override
  public void checkPermission(Path path, FsAction mode) throws IOException {
    // The path is qualified against context.uri rather than finalUri. The requested FsAction is
    // sent as its ordinal; the boolean answer is only logged, and only an IOException from the
    // filelet system reaches the caller.
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);
    boolean result = false;

    try {
      LOG.debug("checkPermission for path {}", key);
      result = context.ossFileletSystem.checkPermission(key, false, (short) 0, (short) mode.ordinal());
    } catch (IOException e) {
      throw e;
    } finally {
      LOG.info("checkPermission for path {} result {}", key, result);
    }
  }

  @Override
  public void setPermission(Path p, FsPermission permission) {
    // Permission and ownership changes are not supported; these four overrides each throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support setPermission");
  }

  @Override
  public void processPermissionDelta(Path path, short permission, short permissionDelta, boolean recursive) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support processPermissionDelta");
  }

  @Override
  public void setOwner(Path path, String username, String groupName, boolean recursive) throws IOException {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support processPermissionDelta");
  }

  @Override
  public void setOwner(Path p, String username, String groupName) {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " doesn't support setOwner");
  }

  @Override
  public ContentSummary getContentSummaryCore(Path path) throws IOException {
    Path qualifiedPath = qualifyPath(path);
    String key = Utils.pathToJindoPath(qualifiedPath);

    FileletSummary fileletSummary = null;
    try {
      // The filelet system computes the summary in batches of contentSummaryBatchCount. File
      // length is reported both as length and as space consumed, with -1 for both quotas, and a
      // null summary yields an empty ContentSummary.
      fileletSummary = context.ossFileletSystem.getContentSummary(key, contentSummaryBatchCount);
      if (fileletSummary != null) {
        return new ContentSummary(fileletSummary.fileLength(), fileletSummary.fileCount(),
            fileletSummary.directoryCount(), -1, fileletSummary.fileLength(), -1);
      }
    } finally {
      if (fileletSummary != null && fileletSummary.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(fileletSummary.getByteBuffer());
      }
    }

    return new ContentSummary();
  }


  @Override
  public void close() throws IOException {
    // Adds no cleanup of its own beyond the superclass.
    super.close();
  }

  @Override
  public Boolean isMagicCommitEnabled() {
    // Reflects the configuration flag read in the constructor.
    return magicEnabled;
  }

  //
  // Transform core context to OssOpContext
  //
  private void initContext(OssOpContext ossOpContext) {
    // Every operation context receives the same filelet system, configuration and statistics as
    // this store.
    ossOpContext.ossFileletSystem = context.ossFileletSystem;
    ossOpContext.conf = conf;
    ossOpContext.stats = context.statistics;
  }

  /**
   * Exposes the builder so code outside the store can create operations wired like this store's
   * own.
   */
  public OssOpBuilder getOssOpBuilder() {
    return ossOpBuilder;
  }

  /**
   * A non-static inner class, so each factory method reads this store's current conf and fs and
   * builds a fresh context per operation; nothing is cached between calls.
   */
  public class OssOpBuilder {
    public OssRenameOp createRenameOperation() {
      OssRenameOp.OssRenameContext context = new OssRenameOp.OssRenameContext();
      initContext(context);

      // The copy-size threshold and the atomic-rename flag are read from conf again for every
      // rename.
      context.maxSimpleCopySize = conf.getLong(Constants.OSS_COPY_SIMPLE_MAX_BYTE, Constants.OSS_COPY_SIMPLE_MAX_BYTE_DEFAULT);
      context.atomicRename = conf.getBoolean(Constants.OSS_ATOMIC_RENAME_ENABLE, Constants.OSS_ATOMIC_RENAME_DEFAULT);

      return new OssRenameOp(context);
    }

    public OssDeleteOp createDeleteOperation() {
      OssOpContext context = new OssOpContext();
      initContext(context);

      // Delete, list and status operations also receive the owning FileSystem, which the rename
      // operation does not.
      return new OssDeleteOp(context, fs);
    }

    public OssListStatusOp createListStatusOperation() {
      OssOpContext context = new OssOpContext();
      initContext(context);

      return new OssListStatusOp(context, fs);
    }

    public OssGetFileStatusOp createGetFileStatusOperation() {
      OssOpContext context = new OssOpContext();
      initContext(context);

      return new OssGetFileStatusOp(context, fs);
    }
  }

  public OssFileletSystem getOssFileletSystem() {
    // Returns the context's system directly, so callers share the same instance this store uses.
    return context.ossFileletSystem;
  }
}
