/*
 * Looks up one path through the filelet system and turns the reply's inode into an OssFileStatus.
 * The reply's buffer is always returned to the JbootBufferFactory pool, whether the conversion
 * succeeds or throws.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.InodeStatus;

import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssGetFileStatusOp {
  static final Logger LOG = LoggerFactory.getLogger(OssGetFileStatusOp.class);

  private final OssOpContext context;
  private final FileSystem fs;

  public OssGetFileStatusOp(OssOpContext context, FileSystem fs) {
    this.context = context;
    this.fs = fs;
  }

  public FileStatus getFileStatus(Path f) throws IOException {
    FileletStatus reply = null;
    try {
      reply = context.ossFileletSystem.getStatus(f.toString());
      InodeStatus inodeStatus = reply.inodeAsInodeStatus();
      // The conversion must finish before the finally block returns the reply's buffer, because
      // InodeStatus reads its values from that buffer.
      return new OssFileStatus(inodeStatus, fs.getConf());
    } finally {
      // reply stays null when getStatus throws, and then there is no buffer to return.
      if (reply != null) {
        JbootBufferFactory.returnBuffer(reply.getByteBuffer());
      }
    }
  }
}
