package shade.com.aliyun.emr.fs.jfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

import shade.com.aliyun.emr.fs.internal.jfs.JfsFileStatus;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.InodeStatus;

/**
 * jfs:// on a block-storage namespace of the native stand-in, as Hadoop runs it.
 */
public class JindoFileSystemTest {
  /**
   * ROOT ends with a slash, so tests build paths by plain concatenation, e.g. ROOT + "round/sub".
   */
  static final String ROOT = "jfs://test/" + JindoFileSystemTest.class.getSimpleName() + "/";

  /**
   * The Random is seeded with size, so a given size gives the same bytes on every call and every
   * run, which keeps a failing comparison reproducible.
   */
  public static byte[] randomBytes(int size) {
    byte[] data = new byte[size];
    new Random(size).nextBytes(data);
    return data;
  }

  /**
   * Recursive delete of the whole root, so files left by an earlier run cannot break mkdirs,
   * rename or the -count totals; when the tree is missing, delete just returns false.
   */
  @BeforeClass
  public static void clean() throws Exception {
    FileSystem.get(URI.create(ROOT), new Configuration()).delete(new Path(ROOT), true);
  }

  /**
   * Swaps System.out for a buffer so the shell's printed output can be returned as text, and the
   * finally puts the real stdout back even when the exit-code assertion fails. A non-zero exit
   * code fails the calling test.
   */
  static String shell(Configuration conf, String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      assertEquals(0, ToolRunner.run(conf, new FsShell(), args));
    } finally {
      System.setOut(stdout);
    }
    return out.toString();
  }

  @Test
  public void fileSystemRoundTrip() throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), conf);
    Path dir = new Path(ROOT + "round/sub");
    assertTrue(fs.mkdirs(dir));
    // 9 MiB plus 123 bytes reaches past the 8 MiB offset read below and ends in an odd tail.
    byte[] data = randomBytes(9 * 1024 * 1024 + 123);
    Path file = new Path(dir, "big.bin");
    try (FSDataOutputStream out = fs.create(file)) {
      out.write(data);
    }
    byte[] read = new byte[data.length];
    try (FSDataInputStream in = fs.open(file)) {
      in.readFully(read);
      byte[] part = new byte[100];
      // The positional read covers 8 MiB - 50 up to 8 MiB + 50, straddling the 8 MiB boundary, and
      // does not move the stream position left at the end by the full read.
      in.readFully(8 * 1024 * 1024 - 50, part);
      assertArrayEquals(java.util.Arrays.copyOfRange(data, 8 * 1024 * 1024 - 50, 8 * 1024 * 1024 + 50), part);
    }
    assertArrayEquals(data, read);

    fs.setPermission(file, new FsPermission((short) 0640));
    fs.setXAttr(file, "user.color", "blue".getBytes());
    // A separate instance shows that the permission and the xattr reach the namespace and are not
    // only held in fs.
    FileSystem other = FileSystem.newInstance(URI.create(ROOT), conf);
    assertEquals((short) 0640, other.getFileStatus(file).getPermission().toShort());
    assertEquals("blue", new String(other.getXAttr(file, "user.color")));
    // The tree under round holds only big.bin, so its summed length equals data.length.
    assertEquals(data.length, other.getContentSummary(new Path(ROOT + "round")).getLength());

    BlockLocation[] blocks = fs.getFileBlockLocations(fs.getFileStatus(file), 0, data.length);
    // The whole 9 MiB file is expected to be reported as one block location.
    assertEquals(1, blocks.length);
    RemoteIterator<LocatedFileStatus> located = fs.listLocatedStatus(dir);
    // dir holds only big.bin at this point, so the first located status is that file.
    assertEquals(data.length, located.next().getBlockLocations()[0].getLength());

    Path moved = new Path(ROOT + "round/moved.bin");
    assertTrue(fs.rename(file, moved));
    assertEquals(data.length, fs.getFileStatus(moved).getLen());
    // The rename empties dir but leaves the directory itself in place.
    assertEquals(0, fs.listStatus(dir).length);
    assertTrue(fs.delete(new Path(ROOT + "round"), true));
    assertFalse(fs.exists(moved));
  }

  @Test
  public void fsShellCommands() throws Exception {
    Configuration conf = new Configuration();
    shell(conf, "-mkdir", "-p", ROOT + "shell/a");
    // Closed at once so the file exists, empty, before the shell commands act on it.
    FileSystem.get(URI.create(ROOT), conf).create(new Path(ROOT + "shell/a/f")).close();
    shell(conf, "-setfattr", "-n", "user.k", "-v", "v1", ROOT + "shell/a/f");
    assertTrue(shell(conf, "-getfattr", "-d", ROOT + "shell/a/f").contains("user.k=\"v1\""));
    shell(conf, "-chown", "alice:staff", ROOT + "shell/a/f");
    assertTrue(shell(conf, "-ls", "-R", ROOT + "shell").contains("alice staff"));
    // -count prints directory count, file count, size and path; shell and shell/a give 2
    // directories and f gives 1 file, and the spacing must match the column layout exactly.
    assertTrue(shell(conf, "-count", ROOT + "shell").trim().startsWith("2            1"));
  }

  @Test
  public void fileContextThroughJfs() throws Exception {
    FileContext fc = FileContext.getFileContext(URI.create(ROOT), new Configuration());
    Path file = new Path(ROOT + "fc/file");
    // createParent lets the create make the missing fc directory.
    try (FSDataOutputStream out = fc.create(file, EnumSet.of(CreateFlag.CREATE), org.apache.hadoop.fs.Options.CreateOpts.createParent())) {
      out.write("via FileContext".getBytes());
    }
    // 15 is the length of "via FileContext".
    byte[] read = new byte[15];
    try (FSDataInputStream in = fc.open(file)) {
      in.readFully(read);
    }
    assertEquals("via FileContext", new String(read));
    assertEquals(1, fc.util().listStatus(new Path(ROOT + "fc")).length);
    assertTrue(fc.delete(new Path(ROOT + "fc"), true));
  }

  @Test
  public void moveToAppropriateTrash() throws Exception {
    Configuration conf = new Configuration();
    // A positive interval switches on Hadoop's trash policy; with trash off,
    // moveToAppropriateTrash returns false and the file stays.
    conf.setLong("fs.trash.interval", 5);
    JindoFileSystem fs = (JindoFileSystem) FileSystem.newInstance(URI.create(ROOT), conf);
    Path file = new Path(ROOT + "trash/doomed");
    fs.create(file).close();
    assertTrue(fs.moveToAppropriateTrash(file));
    assertFalse(fs.exists(file));
    // Trash keeps the full path under Current: toUri().getPath() begins with a slash, so this
    // becomes trash root + Current/JindoFileSystemTest/trash/doomed.
    Path trashed = new Path(fs.getTrashRoot(file), "Current" + file.toUri().getPath());
    assertTrue(fs.exists(trashed));
  }

  @Test
  public void errorPaths() throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), conf);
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
    Path a = new Path(ROOT + "errors/a");
    Path b = new Path(ROOT + "errors/b");
    fs.create(a).close();
    fs.create(b).close();
    // A rename onto an existing file returns false instead of overwriting it.
    assertFalse(fs.rename(a, b));
    // Deleting a missing path returns false rather than throwing.
    assertFalse(fs.delete(new Path(ROOT + "errors/missing"), true));
    // Mode 0 takes away even the owner's read bit, so the access check below must throw.
    fs.setPermission(a, new FsPermission((short) 0));
    try {
      fs.access(a, FsAction.READ);
      fail();
    } catch (AccessControlException expected) {
    }
    // 0400 gives the owner read back, so the same check now returns without throwing.
    fs.setPermission(a, new FsPermission((short) 0400));
    fs.access(a, FsAction.READ);
  }

  /** The status that create and mkdirs hand to the native client keeps its nested fields. */
  @Test
  public void statusBufferForCreate() throws Exception {
    // A regular file with permission 0640 and one xattr, turned into the buffer form and parsed
    // back to check that the nested inode and attribute fields survive.
    JfsFileStatus status = JfsFileStatus.createStatus(new Path(ROOT + "f"), new FsPermission((short) 0640),
        false, 0, (short) 1, 0, Collections.singletonMap("user.k", "v"), new Configuration());
    FileletStatus fileletStatus = FileletStatus.getRootAsFileletStatus(JfsFileStatus.toBuffer(status));
    InodeStatus inode = fileletStatus.inodeAsInodeStatus();
    assertEquals(0640, inode.permission());
    // The attributes sit in the inode as their own nested buffer and are parsed from their own
    // root.
    FileletXattributeList attrs = FileletXattributeList.getRootAsFileletXattributeList(inode.attributesAsByteBuffer());
    assertEquals("v", attrs.xattributes(0).value());
  }

  /** available() on a file past 2 GiB, read from its start. */
  @Test
  public void availableOnLargeFile() throws Exception {
    FileSystem fs = FileSystem.newInstance(URI.create(ROOT), new Configuration());
    Path file = new Path(ROOT + "large/sparse");
    fs.create(file).close();
    // Opens the local file that backs the namespace entry, below the directory named by the system
    // property; the relative path mirrors ROOT without its scheme.
    try (RandomAccessFile local = new RandomAccessFile(new File(System.getProperty("jboot.standin.root"),
        "jfs/test/" + getClass().getSimpleName() + "/large/sparse"), "rw")) {
      // 3L << 30 is 3 GiB, above Integer.MAX_VALUE (about 2 GiB); setLength grows the file without
      // writing its contents.
      local.setLength(3L << 30);
    }
    try (FSDataInputStream in = fs.open(file)) {
      // available() returns an int, so 3 GiB left to read must come back clamped to
      // Integer.MAX_VALUE rather than as a wrapped negative.
      assertEquals(Integer.MAX_VALUE, in.available());
    } finally {
      // The 3 GiB file is removed even when the assertion fails.
      fs.delete(file, false);
    }
  }
}
