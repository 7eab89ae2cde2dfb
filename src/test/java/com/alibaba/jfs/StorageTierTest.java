package com.alibaba.jfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.jboot.buffer.JbootBufferFactory;

import valbenia.protocol.type.FsState;
import valbenia.protocol.type.StoragePolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import shade.com.aliyun.emr.fs.internal.oss.OssPartInfo;

/**
 * Admin, storage-tier and direct object calls that library users make on the native stand-in.
 */
public class StorageTierTest {
  /**
   * Each root ends in the class name, so this class's files sit apart from those of other tests
   * using the same authority.
   */
  static final String JFS = "jfs://test/" + StorageTierTest.class.getSimpleName() + "/";
  static final String OSS = "oss://bucket/" + StorageTierTest.class.getSimpleName() + "/";

  @BeforeClass
  public static void makeFiles() throws Exception {
    for (String root : new String[] {JFS, OSS}) {
      FileSystem fs = FileSystem.get(URI.create(root), new Configuration());
      // Deletes the whole root recursively before creating dir/file, so files left from an earlier
      // run can't change what the tests see.
      fs.delete(new Path(root), true);
      fs.create(new Path(root + "dir/file")).close();
    }
  }

  @Test
  public void adminRoundTrip() throws Exception {
    JfsAdmin admin = new JfsAdmin();
    // Set on the directory with the recursive flag true, then read on the file inside it, so the
    // check covers the policy reaching a child.
    admin.setStoragePolicy(JFS + "dir", true, StoragePolicy.COLD);
    assertEquals(StoragePolicy.COLD, admin.getStoragePolicy(JFS + "dir/file").storagePolicy());
    admin.archive(JFS + "dir");
    assertEquals(StoragePolicy.AR, admin.getStoragePolicy(JFS + "dir/file").storagePolicy());
    admin.sync(JFS + "dir", true);
    admin.fsckFilelet(JFS + "dir");
    admin.transferLeadership("localhost");
    admin.decommission("localhost");
    admin.queryMetaStatus(true);
    try {
      admin.getStoragePolicy(JFS + "missing");
      fail();
    } catch (IOException expected) {
      // The admin call wraps twice, so the FileNotFoundException is the cause of the cause;
      // jfs.checkProgress below throws it directly.
      assertEquals(FileNotFoundException.class, expected.getCause().getCause().getClass());
    }
  }

  @Test
  public void tierChangesShowInCheckProgress() throws Exception {
    JfsFileletSystem jfs = new JfsFileletSystem();
    jfs.cache(JFS + "dir", 10);
    // Set on dir and read back on dir/file, the only file under it.
    assertEquals(FsState.Cached, jfs.checkProgress(JFS + "dir/file", 10).inodeAsInodeStatus().state());
    jfs.uncache(JFS + "dir", 10);
    assertEquals(FsState.Uncached, jfs.checkProgress(JFS + "dir/file", 10).inodeAsInodeStatus().state());

    OssFileletSystem oss = new OssFileletSystem();
    oss.archive(OSS + "dir", StoragePolicy.IA, 10);
    // checkProgress on the oss directory lists its files, and entry 0 is dir/file, the only file
    // made in makeFiles.
    assertEquals(FsState.Archived, oss.checkProgress(OSS + "dir", 10).files(0).inodeAsInodeStatus().state());
    assertEquals(StoragePolicy.IA, oss.checkProgress(OSS + "dir", 10).files(0).inodeAsInodeStatus().storagePolicy());
    try {
      jfs.checkProgress(JFS + "missing", 10);
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void multipartObject() throws Exception {
    OssFileletSystem oss = new OssFileletSystem();
    byte[] head = "head-".getBytes();
    ByteBuffer source = ByteBuffer.wrap("0123456789".getBytes());
    oss.write(OSS + "source", source);
    String uploadId = oss.initUpload(OSS + "joined");
    ByteBuffer part = JbootBufferFactory.allocateBuffer(head.length);
    // flip sets position 0 and limit 5, so uploadPart sends exactly the five bytes of "head-".
    part.put(head).flip();
    oss.uploadPart(OSS + "joined", uploadId, 1, part);
    // Part 2 takes 4 bytes of source starting at offset 3, which is "3456". That matches the size
    // 4 given for part 2 at completion.
    oss.copyPart(OSS + "source", OSS + "joined", uploadId, 2, 3, 4);
    oss.completeUpload(OSS + "joined", uploadId, OssPartInfo.createPartList(Arrays.asList(
        new OssPartInfo(1, head.length, "e1"), new OssPartInfo(2, 4, "e2"))));

    ByteBuffer read = ByteBuffer.allocate(9);
    oss.read(OSS + "joined", 0, 9, read);
    // The 5 bytes of part 1 plus the 4 of part 2 make the 9 bytes read back, in part-number order.
    assertArrayEquals("head-3456".getBytes(), read.array());
    oss.storeEmptyFile(OSS + "empty");
    // storeEmptyFile makes an object that getStatus finds with size 0.
    assertEquals(0, oss.getStatus(OSS + "empty").inodeAsInodeStatus().fileSize());
  }
}
