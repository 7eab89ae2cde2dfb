package org.apache.hadoop.fs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.util.Progressable;

/**
 * The AbstractFileSystem of hdfs:// for FileContext, done by a DistributedFileSystem of its own;
 * open answers the DistributedFileSystem's stream as an FSDataInputStream, so that a subclass can
 * hand back a stream of its own.
 */
public class JindoHdfs extends DelegateToFileSystem {

  public JindoHdfs(URI theUri, Configuration conf) throws IOException, URISyntaxException {
    // The final true requires an authority, so an hdfs URI with no host is refused; only the hdfs
    // scheme is accepted.
    super(theUri, new DistributedFileSystem(), conf, HdfsConstants.HDFS_URI_SCHEME, true);
  }

  @Override
  public HdfsDataOutputStream createInternal(Path f, EnumSet<CreateFlag> flag,
      FsPermission absolutePermission, int bufferSize, short replication, long blockSize,
      Progressable progress, Options.ChecksumOpt checksumOpt, boolean createParent)
      throws IOException {
    // The cast holds only while the DistributedFileSystem creates an HdfsDataOutputStream; callers
    // then get that type without a cast of their own.
    return (HdfsDataOutputStream) super.createInternal(f, flag, absolutePermission, bufferSize,
        replication, blockSize, progress, checksumOpt, createParent);
  }
}
