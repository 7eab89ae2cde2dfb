/*
 * Adapts Hadoop's FileStatus to the filelet inode format. It builds statuses from an InodeStatus,
 * creates new ones for files and directories owned by the current user, and serializes a status
 * back into a FileletStatus flatbuffer with toBuffer. Both directions treat fileType 0 as a
 * directory. The block size always comes from the OSS_VIRTUAL_BLOCK_SIZE setting, with its default
 * when unset.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.InodeStatus;
import valbenia.protocol.type.Xattribute;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;

import shade.com.aliyun.emr.fs.oss.Constants;

public class OssFileStatus extends FileStatus {
  /**
   * Passed as the permission of statuses built from an InodeStatus, so those carry no permission
   * of their own.
   */
  static FsPermission nullPermission = null;
  private String jindoINodeId;
  private Map<String, String> attrs;
  String etag;

  public OssFileStatus(InodeStatus s, Configuration conf) {
    // Maps the inode: length from fileSize, directory when fileType is 0, replication 1,
    // modification time from mtime, access time from the local clock, and the path from fileName.
    super(s.fileSize(), 0 == s.fileType(), 1,
        conf.getLong(Constants.OSS_VIRTUAL_BLOCK_SIZE, Constants.OSS_VIRTUAL_BLOCK_SIZE_DEFAULT),
        s.mtime(), System.currentTimeMillis(),
        nullPermission,
        s.owner(),
        s.ownerGroup(),
        null,
        new Path(s.fileName()));
    // A missing file id becomes an empty string, so getINodeId is non-null for statuses built
    // here.
    if (s.fileId() == null) {
      this.jindoINodeId = "";
    } else {
      this.jindoINodeId = s.fileId();
    }
    this.etag = s.etag();
  }

  /**
   * Starts with length 0, modification time now, access time 0 and no path; createStatusInner
   * fills in owner, group and path afterwards.
   */
  private OssFileStatus(boolean isDir, short replication, Configuration conf) {
    super(0, isDir, replication, conf.getLong(Constants.OSS_VIRTUAL_BLOCK_SIZE, Constants.OSS_VIRTUAL_BLOCK_SIZE_DEFAULT), System.currentTimeMillis(), 0,
        null,
        null,
        null,
        null);
  }

  /**
   * Builds a file status (isDir false) with the given replication, permission and extended
   * attributes for later use by toBuffer.
   */
  public static OssFileStatus createStatus(Path f, FsPermission permission,
                                           boolean overwrite, int bufferSize, short replication, long blockSize,
                                           Map<String, String> attrs, Configuration conf) {
    OssFileStatus status = createStatusInner(f, false, replication, conf);
    status.setPermission(permission);
    status.setAttrs(attrs);
    return status;
  }

  public static OssFileStatus createStatus(Path f, FsPermission permission,
                                           boolean overwrite, int bufferSize, short replication, long blockSize, Configuration conf) {
    OssFileStatus status = createStatusInner(f, false, replication, conf);
    status.setPermission(permission);
    return status;
  }

  public static OssFileStatus createStatusForDir(Path f, Configuration conf) {
    // Directories get replication 0.
    return createStatusInner(f, true, (short) 0, conf);
  }

  private static OssFileStatus createStatusInner(Path f, boolean isDir, short replication, Configuration conf) {
    OssFileStatus status = new OssFileStatus(isDir, replication, conf);

    String user;
    try {
      // If the current user cannot be found the owner becomes "oss", and if the group lookup fails
      // the group falls back to the user name.
      user = UserGroupInformation.getCurrentUser().getShortUserName();
    } catch (Exception e) {
      user = "oss";
    }
    String group;
    try {
      group = UserGroupInformation.getCurrentUser().getPrimaryGroupName();
    } catch (Exception e) {
      group = user;
    }

    status.setOwner(user);
    status.setGroup(group);
    status.setPath(f);
    return status;
  }

  /**
   * Builds nested flatbuffers: the attribute list and the inode are each built in their own
   * builder, and their bytes are stored as strings in the outer FileletStatus.
   */
  public static ByteBuffer toBuffer(OssFileStatus status) {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int attrOffset;

    Map<String, String> attrs = status.getAttrs();
    // With no attributes, an empty string is written in place of a serialized attribute list.
    if (attrs == null || attrs.isEmpty()) {
      attrOffset = builder.createString("");
    } else {
      int size = attrs.size();
      int[] xattrOffsets = new int[size];
      FlatBufferBuilder xattrBuilder = new FlatBufferBuilder();
      int i = 0;
      for (Map.Entry<String, String> entry : attrs.entrySet()) {
        int nameOffset = xattrBuilder.createString(entry.getKey());
        int valueOffset = xattrBuilder.createString(entry.getValue());
        xattrOffsets[i] = Xattribute.createXattribute(xattrBuilder, nameOffset, valueOffset);
        i++;
      }
      // The name/value tables are gathered into a vector and wrapped in a FileletXattributeList,
      // which becomes the root of xattrBuilder.
      int xattrListOffset = xattrBuilder.createVectorOfTables(xattrOffsets);
      FileletXattributeList.startFileletXattributeList(xattrBuilder);
      FileletXattributeList.addXattributes(xattrBuilder, xattrListOffset);
      xattrBuilder.finish(FileletXattributeList.endFileletXattributeList(xattrBuilder));
      attrOffset = builder.createString(xattrBuilder.dataBuffer());
    }


    FlatBufferBuilder inodeBuilder = new FlatBufferBuilder();

    // A null inode id is written as an empty string.
    String idStr = status.getINodeId() != null ? status.getINodeId() : "";
    int idOffset = inodeBuilder.createString(idStr);
    int ownerOffset = inodeBuilder.createString(status.getOwner());
    int groupOffset = inodeBuilder.createString(status.getGroup());
    // File name, etag, locations and parent id are always written empty, so only type, id, owner,
    // group, size, mtime and state carry data.
    int fileNameOffset = inodeBuilder.createString("");
    int etagOffset = inodeBuilder.createString("");
    int locateOffset = inodeBuilder.createString("");
    int pidOffset = inodeBuilder.createString("");
    InodeStatus.startInodeStatus(inodeBuilder);
    // 0 marks a directory and 1 a file, the reverse of the constructor's 0 == fileType test.
    InodeStatus.addFileType(inodeBuilder, status.isDirectory() ? (byte) 0 : (byte) 1);
    InodeStatus.addFileId(inodeBuilder, idOffset);
    InodeStatus.addFileName(inodeBuilder, fileNameOffset);
    InodeStatus.addAttributes(inodeBuilder, attrOffset);
    InodeStatus.addParentId(inodeBuilder, pidOffset);
    InodeStatus.addOwner(inodeBuilder, ownerOffset);
    InodeStatus.addOwnerGroup(inodeBuilder, groupOffset);
    InodeStatus.addFileSize(inodeBuilder, status.getLen());
    InodeStatus.addMtime(inodeBuilder, status.getModificationTime());
    InodeStatus.addDirectChildrenLoaded(inodeBuilder, false);
    InodeStatus.addEtag(inodeBuilder, etagOffset);
    // The state byte is 1 for directories and 0 for files.
    if (status.isDirectory()) {
      InodeStatus.addState(inodeBuilder, (byte) 1);
    } else {
      InodeStatus.addState(inodeBuilder, (byte) 0);
    }
    inodeBuilder.finish(InodeStatus.endInodeStatus(inodeBuilder));

    int inodeOff = builder.createString(inodeBuilder.dataBuffer());

    FileletStatus.startFileletStatus(builder);
    FileletStatus.addLocations(builder, locateOffset);
    FileletStatus.addInode(builder, inodeOff);
    builder.finish(FileletStatus.endFileletStatus(builder));
    // The returned buffer holds the finished FileletStatus, with the inode bytes stored inside it.
    return builder.dataBuffer();
  }

  public String getINodeId() {
    return this.jindoINodeId;
  }

  public void setINodeId(String jindoINodeId) {
    this.jindoINodeId = jindoINodeId;
  }

  public String getEtag() {
    return this.etag;
  }

  public void setAttrs(Map<String, String> attrs) {
    this.attrs = attrs;
  }

  public Map<String, String> getAttrs() {
    return this.attrs;
  }
}
