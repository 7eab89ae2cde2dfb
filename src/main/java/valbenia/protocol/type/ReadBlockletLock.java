/*
 * Reads and builds a table of four fixed-size numbers describing a lock on a blocklet slot: a
 * container id, a slot index, an id and a timestamp. Each reader returns 0 when its field is
 * absent, and each mutator overwrites a field in place only if it was stored. A field built as 0
 * is never stored, so it cannot be mutated later.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ReadBlockletLock extends Table {
  public static ReadBlockletLock getRootAsReadBlockletLock(ByteBuffer _bb) { return getRootAsReadBlockletLock(_bb, new ReadBlockletLock()); }
  public static ReadBlockletLock getRootAsReadBlockletLock(ByteBuffer _bb, ReadBlockletLock obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public ReadBlockletLock __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 0 at vtable offset 4, read as a little-endian long.
   */
  public long containerId() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Returns false and writes nothing when containerId was absent or was built as 0L.
   */
  public boolean mutateContainerId(long containerId) { int o = __offset(4); if (o != 0) { bb.putLong(o + bb_pos, containerId); return true; } else { return false; } }
  /**
   * Slot 1 at vtable offset 6. A missing index and index 0 both read as 0.
   */
  public int slotIndex() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean mutateSlotIndex(int slotIndex) { int o = __offset(6); if (o != 0) { bb.putInt(o + bb_pos, slotIndex); return true; } else { return false; } }
  public long id() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateId(long id) { int o = __offset(8); if (o != 0) { bb.putLong(o + bb_pos, id); return true; } else { return false; } }
  /**
   * Slot 3 at vtable offset 10; the code applies no unit or range.
   */
  public long timestamp() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public boolean mutateTimestamp(long timestamp) { int o = __offset(10); if (o != 0) { bb.putLong(o + bb_pos, timestamp); return true; } else { return false; } }

  public static int createReadBlockletLock(FlatBufferBuilder builder,
      long containerId,
      int slotIndex,
      long id,
      long timestamp) {
    // The three 8-byte values are added before the 4-byte slotIndex so they need no padding
    // between them; slot numbers, not this order, decide where readers look.
    builder.startObject(4);
    ReadBlockletLock.addTimestamp(builder, timestamp);
    ReadBlockletLock.addId(builder, id);
    ReadBlockletLock.addContainerId(builder, containerId);
    ReadBlockletLock.addSlotIndex(builder, slotIndex);
    return ReadBlockletLock.endReadBlockletLock(builder);
  }

  /**
   * Opens a four-slot table. Since all fields are scalars, nothing else needs to be built first.
   */
  public static void startReadBlockletLock(FlatBufferBuilder builder) { builder.startObject(4); }
  public static void addContainerId(FlatBufferBuilder builder, long containerId) { builder.addLong(0, containerId, 0L); }
  public static void addSlotIndex(FlatBufferBuilder builder, int slotIndex) { builder.addInt(1, slotIndex, 0); }
  public static void addId(FlatBufferBuilder builder, long id) { builder.addLong(2, id, 0L); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(3, timestamp, 0L); }
  /**
   * Returns the table's offset, which the caller can pass as a field of another table or as the
   * root when finishing the buffer.
   */
  public static int endReadBlockletLock(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
