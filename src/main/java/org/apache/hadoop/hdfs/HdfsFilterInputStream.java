package org.apache.hadoop.hdfs;

import com.alibaba.jfs.JfsStreamCache;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.FSFilterInputStream;
import org.apache.hadoop.fs.FileStatus;

/**
 * The filter stream of FSFilterInputStream over a DFSInputStream, which it also keeps as dfsIn.
 */
public class HdfsFilterInputStream extends FSFilterInputStream {
  protected DFSInputStream dfsIn;

  public boolean init(DFSInputStream in, FileStatus status, int streamTaskMaxSize,
      int writeTaskMaxSize, AtomicInteger inputCounter, JfsStreamCache streamCache)
      throws IOException {
    // dfsIn is set before super.init and is the same stream as fsIn, so subclasses have the
    // DFSInputStream type without a cast.
    this.dfsIn = in;
    return super.init(in, status, streamTaskMaxSize, writeTaskMaxSize, inputCounter, streamCache);
  }
}
