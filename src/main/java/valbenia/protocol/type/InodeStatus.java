/*
 * Reads, updates in place and builds a fifteen-field FlatBuffers table describing one inode: ids,
 * name, size, permission, owner, times, attributes, state, storage policy, etag and a
 * children-loaded flag. getRootAsInodeStatus or __assign points an instance at a table position,
 * and each accessor then finds its field through the vtable or returns a fixed default when the
 * field is absent. Building needs every string offset created before the table is started, then
 * the add calls, then endInodeStatus.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InodeStatus extends Table {
  public static InodeStatus getRootAsInodeStatus(ByteBuffer _bb) { return getRootAsInodeStatus(_bb, new InodeStatus()); }
  /**
   * Changes the byte order of the caller's buffer as a side effect; the root table sits at the
   * buffer position plus the 32-bit offset stored there.
   */
  public static InodeStatus getRootAsInodeStatus(ByteBuffer _bb, InodeStatus obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public InodeStatus __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Returns 1 when the field is absent, which also covers a writer that passed 1, since
   * addFileType leaves out values equal to that default.
   */
  public byte fileType() { int o = __offset(4); return o != 0 ? bb.get(o + bb_pos) : 1; }
  /**
   * Can only overwrite bytes that exist; when the field was left out of the buffer there is no
   * room to write, so it returns false and nothing changes.
   */
  public boolean mutateFileType(byte file_type) { int o = __offset(4); if (o != 0) { bb.put(o + bb_pos, file_type); return true; } else { return false; } }
  /**
   * Vtable entries step by two per field, 4 + 2 × id, so entry 6 here matches id 1 in addFileId.
   */
  public String fileId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns a view over the stored UTF-8 bytes without decoding them, or null when the field is
   * absent; the InByteBuffer form fills a buffer the caller supplies.
   */
  public ByteBuffer fileIdAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer fileIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public String parentId() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer parentIdAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer parentIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public String fileName() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fileNameAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer fileNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  public long fileSize() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateFileSize(long file_size) { int o = __offset(12); if (o != 0) { bb.putLong(o + bb_pos, file_size); return true; } else { return false; } }
  /**
   * Falls back to 509 when absent. Writing 509 through addPermission stores nothing, so a later
   * mutatePermission on that buffer returns false.
   */
  public short permission() { int o = __offset(14); return o != 0 ? bb.getShort(o + bb_pos) : 509; }
  public boolean mutatePermission(short permission) { int o = __offset(14); if (o != 0) { bb.putShort(o + bb_pos, permission); return true; } else { return false; } }
  public String owner() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ownerAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
  public ByteBuffer ownerInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }
  public String ownerGroup() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer ownerGroupAsByteBuffer() { return __vector_as_bytebuffer(18, 1); }
  public ByteBuffer ownerGroupInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 18, 1); }
  public long mtime() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateMtime(long mtime) { int o = __offset(20); if (o != 0) { bb.putLong(o + bb_pos, mtime); return true; } else { return false; } }
  public String attributes() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer attributesAsByteBuffer() { return __vector_as_bytebuffer(22, 1); }
  public ByteBuffer attributesInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 22, 1); }
  /**
   * State and storage policy default to 0 and 3; like the other scalars, they are read as the raw
   * byte with no range check.
   */
  public byte state() { int o = __offset(24); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public boolean mutateState(byte state) { int o = __offset(24); if (o != 0) { bb.put(o + bb_pos, state); return true; } else { return false; } }
  public byte storagePolicy() { int o = __offset(26); return o != 0 ? bb.get(o + bb_pos) : 3; }
  public boolean mutateStoragePolicy(byte storage_policy) { int o = __offset(26); if (o != 0) { bb.put(o + bb_pos, storage_policy); return true; } else { return false; } }
  public String etag() { int o = __offset(28); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer etagAsByteBuffer() { return __vector_as_bytebuffer(28, 1); }
  public ByteBuffer etagInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 28, 1); }
  /**
   * Any non-zero stored byte reads as true, while the mutator writes only 0 or 1.
   */
  public boolean directChildrenLoaded() { int o = __offset(30); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean mutateDirectChildrenLoaded(boolean direct_children_loaded) { int o = __offset(30); if (o != 0) { bb.put(o + bb_pos, (byte)(direct_children_loaded?1:0)); return true; } else { return false; } }
  public long atime() { int o = __offset(32); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateAtime(long atime) { int o = __offset(32); if (o != 0) { bb.putLong(o + bb_pos, atime); return true; } else { return false; } }

  public static int createInodeStatus(FlatBufferBuilder builder,
      byte file_type,
      int file_idOffset,
      int parent_idOffset,
      int file_nameOffset,
      long file_size,
      short permission,
      int ownerOffset,
      int owner_groupOffset,
      long mtime,
      int attributesOffset,
      byte state,
      byte storage_policy,
      int etagOffset,
      boolean direct_children_loaded,
      long atime) {
    // Fields are added largest first (three 8-byte longs, then the 4-byte offsets, the short and
    // the single bytes), which keeps alignment padding small; the order does not change which id
    // each field gets.
    builder.startObject(15);
    InodeStatus.addAtime(builder, atime);
    InodeStatus.addMtime(builder, mtime);
    InodeStatus.addFileSize(builder, file_size);
    InodeStatus.addEtag(builder, etagOffset);
    InodeStatus.addAttributes(builder, attributesOffset);
    InodeStatus.addOwnerGroup(builder, owner_groupOffset);
    InodeStatus.addOwner(builder, ownerOffset);
    InodeStatus.addFileName(builder, file_nameOffset);
    InodeStatus.addParentId(builder, parent_idOffset);
    InodeStatus.addFileId(builder, file_idOffset);
    InodeStatus.addPermission(builder, permission);
    InodeStatus.addDirectChildrenLoaded(builder, direct_children_loaded);
    InodeStatus.addStoragePolicy(builder, storage_policy);
    InodeStatus.addState(builder, state);
    InodeStatus.addFileType(builder, file_type);
    return InodeStatus.endInodeStatus(builder);
  }

  public static void startInodeStatus(FlatBufferBuilder builder) { builder.startObject(15); }
  /**
   * The third argument is the default, and a value equal to it is not written unless the builder
   * forces defaults; readers then get the same default back.
   */
  public static void addFileType(FlatBufferBuilder builder, byte fileType) { builder.addByte(0, fileType, 1); }
  public static void addFileId(FlatBufferBuilder builder, int fileIdOffset) { builder.addOffset(1, fileIdOffset, 0); }
  public static void addParentId(FlatBufferBuilder builder, int parentIdOffset) { builder.addOffset(2, parentIdOffset, 0); }
  public static void addFileName(FlatBufferBuilder builder, int fileNameOffset) { builder.addOffset(3, fileNameOffset, 0); }
  public static void addFileSize(FlatBufferBuilder builder, long fileSize) { builder.addLong(4, fileSize, 0L); }
  public static void addPermission(FlatBufferBuilder builder, short permission) { builder.addShort(5, permission, 509); }
  public static void addOwner(FlatBufferBuilder builder, int ownerOffset) { builder.addOffset(6, ownerOffset, 0); }
  public static void addOwnerGroup(FlatBufferBuilder builder, int ownerGroupOffset) { builder.addOffset(7, ownerGroupOffset, 0); }
  public static void addMtime(FlatBufferBuilder builder, long mtime) { builder.addLong(8, mtime, 0L); }
  public static void addAttributes(FlatBufferBuilder builder, int attributesOffset) { builder.addOffset(9, attributesOffset, 0); }
  public static void addState(FlatBufferBuilder builder, byte state) { builder.addByte(10, state, 0); }
  public static void addStoragePolicy(FlatBufferBuilder builder, byte storagePolicy) { builder.addByte(11, storagePolicy, 3); }
  public static void addEtag(FlatBufferBuilder builder, int etagOffset) { builder.addOffset(12, etagOffset, 0); }
  public static void addDirectChildrenLoaded(FlatBufferBuilder builder, boolean directChildrenLoaded) { builder.addBoolean(13, directChildrenLoaded, false); }
  public static void addAtime(FlatBufferBuilder builder, long atime) { builder.addLong(14, atime, 0L); }
  /**
   * The returned offset is what a parent table stores or what the builder's finish call takes as
   * the root.
   */
  public static int endInodeStatus(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
