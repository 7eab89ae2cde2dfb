package shade.com.aliyun.emr.fs.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsFileSystemTest.write;

import com.alibaba.jboot.JbootBlockletWriter;

import java.io.File;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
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
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

import shade.com.aliyun.emr.fs.proxy.task.WriteBlockletTask;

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

  /**
   * Builds a new Configuration on each call, so a test's changes such as buffer size or the
   * AbstractFileSystem impl stay in that test.
   */
  static Configuration proxyConf() {
    Configuration conf = new Configuration();
    conf.set("fs.file.impl", JindoProxyFileSystem.class.getName());
    conf.set("fs.jindo.file.impl", LocalFileSystem.class.getName());
    conf.set("fs.proxy.cache.nameservices", "file:///");
    return conf;
  }

  /**
   * Sums bytes read by every file-scheme FileSystem; an unchanged total means the read never
   * reached local disk.
   */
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
      // Checks that the proxy wrapped the stream, and closes it even when the read fails.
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
    // 1.5 MiB + 77 bytes spans more than one 1 MiB buffer and ends mid-buffer.
    byte[] data = new byte[1536 * 1024 + 77];
    new Random(3).nextBytes(data);
    try (FSDataOutputStream out = fs.create(file)) {
      out.write(data);
    }
    // The first read fills the cache; its close waits for the fill, so the second read finds the
    // cache complete.
    assertArrayEquals(data, readAll(fs.open(file), data.length));
    FSDataInputStream in = fs.open(file);
    long before = localBytesRead();
    assertArrayEquals(data, readAll(in, data.length));
    assertEquals(0, localBytesRead() - before);
  }

  @Test
  public void fileContextThroughJpfs() throws Exception {
    Configuration conf = proxyConf();
    // FileContext resolves through the AbstractFileSystem impl, set apart from fs.file.impl.
    conf.set("fs.AbstractFileSystem.file.impl", JPFS.class.getName());
    FileContext fc = FileContext.getFileContext(URI.create(ROOT), conf);
    Path file = new Path(ROOT + "fc/file");
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), Options.CreateOpts.createParent())) {
      out.write("via FileContext".getBytes());
    }
    assertEquals("via FileContext", new String(readAll(fc.open(file), 15)));
  }

  /**
   * A positional read that misses the cache fills the 8 MB cache block that holds it; one at the
   * end of the file served from the cache finds the end.
   */
  @Test(timeout = 60000)
  public void positionalReadsFillTheCacheAndFindTheEnd() throws Exception {
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), proxyConf());
    Path file = new Path(ROOT + "cached/blocks.bin");
    // 9 MiB spans cache block 0 (the first 8 MB) and part of block 1.
    byte[] data = write(fs, file, 9 << 20);
    try (FSDataInputStream in = fs.open(file)) {
      // Misses at 0 and at 8.5 MiB fill both cache blocks, so the full read below needs no local
      // bytes.
      in.read(0, new byte[16], 0, 16);
      // buffer 8 of the 1 MB buffers, in cache block 1
      in.read((8 << 20) + (1 << 19), new byte[16], 0, 16);
    }
    FSDataInputStream in = fs.open(file);
    long before = localBytesRead();
    // Reading at the file length returns -1 from the cache without touching local disk.
    assertEquals(-1, in.read(data.length, new byte[16], 0, 16));
    assertArrayEquals(data, readAll(in, data.length));
    assertEquals(0, localBytesRead() - before);
  }

  /** Positional reads leave the position alone, and a seek to the end of the file reads nothing. */
  @Test
  public void sequentialReadsAroundPositionalReadsAndSeeks() throws Exception {
    Configuration conf = proxyConf();
    // 1024-byte buffers split the 2048-byte file in two, so the read at 1500 lands in the buffer
    // after the current position.
    conf.setLong("fs.proxy.cache.buffer.size", 1024);
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), conf);
    Path file = new Path(ROOT + "cached/position.bin");
    byte[] data = write(fs, file, 2048);
    byte[] read = new byte[100];
    try (FSDataInputStream in = fs.open(file)) {
      assertTrue(in instanceof JindoDataInputStream);
      in.readFully(read, 0, 10);
      in.readFully(1500, read);
      // The positional read left the position at 10.
      assertEquals(10, in.getPos());
      in.readFully(read);
      assertArrayEquals(Arrays.copyOfRange(data, 10, 110), read);
      // Seeking to exactly the file length is allowed; the next read returns -1.
      in.seek(2048);
      assertEquals(-1, in.read());
    }
  }

  /** Closing takes the proxy out of the FileSystem cache, so the next get makes a new one. */
  @Test
  public void closedProxyLeavesTheFileSystemCache() throws Exception {
    // A user of its own gives a FileSystem cache key no other test shares; both gets run as that
    // user, so they look up the same key.
    UserGroupInformation ugi = UserGroupInformation.createRemoteUser("proxy-close");
    PrivilegedExceptionAction<FileSystem> get = () -> FileSystem.get(URI.create(ROOT), proxyConf());
    FileSystem fs = ugi.doAs(get);
    fs.close();
    assertNotSame(fs, ugi.doAs(get));
  }

  /** A cache fill that finds the cache writer closed closes the file it opened. */
  @Test
  public void fillAfterWriterCloseClosesItsFile() throws Exception {
    Path file = new Path(ROOT + "cached/late.bin");
    write(FileSystem.newInstance(URI.create(ROOT), proxyConf()), file, 100);
    JbootBlockletWriter writer = new JbootBlockletWriter(UserGroupInformation.getCurrentUser(), "jsc://stream-cache/late");
    // The writer is closed before the fill task runs.
    writer.close();
    new WriteBlockletTask(file.toString(), writer, 0, 100, proxyConf()).run();
    File local = new File(file.toUri()).getCanonicalFile();
    // Each /proc/self/fd entry resolves to an open file; none may resolve to the canonical local
    // file. This check needs Linux.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(local.equals(fd.getCanonicalFile()));
    }
  }
}
