package shade.com.aliyun.emr.fs.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.EnumSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The caching proxy in front of file://, its cache served by the native stand-in's default
 * stream-cache namespace.
 */
public class JindoProxyFileSystemTest {
  static final String ROOT = "file://" + new File("target/" + JindoProxyFileSystemTest.class.getSimpleName()).getAbsolutePath() + "/";

  /**
   * Also puts a plain LocalFileSystem in the FileSystem cache, where the proxy's checksum lookup
   * and Hadoop's getLocal find it.
   */
  @BeforeClass
  public static void clean() throws Exception {
    FileSystem.getLocal(new Configuration()).delete(new Path(ROOT), true);
  }

  static Configuration proxyConf() {
    Configuration conf = new Configuration();
    conf.set("fs.file.impl", JindoProxyFileSystem.class.getName());
    conf.set("fs.jindo.file.impl", LocalFileSystem.class.getName());
    conf.set("fs.proxy.cache.nameservices", "file:///");
    return conf;
  }

  static long localBytesRead() {
    long bytes = 0;
    for (FileSystem.Statistics statistics : FileSystem.getAllStatistics()) {
      bytes += statistics.getScheme().equals("file") ? statistics.getBytesRead() : 0;
    }
    return bytes;
  }

  static byte[] readAll(FSDataInputStream in, int size) throws Exception {
    byte[] read = new byte[size];
    try {
      assertTrue(in instanceof JindoDataInputStream);
      in.readFully(read);
    } finally {
      in.close();
    }
    return read;
  }

  /** The first close waits for the fill of the cache. */
  @Test(timeout = 30000)
  public void secondReadIsServedFromTheCache() throws Exception {
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), proxyConf());
    Path file = new Path(ROOT + "cached/data.bin");
    byte[] data = new byte[1536 * 1024 + 77];
    new Random(3).nextBytes(data);
    try (FSDataOutputStream out = fs.create(file)) {
      out.write(data);
    }
    assertArrayEquals(data, readAll(fs.open(file), data.length));
    FSDataInputStream in = fs.open(file);
    long before = localBytesRead();
    assertArrayEquals(data, readAll(in, data.length));
    assertEquals(0, localBytesRead() - before);
  }

  @Test
  public void fileContextThroughJpfs() throws Exception {
    Configuration conf = proxyConf();
    conf.set("fs.AbstractFileSystem.file.impl", JPFS.class.getName());
    FileContext fc = FileContext.getFileContext(URI.create(ROOT), conf);
    Path file = new Path(ROOT + "fc/file");
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), Options.CreateOpts.createParent())) {
      out.write("via FileContext".getBytes());
    }
    assertEquals("via FileContext", new String(readAll(fc.open(file), 15)));
  }
}
