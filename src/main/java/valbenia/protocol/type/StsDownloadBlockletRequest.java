/*
 * Reads and builds a FlatBuffers table for a request to download a byte range of a block, carrying
 * a header, a call id, a block id, a read location, an offset, a length and a verify flag.
 * getRootAsStsDownloadBlockletRequest finds the table, and the accessors read fields by vtable
 * slot with a default for each absent field. Building goes through
 * createStsDownloadBlockletRequest, or through start, then the add methods, then end. The string
 * offsets must be created before the table is started.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 从ST下载文件的物理块的请求
 */
public final class StsDownloadBlockletRequest extends Table {
  public static StsDownloadBlockletRequest getRootAsStsDownloadBlockletRequest(ByteBuffer _bb) { return getRootAsStsDownloadBlockletRequest(_bb, new StsDownloadBlockletRequest()); }
  /**
   * Passing in an existing obj lets a caller reuse one object for many buffers; it is re-pointed
   * at the new buffer and returned.
   */
  public static StsDownloadBlockletRequest getRootAsStsDownloadBlockletRequest(ByteBuffer _bb, StsDownloadBlockletRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public StsDownloadBlockletRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String requestHeader() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer requestHeaderAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer requestHeaderInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
  /**
   * Reads the slot 4 byte data as an embedded RequestHeader table by following the root offset at
   * the start of that data; returns null when the header is absent.
   */
  public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
  public long callId() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  public boolean mutateCallId(long callId) { int o = __offset(6); if (o != 0) { bb.putLong(o + bb_pos, callId); return true; } else { return false; } }
  public String blockletId() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer blockletIdAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer blockletIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * A missing read location reads as 0, which cannot be told apart from a stored 0.
   */
  public int readLocation() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public boolean mutateReadLocation(int readLocation) { int o = __offset(10); if (o != 0) { bb.putInt(o + bb_pos, readLocation); return true; } else { return false; } }
  /**
   * 请求的偏移
   */
  public long offset() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : -1L; }
  /**
   * offset and length both default to -1, so an absent field reads as -1 rather than 0. A stored
   * -1 is left out by addOffset, so mutateOffset returns false for it.
   */
  public boolean mutateOffset(long offset) { int o = __offset(12); if (o != 0) { bb.putLong(o + bb_pos, offset); return true; } else { return false; } }
  /**
   * 请求物理块的长度
   */
  public long length() { int o = __offset(14); return o != 0 ? bb.getLong(o + bb_pos) : -1L; }
  public boolean mutateLength(long length) { int o = __offset(14); if (o != 0) { bb.putLong(o + bb_pos, length); return true; } else { return false; } }
  /**
   * 是否执行数据检查数据一致性校验
   */
  public boolean dataVerify() { int o = __offset(16); return o != 0 ? 0!=bb.get(o + bb_pos) : true; }
  public boolean mutateDataVerify(boolean dataVerify) { int o = __offset(16); if (o != 0) { bb.put(o + bb_pos, (byte)(dataVerify?1:0)); return true; } else { return false; } }

  /**
   * With seven fields, startObject(7) covers slots 0 to 6. The three 8-byte longs are added first,
   * then the 4-byte ints and offsets, then the boolean, which keeps alignment padding small.
   */
  public static int createStsDownloadBlockletRequest(FlatBufferBuilder builder,
      int request_headerOffset,
      long call_id,
      int blockletIdOffset,
      int readLocation,
      long offset,
      long length,
      boolean data_verify) {
    builder.startObject(7);
    StsDownloadBlockletRequest.addLength(builder, length);
    StsDownloadBlockletRequest.addOffset(builder, offset);
    StsDownloadBlockletRequest.addCallId(builder, call_id);
    StsDownloadBlockletRequest.addReadLocation(builder, readLocation);
    StsDownloadBlockletRequest.addBlockletId(builder, blockletIdOffset);
    StsDownloadBlockletRequest.addRequestHeader(builder, request_headerOffset);
    StsDownloadBlockletRequest.addDataVerify(builder, data_verify);
    return StsDownloadBlockletRequest.endStsDownloadBlockletRequest(builder);
  }

  public static void startStsDownloadBlockletRequest(FlatBufferBuilder builder) { builder.startObject(7); }
  public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
  /**
   * callId takes slot 1, so it is read at vtable offset 4 + 2 × 1 = 6, and a value of 0 is not
   * written.
   */
  public static void addCallId(FlatBufferBuilder builder, long callId) { builder.addLong(1, callId, 0); }
  public static void addBlockletId(FlatBufferBuilder builder, int blockletIdOffset) { builder.addOffset(2, blockletIdOffset, 0); }
  public static void addReadLocation(FlatBufferBuilder builder, int readLocation) { builder.addInt(3, readLocation, 0); }
  /**
   * The default passed here must match the -1L in offset(), or a value left out when building
   * would read back wrong.
   */
  public static void addOffset(FlatBufferBuilder builder, long offset) { builder.addLong(4, offset, -1L); }
  public static void addLength(FlatBufferBuilder builder, long length) { builder.addLong(5, length, -1L); }
  public static void addDataVerify(FlatBufferBuilder builder, boolean dataVerify) { builder.addBoolean(6, dataVerify, true); }
  /**
   * Returns the finished table's offset, which a caller can pass to finish or store as a field of
   * another table.
   */
  public static int endStsDownloadBlockletRequest(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
