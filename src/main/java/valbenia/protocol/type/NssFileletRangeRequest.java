/*
 * Reads and builds a byte range request on a path: a nested header, the path, two flags, an offset
 * and a length, an etag string and a logic block size. Readers get 0, false or null for absent
 * fields; writers make the header bytes, the path and the etag before startNssFileletRangeRequest,
 * then add the eight fields in any order and end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A path and a byte range of it: open, read and block locations.
 */
public final class NssFileletRangeRequest extends Table {
    public static NssFileletRangeRequest getRootAsNssFileletRangeRequest(ByteBuffer _bb) { return getRootAsNssFileletRangeRequest(_bb, new NssFileletRangeRequest()); }
    public static NssFileletRangeRequest getRootAsNssFileletRangeRequest(ByteBuffer _bb, NssFileletRangeRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletRangeRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public boolean dataVerify() { int o = __offset(10); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    /**
     * Field 4 at vtable offset 12; absent reads as 0, the same as a written 0, which addOffset
     * leaves out.
     */
    public long offset() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Field 5 at vtable offset 14; 0 when absent.
     */
    public long length() { int o = __offset(14); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Field 6 at vtable offset 16; null when absent.
     */
    public String etag() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Field 7 at vtable offset 18, a long; 0 when absent.
     */
    public long logicBlockSize() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

    /**
     * Opens eight slots for field indices 0 to 7; the strings and the header vector must already
     * exist, as the builder allows no nested construction while the table is open.
     */
    public static void startNssFileletRangeRequest(FlatBufferBuilder builder) { builder.startObject(8); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static void addOssOnly(FlatBufferBuilder builder, boolean ossOnly) { builder.addBoolean(2, ossOnly, false); }
    public static void addDataVerify(FlatBufferBuilder builder, boolean dataVerify) { builder.addBoolean(3, dataVerify, false); }
    /**
     * Writes the long scalar of field 4 through addLong, not an object reference like the
     * builder's own addOffset.
     */
    public static void addOffset(FlatBufferBuilder builder, long offset) { builder.addLong(4, offset, 0L); }
    public static void addLength(FlatBufferBuilder builder, long length) { builder.addLong(5, length, 0L); }
    public static void addEtag(FlatBufferBuilder builder, int etagOffset) { builder.addOffset(6, etagOffset, 0); }
    public static void addLogicBlockSize(FlatBufferBuilder builder, long logicBlockSize) { builder.addLong(7, logicBlockSize, 0L); }
    public static int endNssFileletRangeRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
