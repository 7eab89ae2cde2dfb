/*
 * Writes the same data to two paths through the Flink output stream, then checks that closing
 * leaves both as pending uploads with neither visible as a file. It completes one upload and
 * aborts the other, then checks the completed file reads back byte for byte, the aborted one never
 * appears and no uploads are left.
 */
package shade.com.aliyun.emr.fs.oss.flink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jfs.OssFileletSystem;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import shade.com.aliyun.emr.fs.jfs.JindoFileSystemTest;
import shade.com.aliyun.emr.fs.oss.commit.magic.OssDirectClient;
import shade.com.aliyun.emr.fs.oss.commit.magic.SinglePendingCommit;

/**
 * The Flink-style stream: data written through it stays a pending upload until completed.
 */
public class JindoFlinkOutputStreamTest {
  static final String ROOT = "oss://bucket/" + JindoFlinkOutputStreamTest.class.getSimpleName() + "/";

  @BeforeClass
  public static void clean() throws Exception {
    FileSystem.get(URI.create(ROOT), new Configuration()).delete(new Path(ROOT), true);
  }

  /**
   * The writer is registered through oss.create before the stream is built; getPendingCommit is
   * read only after close, once all parts are handed over.
   */
  private static SinglePendingCommit write(OssFileletSystem oss, String path, byte[] data) throws Exception {
    JindoFlinkOutputStream.OssFlinkWriteContext context = new JindoFlinkOutputStream.OssFlinkWriteContext();
    context.ossFileletSystem = oss;
    context.path = path;
    context.bucket = "bucket";
    // A 1 MiB buffer against 3 MiB plus 5 bytes of data gives three full chunks and a 5-byte tail.
    context.bufferSize = 1024 * 1024;
    context.jbootWriter = new JbootBlockletWriter(oss.getUgi(), path);
    oss.create(path, context.jbootWriter, "standard");
    JindoFlinkOutputStream out = new JindoFlinkOutputStream(context);
    out.write(data);
    out.close();
    return out.getPendingCommit();
  }

  @Test
  public void completeAndAbort() throws Exception {
    OssFileletSystem oss = new OssFileletSystem();
    OssDirectClient client = new OssDirectClient(oss);
    FileSystem fs = FileSystem.get(URI.create(ROOT), new Configuration());
    byte[] data = JindoFileSystemTest.randomBytes(3 * 1024 * 1024 + 5);

    SinglePendingCommit kept = write(oss, ROOT + "kept.bin", data);
    SinglePendingCommit dropped = write(oss, ROOT + "dropped.bin", data);
    // Closing the stream does not publish the file; it stays a pending upload.
    assertFalse(fs.exists(new Path(ROOT + "kept.bin")));
    // Exactly two uploads, one per write, since clean() removed anything earlier under ROOT.
    assertEquals(2, client.listPendingUploadUnderPath(ROOT).size());

    // Completing returns the object's length, which must equal the bytes written.
    assertEquals(data.length, client.completeMultipartUpload(kept));
    try (FSDataInputStream in = fs.open(new Path(ROOT + "kept.bin"))) {
      assertArrayEquals(data, IOUtils.toByteArray(in));
    }
    // Abort needs both the destination key and the upload id from the pending commit.
    client.abortMultipartUpload(dropped.getDestinationKey(), dropped.getUploadId());
    assertFalse(fs.exists(new Path(ROOT + "dropped.bin")));
    assertTrue(client.listPendingUploadUnderPath(ROOT).isEmpty());
  }
}
