/*
 * Reads and builds a FlatBuffers table for a request that asks for the block locations of a blob
 * between a start and an end index. Reading starts at getRootAsStsBlockletLocationRequest, which
 * finds the table in a little-endian buffer, and each accessor then looks up its field by vtable
 * slot. Building works in one of two ways: call createStsBlockletLocationRequest, or call
 * startStsBlockletLocationRequest, then the add methods, then endStsBlockletLocationRequest on the
 * same builder. The string offsets for the header and blob id must be created before the table is
 * started.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 向ST请求文件的物理块的位置信息的请求
 */
public final class StsBlockletLocationRequest extends Table {
  public static StsBlockletLocationRequest getRootAsStsBlockletLocationRequest(ByteBuffer _bb) { return getRootAsStsBlockletLocationRequest(_bb, new StsBlockletLocationRequest()); }
  /**
   * Sets the caller's buffer to little-endian as a side effect, then reads the root offset stored
   * at the buffer's position and adds that position to it. For example, position 8 with a stored
   * value of 12 puts the table at byte 20.
   */
  public static StsBlockletLocationRequest getRootAsStsBlockletLocationRequest(ByteBuffer _bb, StsBlockletLocationRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public StsBlockletLocationRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 4 is the first field; when __offset returns 0 the field was never written, so the result
   * is null rather than an empty string.
   */
  public String requestHeader() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer requestHeaderAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer requestHeaderInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
  /**
   * The same slot 4 bytes are read here as an embedded table: __vector gives the start of the byte
   * data, and __indirect follows the root offset stored there into the shared buffer.
   */
  public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
  public String blobId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer blobIdAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer blobIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public int startIndex() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Returns false when the field is absent; because addInt leaves out a value equal to the default
   * 0, a start index of 0 can never be changed in place.
   */
  public boolean mutateStartIndex(int startIndex) { int o = __offset(8); if (o != 0) { bb.putInt(o + bb_pos, startIndex); return true; } else { return false; } }
  public int endIndex() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean mutateEndIndex(int endIndex) { int o = __offset(10); if (o != 0) { bb.putInt(o + bb_pos, endIndex); return true; } else { return false; } }
  public boolean needEntireLocation() { int o = __offset(12); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean mutateNeedEntireLocation(boolean needEntireLocation) { int o = __offset(12); if (o != 0) { bb.put(o + bb_pos, (byte)(needEntireLocation?1:0)); return true; } else { return false; } }
  /**
   * 是否执行数据检查数据一致性校验
   */
  public boolean dataVerify() { int o = __offset(14); return o != 0 ? 0!=bb.get(o + bb_pos) : true; }
  /**
   * An absent field reads as true. Since addDataVerify leaves out true, which is its default, only
   * a buffer that stored false can be changed in place.
   */
  public boolean mutateDataVerify(boolean dataVerify) { int o = __offset(14); if (o != 0) { bb.put(o + bb_pos, (byte)(dataVerify?1:0)); return true; } else { return false; } }

  public static int createStsBlockletLocationRequest(FlatBufferBuilder builder,
      int request_headerOffset,
      int blob_idOffset,
      int start_index,
      int end_index,
      boolean need_entire_location,
      boolean data_verify) {
    // The adds run with the 4-byte ints and offsets first and the 1-byte booleans last, which
    // keeps padding small; the order has no effect on which slot each field takes.
    builder.startObject(6);
    StsBlockletLocationRequest.addEndIndex(builder, end_index);
    StsBlockletLocationRequest.addStartIndex(builder, start_index);
    StsBlockletLocationRequest.addBlobId(builder, blob_idOffset);
    StsBlockletLocationRequest.addRequestHeader(builder, request_headerOffset);
    StsBlockletLocationRequest.addDataVerify(builder, data_verify);
    StsBlockletLocationRequest.addNeedEntireLocation(builder, need_entire_location);
    return StsBlockletLocationRequest.endStsBlockletLocationRequest(builder);
  }

  public static void startStsBlockletLocationRequest(FlatBufferBuilder builder) { builder.startObject(6); }
  /**
   * Slot index k maps to vtable offset 4 + 2k. So slot 0 is read at __offset(4), and
   * addDataVerify's slot 5 is read at __offset(14).
   */
  public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
  public static void addBlobId(FlatBufferBuilder builder, int blobIdOffset) { builder.addOffset(1, blobIdOffset, 0); }
  public static void addStartIndex(FlatBufferBuilder builder, int startIndex) { builder.addInt(2, startIndex, 0); }
  public static void addEndIndex(FlatBufferBuilder builder, int endIndex) { builder.addInt(3, endIndex, 0); }
  public static void addNeedEntireLocation(FlatBufferBuilder builder, boolean needEntireLocation) { builder.addBoolean(4, needEntireLocation, false); }
  public static void addDataVerify(FlatBufferBuilder builder, boolean dataVerify) { builder.addBoolean(5, dataVerify, true); }
  /**
   * Writes the vtable and returns the table's offset within the builder; the caller still has to
   * finish the builder before the bytes can be read back.
   */
  public static int endStsBlockletLocationRequest(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
