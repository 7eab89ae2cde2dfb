/*
 * Builds Hadoop FileStatus objects for JFS entries, either from a server-side InodeStatus or
 * locally for a new file or directory, and can serialize one back into nested FlatBuffers.
 * Statuses decoded from an InodeStatus carry its size, type, mtime, permission, owner and file id,
 * with replication from getReplication and block size from the configuration. Local statuses go
 * through createStatusInner, which sets owner, group and path from the current Hadoop user; the
 * public factories then add permission and, optionally, extended attributes. toBuffer reads the
 * inode id, attributes, owner, group, length, permission and mtime back out to encode them.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.InodeStatus;
import valbenia.protocol.type.Xattribute;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;

import shade.com.aliyun.emr.fs.jfs.Constants;

public class JfsFileStatus extends FileStatus {
    static FsPermission nullPermission = null;
    /**
     * Inode id from the server; the public constructor stores an empty string instead of null when
     * the inode has none, though setINodeId can still set null.
     */
    private String jindoINodeId;

    /**
     * Extended attributes encoded by toBuffer; null unless set through setAttrs or the
     * createStatus overload that takes attrs.
     */
    private Map<String,String> attrs;

    /**
     * fileType 0 means directory, matching toBuffer, which writes 0 for directories and 1
     * otherwise. Access time is the moment of construction, the symlink is null, and the name is
     * qualified against fs, so a relative name resolves against its working directory and gains
     * its scheme and authority.
     */
    public JfsFileStatus(InodeStatus inodeStatus, FileSystem fs, Configuration conf) {
        super(inodeStatus.fileSize(), 0 == inodeStatus.fileType(),
                getReplication(inodeStatus.storagePolicy()),
                conf.getLong(Constants.FS_JFS_LOGIC_BLOCKSIZE, Constants.FS_JFS_BLOCKSIZE_DEFAULT),
                inodeStatus.mtime(), System.currentTimeMillis(), new FsPermission(inodeStatus.permission()),
                inodeStatus.owner(), inodeStatus.ownerGroup(), null, new Path(inodeStatus.fileName()).makeQualified(fs));
        if (inodeStatus.fileId() == null) {
            this.jindoINodeId = "";
        } else {
            this.jindoINodeId = inodeStatus.fileId();
        }
    }

    /**
     * The storage policy is ignored, so every decoded inode reports a replication of 1.
     */
    private static int getReplication(byte storagePolicy) {
        return 1;
    }

    /**
     * Length and access time are 0, and modification time is the construction moment. Permission,
     * owner, group and path start null and are filled in by createStatusInner and the factories.
     */
    private JfsFileStatus(boolean isDir, short blockReplication, Configuration conf) {
        super(0L, isDir, blockReplication,
                conf.getLong(Constants.FS_JFS_LOGIC_BLOCKSIZE, Constants.FS_JFS_BLOCKSIZE_DEFAULT),
                System.currentTimeMillis(), 0L, null, null, null, null);
    }

    /**
     * Block size comes from the configuration through createStatusInner, not from blockSize, and
     * overwrite and buffersize are not stored. The attrs map is kept by reference, so later
     * changes to it show up in toBuffer.
     */
    public static JfsFileStatus createStatus(Path path, FsPermission permission, boolean overwrite, int buffersize, short replication, long blockSize,
                                                Map<String,String> attrs ,Configuration conf){
        JfsFileStatus fileStatus = createStatusInner(path, false, replication, conf);
        fileStatus.setPermission(permission);
        fileStatus.setAttrs(attrs);
        return fileStatus;
    }

    public static JfsFileStatus createStatus(Path path, FsPermission permission, boolean overwrite, int buffersize, short replication, long blockSize,
                                             Configuration conf) {
        JfsFileStatus fileStatus = createStatusInner(path, false, replication, conf);
        fileStatus.setPermission(permission);
        return fileStatus;
    }

    /**
     * Directories get replication 0, while files keep the caller's replication.
     */
    public static JfsFileStatus createStatusForDir(Path path, FsPermission permission, Configuration conf) {
        JfsFileStatus fileStatus = createStatusInner(path, true, (short) 0, conf);
        fileStatus.setPermission(permission);
        return fileStatus;
    }

    private static JfsFileStatus createStatusInner(Path path, boolean isDir, short replication, Configuration conf) {
        JfsFileStatus fileStatus = new JfsFileStatus(isDir, replication, conf);
        String username;
        // If the current user cannot be resolved, the owner falls back to the fixed name "oss".
        try {
            username = UserGroupInformation.getCurrentUser().getShortUserName();
        } catch (Exception e) {
            username = "oss";
        }
        String group;
        try {
            // Any failure looking up the primary group makes the group equal to the owner name.
            group = UserGroupInformation.getCurrentUser().getPrimaryGroupName();
        } catch (Exception e) {
            group = username;
        }
        fileStatus.setOwner(username);
        fileStatus.setGroup(group);
        fileStatus.setPath(path);

        return fileStatus;
    }

    /**
     * Nested encoding: the xattr list and the InodeStatus are each finished in their own builder;
     * the xattr list's bytes are stored as a string inside the InodeStatus, and the InodeStatus's
     * inside the outer FileletStatus.
     */
    public static ByteBuffer toBuffer(JfsFileStatus jfsFileStatus) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        FlatBufferBuilder inodeBuiler = new FlatBufferBuilder();

        Map<String, String>  attrs = jfsFileStatus.getAttrs();
        int attributes;
        // Null or empty attrs become an empty string; otherwise each entry becomes an Xattribute
        // table in map iteration order, so the encoded order follows the map.
        if (attrs != null && attrs.isEmpty() != true) {
            int size = attrs.size();
            int[] xattributes = new int[size];

            FlatBufferBuilder xattrBuilder = new FlatBufferBuilder();
            int pos = 0;
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                int name = xattrBuilder.createString(entry.getKey());
                int value = xattrBuilder.createString(entry.getValue());
                xattributes[pos] = Xattribute.createXattribute(xattrBuilder, name, value);
                pos++;
            }
            int xattributeList = xattrBuilder.createVectorOfTables(xattributes);
            FileletXattributeList.startFileletXattributeList(xattrBuilder);
            FileletXattributeList.addXattributes(xattrBuilder, xattributeList);
            int xattributeListTable = FileletXattributeList.endFileletXattributeList(xattrBuilder);
            xattrBuilder.finish(xattributeListTable);

            attributes = inodeBuiler.createString(xattrBuilder.dataBuffer());
        } else {
            attributes = inodeBuiler.createString("");
        }

        int fileId;
        // A null inode id, possible after setINodeId(null), is written as an empty string.
        if (jfsFileStatus.getINodeId() != null) {
            fileId = inodeBuiler.createString(jfsFileStatus.getINodeId());
        } else {
            fileId = inodeBuiler.createString("");
        }
        int owner = inodeBuiler.createString( jfsFileStatus.getOwner() );
        int grup = inodeBuiler.createString( jfsFileStatus.getGroup() );
        // File name, etag and parent id are written as empty strings, so the path is not part of
        // the encoded record.
        int fname = inodeBuiler.createString("");
        int etag = inodeBuiler.createString("");
        // location is created in the outer builder because it belongs to the FileletStatus table,
        // not to the inode.
        int location = builder.createString("");
        int parentId = inodeBuiler.createString("");

        // Every string is created before startInodeStatus because FlatBuffers does not allow
        // creating objects while a table is open.
        InodeStatus.startInodeStatus(inodeBuiler);
        InodeStatus.addFileType(inodeBuiler, jfsFileStatus.isDirectory()? (byte)0 : (byte)1 );
        InodeStatus.addFileId(inodeBuiler, fileId);
        InodeStatus.addFileName(inodeBuiler, fname);
        InodeStatus.addAttributes(inodeBuiler, attributes);
        InodeStatus.addParentId(inodeBuiler, parentId);
        InodeStatus.addOwner(inodeBuiler, owner);
        InodeStatus.addOwnerGroup(inodeBuiler, grup);
        InodeStatus.addFileSize(inodeBuiler, jfsFileStatus.getLen());
        InodeStatus.addPermission(inodeBuiler, jfsFileStatus.getPermission().toShort());
        InodeStatus.addMtime(inodeBuiler, jfsFileStatus.getModificationTime());
        InodeStatus.addDirectChildrenLoaded(inodeBuiler, false);
        InodeStatus.addEtag(inodeBuiler, etag);
        // State is 1 for directories and 0 for files, the reverse of the fileType values written
        // above.
        if (jfsFileStatus.isDirectory() == true ) {
            InodeStatus.addState(inodeBuiler, (byte)1);
        } else {
            InodeStatus.addState(inodeBuiler, (byte)0);
        }

        inodeBuiler.finish(InodeStatus.endInodeStatus(inodeBuiler));
        int inode = builder.createString(inodeBuiler.dataBuffer());

        FileletStatus.startFileletStatus(builder);
        FileletStatus.addLocations(builder, location);
        FileletStatus.addInode(builder, inode);
        int statusTable = FileletStatus.endFileletStatus(builder);

        builder.finish(statusTable);
        return builder.dataBuffer();
    }

    public String getINodeId() {
        return this.jindoINodeId;
    }

    public void setINodeId(String iNodeId) {
        this.jindoINodeId = iNodeId;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    public Map<String, String> getAttrs() {
        return this.attrs;
    }
}
