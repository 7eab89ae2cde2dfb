package shade.com.aliyun.emr.fs.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsFileletSystem;

import shade.com.aliyun.emr.fs.jfs.JindoFileSystem;
import shade.com.aliyun.emr.fs.jfs.JindoFileSystemTest;

/**
 * oss:// and the object-store backed (mode 0) jfs:// namespace on the native stand-in.
 */
public class JindoOssFileSystemTest {
  static final String ROOT = "oss://bucket/" + JindoOssFileSystemTest.class.getSimpleName() + "/";
  /**
   * CACHED names the namespace "cached", which cacheModeWithBufferPool also queries directly by
   * that name.
   */
  static final String CACHED = "jfs://cached/" + JindoOssFileSystemTest.class.getSimpleName() + "/";

  @BeforeClass
  public static void clean() throws Exception {
    // Both roots are cleared, and a false result for a root that does not exist is ignored.
    for (String root : new String[] {ROOT, CACHED}) {
      FileSystem.get(URI.create(root), new Configuration()).delete(new Path(root), true);
    }
  }

  /** Writes, lists, reads back, renames and deletes a tree several read buffers long. */
  static void roundTrip(FileSystem fs, String root) throws Exception {
    // 9 MiB plus 77 bytes; the later 64-byte positional read runs from 1 MiB - 10 to 1 MiB + 54,
    // crossing the 1 MiB boundary.
    byte[] data = JindoFileSystemTest.randomBytes(9 * 1024 * 1024 + 77);
    Path file = new Path(root + "round/dir/big.bin");
    assertTrue(fs.mkdirs(file.getParent()));
    try (FSDataOutputStream out = fs.create(file)) {
      out.write(data);
    }
    // The new directory holds only big.bin, so entry 0 is that file, and its length must already
    // reflect the closed write.
    assertEquals(data.length, fs.listStatus(file.getParent())[0].getLen());
    byte[] read = new byte[data.length];
    try (FSDataInputStream in = fs.open(file)) {
      // Hadoop's IOUtils.readFully loops until the buffer is full; the positional read after it
      // does not depend on the stream position.
      IOUtils.readFully(in, read, 0, read.length);
      byte[] part = new byte[64];
      in.readFully(1024 * 1024 - 10, part);
      assertArrayEquals(Arrays.copyOfRange(data, 1024 * 1024 - 10, 1024 * 1024 + 54), part);
    }
    assertArrayEquals(data, read);
    // Renaming the directory carries its file along, so the summary of round still counts
    // data.length bytes.
    assertTrue(fs.rename(new Path(root + "round/dir"), new Path(root + "round/moved")));
    assertEquals(data.length, fs.getContentSummary(new Path(root + "round")).getLength());
    assertTrue(fs.delete(new Path(root + "round"), true));
    assertFalse(fs.exists(new Path(root + "round")));
  }

  @Test
  public void ossRoundTrip() throws Exception {
    roundTrip(FileSystem.newInstance(URI.create(ROOT), new Configuration()), ROOT);
  }

  @Test
  public void cacheModeJfsRoundTrip() throws Exception {
    roundTrip(FileSystem.newInstance(URI.create(CACHED), new Configuration()), CACHED);
  }

  /** The namespace mode stays known after the pooled reply that carried it is used again. */
  @Test
  public void cacheModeWithBufferPool() throws Exception {
    Configuration conf = new Configuration();
    conf.setBoolean("fs.jfs.cache.buffer.pool", true);
    // The reply size for the "cached" namespace, so the allocation below asks for the same
    // capacity and can be handed that reused buffer.
    int size = new JfsFileletSystem().getNamespaceInfo("cached").getByteBuffer().capacity();
    try {
      JindoFileSystem cached = (JindoFileSystem) FileSystem.newInstance(URI.create(CACHED), conf);
      byte[] other = new byte[size];
      Arrays.fill(other, (byte) 1);
      // If the pool returns the buffer that carried the namespace reply, this fills it with ones;
      // isCacheMode must still report true.
      JbootBufferFactory.allocateBuffer(size).put(other);
      assertTrue(cached.isCacheMode());
    } finally {
      // Turns the factory's pool off again even on failure, so later tests do not run with pooled
      // buffers.
      JbootBufferFactory.setUsePool(false);
    }
  }

  @Test
  public void createWithStorageOptionAndFileContext() throws Exception {
    JindoOssFileSystem fs = (JindoOssFileSystem) FileSystem.newInstance(URI.create(ROOT), new Configuration());
    // The create overload that takes a storage option string; the 10 bytes of "infrequent" are
    // checked through getFileStatus.
    try (FSDataOutputStream out = fs.create(new Path(ROOT + "option/ia.txt"), "ia")) {
      out.write("infrequent".getBytes());
    }
    assertEquals(10, fs.getFileStatus(new Path(ROOT + "option/ia.txt")).getLen());

    FileContext fc = FileContext.getFileContext(URI.create(ROOT), new Configuration());
    Path file = new Path(ROOT + "fc/file");
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), org.apache.hadoop.fs.Options.CreateOpts.createParent())) {
      out.write("via OSS".getBytes());
    }
    // 7 is the length of "via OSS".
    byte[] read = new byte[7];
    try (FSDataInputStream in = fc.open(file)) {
      in.readFully(read);
    }
    assertEquals("via OSS", new String(read));
  }

  @Test
  public void trash() throws Exception {
    Configuration conf = new Configuration();
    conf.setLong("fs.trash.interval", 5);
    JindoOssFileSystem fs = (JindoOssFileSystem) FileSystem.newInstance(URI.create(ROOT), conf);
    Path file = new Path(ROOT + "trash/doomed");
    fs.create(file).close();
    assertTrue(fs.moveToAppropriateTrash(file));
    assertFalse(fs.exists(file));
    assertTrue(fs.exists(new Path(fs.getTrashRoot(file), "Current" + file.toUri().getPath())));

    Path src = new Path(ROOT + "trash/src");
    Path dst = new Path(ROOT + "trash/dst");
    fs.create(new Path(src, "a")).close();
    // With dst/src already present, renameFiles is expected to fail when its third argument is
    // true and succeed when it is false.
    fs.mkdirs(new Path(dst, "src"));
    assertFalse(fs.renameFiles(src, dst, true));
    assertTrue(fs.renameFiles(src, dst, false));
    assertFalse(fs.exists(src));
    assertTrue(fs.deleteFiles(dst));
    assertFalse(fs.exists(dst));
  }

  @Test
  public void errorPaths() throws Exception {
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), new Configuration());
    try {
      fs.getFileStatus(new Path(ROOT + "errors/missing"));
      fail();
    } catch (FileNotFoundException expected) {
    }
    try {
      fs.open(new Path(ROOT + "errors/missing"));
      fail();
    } catch (FileNotFoundException expected) {
    }
    Path dir = new Path(ROOT + "errors/dir");
    fs.create(new Path(dir, "f")).close();
    // Renaming a directory into its own subtree returns false.
    assertFalse(fs.rename(dir, new Path(dir, "inside")));
    try {
      // mkdirs over an existing file throws FileAlreadyExistsException rather than returning
      // false.
      fs.mkdirs(new Path(dir, "f"));
      fail();
    } catch (FileAlreadyExistsException expected) {
    }
  }
}
