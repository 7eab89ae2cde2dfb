package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.Syncable;

/**
 * An output stream over a DFSOutputStream, out, that passes every call through to it. It holds
 * what the caching stream is created with: the configuration, the file system URI (namenode) and
 * the path (src).
 */
public class HdfsFilterOutputStream extends OutputStream implements Syncable, CanSetDropBehind {
  protected Configuration conf;
  protected URI namenode;
  protected String src;
  /**
   * init must run before any call that uses out, because until then out is null.
   */
  protected DFSOutputStream out;

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public void setNamenode(URI namenode) {
    this.namenode = namenode;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public boolean init(DFSOutputStream out) throws IOException {
    this.out = out;
    return true;
  }

  public DFSOutputStream getWrappedStream() {
    return out;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  @Override
  public void setDropBehind(Boolean dropCache) throws IOException, UnsupportedOperationException {
    out.setDropBehind(dropCache);
  }

  /**
   * The Hadoop 2 name of hflush.
   */
  public void sync() throws IOException {
    // This goes through hflush of this class, so a subclass override applies to sync too. Data
    // reaches the datanodes but is not forced to disk as hsync does.
    hflush();
  }

  @Override
  public void hflush() throws IOException {
    out.hflush();
  }

  @Override
  public void hsync() throws IOException {
    out.hsync();
  }
}
