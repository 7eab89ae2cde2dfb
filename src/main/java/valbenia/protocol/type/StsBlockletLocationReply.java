/*
 * Reads and builds a blocklet location reply as a FlatBuffers table holding a return code and a
 * locations field. The locations field can be read as text, as raw bytes, or as a typed list
 * reader over a buffer nested in those bytes. To build one, finish the locations payload first,
 * then add it with the code inside the table.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StsBlockletLocationReply extends Table {
  public static StsBlockletLocationReply getRootAsStsBlockletLocationReply(ByteBuffer _bb) { return getRootAsStsBlockletLocationReply(_bb, new StsBlockletLocationReply()); }
  public static StsBlockletLocationReply getRootAsStsBlockletLocationReply(ByteBuffer _bb, StsBlockletLocationReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public StsBlockletLocationReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 0 at vtable offset 4. A missing code and a code built as 0 both read as 0.
   */
  public int retCode() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Returns false without writing when the code was not stored, which includes every reply built
   * with code 0.
   */
  public boolean mutateRetCode(int retCode) { int o = __offset(4); if (o != 0) { bb.putInt(o + bb_pos, retCode); return true; } else { return false; } }
  public String locations() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer locationsAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer locationsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public BlockletLocationList locationsAsBlockletLocationList() { return locationsAsBlockletLocationList(new BlockletLocationList()); }
  /**
   * Finds the start of the field's bytes, then follows the offset stored there to the nested
   * list's root. The reader shares this buffer and returns null when the field is absent.
   */
  public BlockletLocationList locationsAsBlockletLocationList(BlockletLocationList obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

  public static int createStsBlockletLocationReply(FlatBufferBuilder builder,
      int retCode,
      int locationsOffset) {
    // Both fields are 4 bytes wide, so the reverse adding order costs no padding.
    builder.startObject(2);
    StsBlockletLocationReply.addLocations(builder, locationsOffset);
    StsBlockletLocationReply.addRetCode(builder, retCode);
    return StsBlockletLocationReply.endStsBlockletLocationReply(builder);
  }

  /**
   * Opens a two-slot table, with slot 0 for the return code and slot 1 for the locations.
   */
  public static void startStsBlockletLocationReply(FlatBufferBuilder builder) { builder.startObject(2); }
  public static void addRetCode(FlatBufferBuilder builder, int retCode) { builder.addInt(0, retCode, 0); }
  public static void addLocations(FlatBufferBuilder builder, int locationsOffset) { builder.addOffset(1, locationsOffset, 0); }
  public static int endStsBlockletLocationReply(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
