/*
 * Reads and builds a brief blocklet record as a FlatBuffers table: an id, a size, and hosts and
 * storage ids, each stored as a single string. String readers return null and the size returns 0
 * when the field is absent. Only the size can be changed in place. To build one, create the three
 * strings first, then add them with the size inside the table.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SimpleBlockletInfo provides brief info for a blocklet
 */
public final class SimpleBlockletInfo extends Table {
  public static SimpleBlockletInfo getRootAsSimpleBlockletInfo(ByteBuffer _bb) { return getRootAsSimpleBlockletInfo(_bb, new SimpleBlockletInfo()); }
  public static SimpleBlockletInfo getRootAsSimpleBlockletInfo(ByteBuffer _bb, SimpleBlockletInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public SimpleBlockletInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 0 at vtable offset 4; returns null when the field is absent.
   */
  public String blockletId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer blockletIdAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer blockletIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Slot 1 at vtable offset 6. A size of 0 reads the same as a missing size, because the builder
   * does not store 0L.
   */
  public long blockletSize() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateBlockletSize(long blockletSize) { int o = __offset(6); if (o != 0) { bb.putLong(o + bb_pos, blockletSize); return true; } else { return false; } }
  /**
   * Slot 2 at vtable offset 8; the whole field comes back as one string, with no splitting done
   * here.
   */
  public String hosts() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer hostsAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer hostsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * Slot 3 at vtable offset 10; like hosts, the field is returned as one unsplit string.
   */
  public String storageIds() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer storageIdsAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer storageIdsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }

  public static int createSimpleBlockletInfo(FlatBufferBuilder builder,
      int blockletIdOffset,
      long blockletSize,
      int hostsOffset,
      int storageIdsOffset) {
    // The long is added first so it is aligned before the 4-byte offsets follow.
    builder.startObject(4);
    SimpleBlockletInfo.addBlockletSize(builder, blockletSize);
    SimpleBlockletInfo.addStorageIds(builder, storageIdsOffset);
    SimpleBlockletInfo.addHosts(builder, hostsOffset);
    SimpleBlockletInfo.addBlockletId(builder, blockletIdOffset);
    return SimpleBlockletInfo.endSimpleBlockletInfo(builder);
  }

  /**
   * Opens a four-slot table; the string offsets passed to the add calls must have been created
   * before this call.
   */
  public static void startSimpleBlockletInfo(FlatBufferBuilder builder) { builder.startObject(4); }
  public static void addBlockletId(FlatBufferBuilder builder, int blockletIdOffset) { builder.addOffset(0, blockletIdOffset, 0); }
  public static void addBlockletSize(FlatBufferBuilder builder, long blockletSize) { builder.addLong(1, blockletSize, 0L); }
  public static void addHosts(FlatBufferBuilder builder, int hostsOffset) { builder.addOffset(2, hostsOffset, 0); }
  public static void addStorageIds(FlatBufferBuilder builder, int storageIdsOffset) { builder.addOffset(3, storageIdsOffset, 0); }
  public static int endSimpleBlockletInfo(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
