/*
 * Reads and builds a FlatBuffers table for a permission check on a path, made of a header, a path
 * string, an owner-check flag and two 16-bit access values. getRootAsnssCheckPermissionRequest
 * finds the table in a little-endian buffer, and each accessor reads its slot or returns a default
 * of null, false or 0. Building goes through createnssCheckPermissionRequest, or through start,
 * then the add methods, then end on one builder. The header and path offsets must exist before the
 * table is started.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class nssCheckPermissionRequest extends Table {
  public static nssCheckPermissionRequest getRootAsnssCheckPermissionRequest(ByteBuffer _bb) { return getRootAsnssCheckPermissionRequest(_bb, new nssCheckPermissionRequest()); }
  /**
   * Changes the caller's buffer to little-endian order and resolves the root table from the offset
   * stored at the current position.
   */
  public static nssCheckPermissionRequest getRootAsnssCheckPermissionRequest(ByteBuffer _bb, nssCheckPermissionRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public nssCheckPermissionRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String requestHeader() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer requestHeaderAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer requestHeaderInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
  /**
   * Treats the slot 4 bytes as an embedded RequestHeader table, reached by following the root
   * offset at the start of that byte data.
   */
  public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
  public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer pathAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer pathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * When absent, doCheckOwner reads as false. Because addDoCheckOwner leaves out false,
   * mutateDoCheckOwner can only change a flag that was stored as true.
   */
  public boolean doCheckOwner() { int o = __offset(8); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean mutateDoCheckOwner(boolean doCheckOwner) { int o = __offset(8); if (o != 0) { bb.put(o + bb_pos, (byte)(doCheckOwner?1:0)); return true; } else { return false; } }
  /**
   * parentAccess (slot 3, offset 10) and access (slot 4, offset 12) are read as signed shorts and
   * default to 0; a stored 0 is left out, so its mutate call returns false.
   */
  public short parentAccess() { int o = __offset(10); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public boolean mutateParentAccess(short parentAccess) { int o = __offset(10); if (o != 0) { bb.putShort(o + bb_pos, parentAccess); return true; } else { return false; } }
  public short access() { int o = __offset(12); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public boolean mutateAccess(short access) { int o = __offset(12); if (o != 0) { bb.putShort(o + bb_pos, access); return true; } else { return false; } }

  /**
   * The 4-byte offsets are added first, then the two shorts, then the 1-byte boolean, which keeps
   * padding small. The add order has no effect on slot numbers.
   */
  public static int createnssCheckPermissionRequest(FlatBufferBuilder builder,
      int request_headerOffset,
      int pathOffset,
      boolean do_check_owner,
      short parent_access,
      short access) {
    builder.startObject(5);
    nssCheckPermissionRequest.addPath(builder, pathOffset);
    nssCheckPermissionRequest.addRequestHeader(builder, request_headerOffset);
    nssCheckPermissionRequest.addAccess(builder, access);
    nssCheckPermissionRequest.addParentAccess(builder, parent_access);
    nssCheckPermissionRequest.addDoCheckOwner(builder, do_check_owner);
    return nssCheckPermissionRequest.endnssCheckPermissionRequest(builder);
  }

  public static void startnssCheckPermissionRequest(FlatBufferBuilder builder) { builder.startObject(5); }
  public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
  public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
  public static void addDoCheckOwner(FlatBufferBuilder builder, boolean doCheckOwner) { builder.addBoolean(2, doCheckOwner, false); }
  public static void addParentAccess(FlatBufferBuilder builder, short parentAccess) { builder.addShort(3, parentAccess, 0); }
  public static void addAccess(FlatBufferBuilder builder, short access) { builder.addShort(4, access, 0); }
  /**
   * Returns the table's offset within the builder; the builder must still be finished before the
   * bytes form a readable buffer.
   */
  public static int endnssCheckPermissionRequest(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
