package shade.com.aliyun.emr.fs.hdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.jboot.JbootBlockletWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shade.com.aliyun.emr.fs.hdfs.task.CloseStreamWriterAsyncTask;
import shade.com.aliyun.emr.fs.hdfs.task.HdfsBlockletAsyncTask;

/**
 * hdfs:// with the read cache over a real HDFS (MiniDFSCluster), the cache served by the native
 * stand-in's default stream-cache namespace.
 */
public class JindoHdfsFileSystemTest {
  static MiniDFSCluster cluster;
  static URI uri;

  @BeforeClass
  public static void startHdfs() throws Exception {
    File base = new File("target/" + JindoHdfsFileSystemTest.class.getSimpleName());
    // Removes the previous run's cluster data, so each run starts with an empty file system.
    FileUtils.deleteDirectory(base);
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.getAbsolutePath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    uri = cluster.getURI();
  }

  @AfterClass
  public static void stopHdfs() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  static Configuration cacheConf() {
    // Copies the running cluster's configuration so the client reaches its namenode, then layers
    // the cache settings on top.
    Configuration conf = new Configuration(cluster.getConfiguration(0));
    conf.set("fs.hdfs.impl", JindoHdfsFileSystem.class.getName());
    conf.set("fs.hdfs.cache.nameservices", uri.toString());
    return conf;
  }

  public static byte[] write(FileSystem fs, Path file, int size) throws Exception {
    byte[] data = new byte[size];
    // Seeding Random with the size makes the data the same on every run for a given size.
    new Random(size).nextBytes(data);
    try (FSDataOutputStream out = fs.create(file)) {
      out.write(data);
    }
    return data;
  }

  static byte[] readAll(FileSystem fs, Path file, int size) throws Exception {
    byte[] read = new byte[size];
    try (FSDataInputStream in = fs.open(file)) {
      // Fails the test if the read went to a plain HDFS stream rather than the caching one.
      assertTrue(in instanceof JindoHdfsDataInputStream);
      in.readFully(read);
    }
    return read;
  }

  /** The first close waits for the fill of the cache, which takes a few seconds. */
  @Test(timeout = 30000)
  public void secondReadIsServedFromTheCache() throws Exception {
    // newInstance skips Hadoop's FileSystem cache, so this instance is built from cacheConf rather
    // than being one made earlier with another configuration.
    FileSystem fs = FileSystem.newInstance(uri, cacheConf());
    Path file = new Path(uri + "/cached/data.bin");
    // 1536 KiB + 77 is 1,572,941 bytes: more than 1 MiB and not a multiple of 1 KiB.
    byte[] data = write(fs, file, 1536 * 1024 + 77);
    // Hadoop's byte counters for the hdfs scheme on JindoHdfsFileSystem; the difference between
    // two readings gives the bytes read from HDFS in that phase.
    FileSystem.Statistics hdfsReads = FileSystem.getStatistics("hdfs", JindoHdfsFileSystem.class);

    long before = hdfsReads.getBytesRead();
    assertArrayEquals(data, readAll(fs, file, data.length));
    // The first read comes entirely from HDFS, with every byte read once.
    assertEquals(data.length, hdfsReads.getBytesRead() - before);
    File entry = new File(System.getProperty("jboot.standin.root"),
        "jsc/stream-cache/" + file.toString().replace("//", "_").replace("/", "-").replace(":", "_"));
    // File "0" under the entry must hold all 1,572,941 bytes after the first read.
    assertEquals(data.length, new File(entry, "0").length());

    before = hdfsReads.getBytesRead();
    assertArrayEquals(data, readAll(fs, file, data.length));
    byte[] part = new byte[1000];
    try (FSDataInputStream in = fs.open(file)) {
      // A positional read of 1000 bytes covering offsets 1,048,076 to 1,049,075, which crosses the
      // 1 MiB mark.
      in.readFully(1024 * 1024 - 500, part);
    }
    assertArrayEquals(Arrays.copyOfRange(data, 1024 * 1024 - 500, 1024 * 1024 + 500), part);
    // Neither the second full read nor the positional read adds any HDFS bytes, so both were
    // served from the cache.
    assertEquals(0, hdfsReads.getBytesRead() - before);
  }

  @Test
  public void fileContextThroughHdfs() throws Exception {
    Configuration conf = cacheConf();
    // FileContext goes through AbstractFileSystem, so the hdfs scheme must be mapped to HDFS there
    // as well.
    conf.set("fs.AbstractFileSystem.hdfs.impl", HDFS.class.getName());
    FileContext fc = FileContext.getFileContext(uri, conf);
    Path file = new Path(uri + "/fc/file");
    // createParent makes /fc on the way, since it does not exist yet.
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), Options.CreateOpts.createParent())) {
      out.write("via FileContext".getBytes());
    }
    // "via FileContext" is 15 bytes, the exact length read back.
    byte[] read = new byte[15];
    try (FSDataInputStream in = fc.open(file)) {
      assertTrue(in instanceof JindoHdfsDataInputStream);
      in.readFully(read);
    }
    assertEquals("via FileContext", new String(read));
    // listStatus through fc.util() sees only the one file written.
    assertEquals(1, fc.util().listStatus(new Path(uri + "/fc")).length);
  }

  @Test
  public void outputWrapping() throws Exception {
    Configuration conf = cacheConf();
    // Turns on wrapping of created streams, which the instanceof check below relies on.
    conf.setBoolean("fs.hdfs.cache.output", true);
    FileSystem fs = FileSystem.newInstance(uri, conf);
    Path file = new Path(uri + "/out/data.bin");
    byte[] data = new byte[300 * 1024];
    new Random(1).nextBytes(data);
    try (FSDataOutputStream out = fs.create(file)) {
      // Fails unless create returned the wrapping output stream.
      assertTrue(out instanceof JindoHdfsDataOutputStream);
      out.write(data);
    }
    assertArrayEquals(data, readAll(fs, file, data.length));
  }

  @Test
  public void httpHookIsCalledOnUncachedReads() throws Exception {
    AtomicInteger posts = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back from getAddress to build the
    // hook's URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Counts only POST requests; a request with any other method is still answered.
      if ("POST".equals(exchange.getRequestMethod())) {
        posts.incrementAndGet();
      }
      // A length of -1 sends a 200 with no body, so the hook gets its reply without a body to
      // read.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      Configuration conf = cacheConf();
      conf.set("fs.hdfs.cache.hook.impl", JindoHttpControlStreamHook.class.getName());
      conf.set("fs.hdfs.cache.hook.http.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      // 64 KiB buffers split the 200 KiB file below into three full buffers and one of 8 KiB.
      conf.setLong("fs.hdfs.cache.buffer.size", 64 * 1024);
      FileSystem fs = FileSystem.newInstance(uri, conf);
      Path file = new Path(uri + "/hook/data.bin");
      byte[] data = write(fs, file, 200 * 1024);
      assertArrayEquals(data, readAll(fs, file, data.length));
      // The expected 4 equals the number of buffer-sized pieces counted above for this uncached
      // read.
      assertEquals(4, posts.get());
    } finally {
      // Stops the server even when an assertion fails.
      server.stop(0);
    }
  }

  /** Seeking to the end of a file of whole buffers; a positional read past the end of a cached file. */
  @Test(timeout = 30000)
  public void endOfFile() throws Exception {
    Configuration conf = cacheConf();
    // With 64 KiB buffers, the 128 KiB file below is exactly two buffers, so its end falls on a
    // buffer boundary.
    conf.setLong("fs.hdfs.cache.buffer.size", 64 * 1024);
    FileSystem fs = FileSystem.newInstance(uri, conf);
    Path whole = new Path(uri + "/eof/whole.bin");
    write(fs, whole, 128 * 1024);
    try (FSDataInputStream in = fs.open(whole)) {
      // Reads one byte first so the stream has started before the seek.
      in.read();
      // Seeking to exactly the file length is allowed: getPos reports that position and the next
      // read returns -1 rather than failing.
      in.seek(128 * 1024);
      assertEquals(128 * 1024, in.getPos());
      assertEquals(-1, in.read());
    }
    Path part = new Path(uri + "/eof/part.bin");
    byte[] data = write(fs, part, 100 * 1024);
    // Reads the whole 100 KiB once, so the later positional read runs against a cached file.
    readAll(fs, part, data.length);
    try (FSDataInputStream in = fs.open(part)) {
      // Asks for 20 bytes starting 10 before the end, which runs 10 bytes past it and must give
      // EOFException rather than a short read.
      assertThrows(EOFException.class, () -> in.readFully(data.length - 10, new byte[20]));
    }
  }

  /** The cache writer closed while a fill holds its read lock, and a fill that runs after it. */
  @Test
  public void cacheWriterClosedUnderAFill() throws Exception {
    Path file = new Path(uri + "/late/data.bin");
    write(FileSystem.newInstance(uri, cacheConf()), file, 1000);
    // A writer on the stream-cache namespace for this one file, built directly so the test
    // controls when it closes.
    JbootBlockletWriter writer = new JbootBlockletWriter(UserGroupInformation.getCurrentUser(), "jsc://stream-cache/late");
    // The thread takes the read lock and ends without unlocking it, so after join the lock stays
    // held, as it would be during a fill.
    Thread fill = new Thread(() -> writer.getWriterLock().readLock().lock());
    fill.start();
    fill.join();
    // Closes the writer while the read lock is still held; the assertion after it requires the
    // close to finish anyway.
    new CloseStreamWriterAsyncTask(writer, "late", 100).closeWriter(100);
    assertTrue(writer.isClose());
    // A fill task for the file, created and run only after its writer has closed.
    HdfsBlockletAsyncTask late = new HdfsBlockletAsyncTask(file.toString(), writer, 0, 1000, cacheConf());
    late.run();
    // in is private, so reflection reads the task's input stream to check its state after run.
    Field in = HdfsBlockletAsyncTask.class.getDeclaredField("in");
    in.setAccessible(true);
    // The test expects that stream to throw IOException on read after the late run.
    assertThrows(IOException.class, () -> ((FSDataInputStream) in.get(late)).read());
  }

  /** Built by hand, since JindoHdfsDataOutputStream writes to the inner stream of the one it wraps. */
  @Test
  public void hflushCoversBufferedBytes() throws Exception {
    Configuration conf = cacheConf();
    FileSystem fs = FileSystem.newInstance(uri, conf);
    Path file = new Path(uri + "/sync/data.bin");
    // The namenode, source path and configuration are set before init, which takes the
    // DFSOutputStream wrapped inside the stream that fs.create returns.
    JindoHdfsOutputStream out = new JindoHdfsOutputStream();
    out.setNamenode(uri);
    out.setSrc(file.toString());
    out.setConf(conf);
    // init must return true, or the test stops here.
    assertTrue(out.init((DFSOutputStream) fs.create(file).getWrappedStream()));
    out.write("abc".getBytes());
    // hflush runs before any close; the 3-byte read right after shows that the buffered "abc"
    // reached HDFS readers.
    out.hflush();
    assertEquals("abc", new String(readAll(fs, file, 3)));
    // Closed only after the read, so close flushing the bytes can't be what satisfies the check
    // above.
    out.close();
  }
}
