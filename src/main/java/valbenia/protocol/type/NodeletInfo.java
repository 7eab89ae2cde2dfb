/*
 * Reads and writes a nodelet's storage status as a FlatBuffers table. A root lookup places the
 * reader on a table. Each accessor finds its field through the table's vtable and falls back to
 * null or 0 when the field is absent, and the mutators overwrite fixed-size fields in place.
 * Writing goes through a FlatBufferBuilder: the string fields must be created first, then the
 * table is opened with seven slots, fields are added by slot number, and closing the table returns
 * its offset.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * NodeletInfo provides storage status for a nodelet
 */
public final class NodeletInfo extends Table {
  public static NodeletInfo getRootAsNodeletInfo(ByteBuffer _bb) { return getRootAsNodeletInfo(_bb, new NodeletInfo()); }
  /**
   * Sets the buffer to little-endian, reads the 32-bit offset stored at the buffer's current
   * position, and adds that position to find the table. For example, a position of 16 holding 12
   * puts the table at 28. The passed obj is repointed and returned, so no new reader is allocated.
   */
  public static NodeletInfo getRootAsNodeletInfo(ByteBuffer _bb, NodeletInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public NodeletInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offset 4 is slot 0, since the offset is 4 + 2 × slot; addStorageId writes that slot.
   * __offset returns 0 when the field was never stored, and that yields null.
   */
  public String storageId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns a view over the string's bytes, or null when the field is absent; element size 1 means
   * the view's length counts bytes.
   */
  public ByteBuffer storageIdAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer storageIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String transferAddress() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer transferAddressAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer transferAddressInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * Offset 8 is slot 2. A state built equal to its default 0 is left out of the buffer, yet it
   * still reads back as 0 here.
   */
  public int storageState() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Overwrites only a value already present in the buffer. If the field is absent, including when
   * it was built as 0, nothing is written and false is returned, because there is no room to
   * insert it.
   */
  public boolean mutateStorageState(int storageState) { int o = __offset(8); if (o != 0) { bb.putInt(o + bb_pos, storageState); return true; } else { return false; } }
  public String options() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer optionsAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer optionsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  public String clusterId() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer clusterIdAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
  public ByteBuffer clusterIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
  public long totalDiskUsage() { int o = __offset(14); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateTotalDiskUsage(long totalDiskUsage) { int o = __offset(14); if (o != 0) { bb.putLong(o + bb_pos, totalDiskUsage); return true; } else { return false; } }
  public long totalCapacity() { int o = __offset(16); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateTotalCapacity(long totalCapacity) { int o = __offset(16); if (o != 0) { bb.putLong(o + bb_pos, totalCapacity); return true; } else { return false; } }

  /**
   * Every offset argument must already be finished in this same builder, because this method opens
   * the table itself. Passing 0 for an offset equals the default, so that string is left out and
   * its reader returns null.
   */
  public static int createNodeletInfo(FlatBufferBuilder builder,
      int storageIdOffset,
      int transferAddressOffset,
      int storageState,
      int optionsOffset,
      int clusterIdOffset,
      long totalDiskUsage,
      long totalCapacity) {
    // Fields are added largest first (longs, then offsets and ints) so the builder needs less
    // alignment padding; what is read back does not depend on this order.
    builder.startObject(7);
    NodeletInfo.addTotalCapacity(builder, totalCapacity);
    NodeletInfo.addTotalDiskUsage(builder, totalDiskUsage);
    NodeletInfo.addClusterId(builder, clusterIdOffset);
    NodeletInfo.addOptions(builder, optionsOffset);
    NodeletInfo.addStorageState(builder, storageState);
    NodeletInfo.addTransferAddress(builder, transferAddressOffset);
    NodeletInfo.addStorageId(builder, storageIdOffset);
    return NodeletInfo.endNodeletInfo(builder);
  }

  /**
   * Opens a table with seven slots; each add call must come between this and endNodeletInfo.
   */
  public static void startNodeletInfo(FlatBufferBuilder builder) { builder.startObject(7); }
  /**
   * Slot n here is read back at vtable offset 4 + 2n, so slot 0 pairs with storageId() at 4.
   */
  public static void addStorageId(FlatBufferBuilder builder, int storageIdOffset) { builder.addOffset(0, storageIdOffset, 0); }
  public static void addTransferAddress(FlatBufferBuilder builder, int transferAddressOffset) { builder.addOffset(1, transferAddressOffset, 0); }
  public static void addStorageState(FlatBufferBuilder builder, int storageState) { builder.addInt(2, storageState, 0); }
  public static void addOptions(FlatBufferBuilder builder, int optionsOffset) { builder.addOffset(3, optionsOffset, 0); }
  public static void addClusterId(FlatBufferBuilder builder, int clusterIdOffset) { builder.addOffset(4, clusterIdOffset, 0); }
  public static void addTotalDiskUsage(FlatBufferBuilder builder, long totalDiskUsage) { builder.addLong(5, totalDiskUsage, 0L); }
  /**
   * Slot 6 is read back by totalCapacity() at vtable offset 16; a value of 0L is not stored.
   */
  public static void addTotalCapacity(FlatBufferBuilder builder, long totalCapacity) { builder.addLong(6, totalCapacity, 0L); }
  /**
   * Closes the open table, writing its vtable, and returns the table's offset for use as another
   * table's field or as the root when the buffer is finished.
   */
  public static int endNodeletInfo(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
