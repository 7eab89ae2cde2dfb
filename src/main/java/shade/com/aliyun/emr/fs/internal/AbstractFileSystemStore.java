/*
 * Defines the abstract contract a storage backend fulfils for a Hadoop FileSystem. The contract
 * covers opening and creating streams, status lookups, rename, delete, listing, directory
 * creation, block locations, extended attributes, permissions, ownership and content summaries. A
 * subclass gets the owning FileSystem, its Configuration and a Context at construction and uses
 * them in its implementations. The Context is held by reference, so setStatistics changes the
 * statistics seen by every holder of that same Context. Only close and setStatistics have bodies
 * here.
 */
package shade.com.aliyun.emr.fs.internal;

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
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

public abstract class AbstractFileSystemStore {

  protected Configuration conf;
  protected FileSystem fs;
  /**
   * 8 * 1024 * 1024 = 8388608 bytes, shared with subclasses as a protected constant.
   */
  protected static final int BLOCKLET_SIZE = 8  * 1024 * 1024;

  private Context context;

  /**
   * Mutable holder of per-filesystem values: base URI, working directory, I/O statistics and a
   * name for logging; its fields are public and are filled in by whoever builds it.
   */
  public static class Context {
    public URI uri;
    public Path workingDir;
    public FileSystem.Statistics statistics;
    public String logName;
  }

  /**
   * Stores all three references without copying or null checks, so later changes made through the
   * same Context object are visible to this store.
   */
  public AbstractFileSystemStore(FileSystem fs, Configuration conf, Context context) {
    this.fs = fs;
    this.conf = conf;
    this.context = context;
  };

  public abstract FSDataInputStream open(
      Path path, int bufferSize) throws IOException;

  public abstract FSDataOutputStream create(
      Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress,
      String customBlockSizeMB) throws IOException;

  public abstract FileStatus getFileStatus(
      Path path) throws IOException;

  public abstract boolean rename(Path src, Path dst,
                                 boolean appendName, boolean ignoreHidden)
      throws IOException;

  public abstract boolean delete(
      Path path, boolean recursive, boolean ignoreHidden) throws IOException;

  public abstract FileStatus[] listStatus(
      Path path, boolean recursive, boolean isCmd) throws IOException;

  public abstract RemoteIterator<LocatedFileStatus> listLocatedStatus(
      Path path, final PathFilter filter) throws IOException;

  public abstract boolean mkdirs(Path path, FsPermission permission) throws IOException;

  public abstract BlockLocation[] getFileBlockLocations(
      FileStatus file, long start, long len) throws IOException;

  public abstract byte[] getXAttr(Path path, String name)
      throws IOException;

  public abstract Map<String, byte[]> getXAttrs(Path path) throws IOException;

  public abstract Map<String, byte[]> getXAttrs(Path path, List<String> names)
      throws IOException;

  public abstract void setXAttr(Path path, String name, byte[] value)
      throws IOException;

  public abstract List<String> listXAttrs(Path path) throws IOException;

  public abstract void removeXAttr(Path path, String name) throws IOException;

  public abstract void checkPermission(Path path, FsAction action) throws IOException;

  public abstract void setPermission(
      Path path, FsPermission permission) throws IOException;

  public abstract void processPermissionDelta(
      Path path, short ownerDelta, short groupDelta, boolean recursive) throws IOException;

  public abstract void setOwner(
      Path path, String username, String groupname, boolean recursive) throws IOException;

  public abstract void setOwner(
      Path path, String username, String groupname) throws IOException;

  public abstract ContentSummary getContentSummaryCore(Path p)
      throws IOException;

  /**
   * The default does nothing; subclasses override it to release whatever they hold.
   */
  public void close() throws IOException {
  }

  /**
   * Writes into the shared Context rather than a field of this store, so the new statistics object
   * replaces the old one for every holder of that Context.
   */
  public void setStatistics(FileSystem.Statistics stats) {
    context.statistics = stats;
  }

  /**
   * Declared with the boxed Boolean, so a caller that unboxes the result must allow for null.
   */
  public abstract Boolean isMagicCommitEnabled();
}
