/*
 * Lists a path through the filelet system and turns each returned inode into an OssFileStatus.
 * Entries whose names end in "_$folder$" are always dropped, and directories are dropped too when
 * skipDir is set. The reply's buffer goes back to the pool in a finally block, after every entry
 * has been converted. An empty listing yields an empty array, not null.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.FileletStatusList;
import valbenia.protocol.type.InodeStatus;

import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssListStatusOp {
  static final Logger LOG = LoggerFactory.getLogger(OssListStatusOp.class);

  private final OssOpContext context;
  private final FileSystem fs;

  public OssListStatusOp(OssOpContext context, FileSystem fs) {
    this.context = context;
    this.fs = fs;
  }

  public FileStatus[] listStatus(Path f) throws IOException {
    // The plain form lists one level, keeps directories and asks for no summary.
    return listStatus(f, false, false, false);
  }

  public FileStatus[] listStatus(Path f, boolean recursive, boolean skipDir, boolean isSummary) throws IOException {
    FileletStatusList statusList = null;
    try {
      // recursive and isSummary go to the filelet system unchanged; only skipDir is applied here.
      statusList = this.context.ossFileletSystem.listStatus(f.toString(), recursive, isSummary);
      List<FileStatus> fileStatuses = new ArrayList<>();
      for (int i = 0; i < statusList.filesLength(); i++) {
        InodeStatus inodeStatus = statusList.files(i).inodeAsInodeStatus();
        LOG.debug("path " + inodeStatus.fileName());
        // For example, a name like "a/b_$folder$" is never returned, whatever the flags are.
        if (!inodeStatus.fileName().endsWith("_$folder$")) {
          // fileType 0 is a directory, so with skipDir only non-directory entries are kept.
          if (!skipDir || 0 != inodeStatus.fileType()) {
            FileStatus fileStatus = new OssFileStatus(inodeStatus, fs.getConf());
            fileStatuses.add(fileStatus);
          }
        }
      }
      return fileStatuses.toArray(new FileStatus[0]);
    }
    finally {
      if (statusList != null) {
        JbootBufferFactory.returnBuffer(statusList.getByteBuffer());
      }
    }
  }
}
