/*
 * Reads and builds a FlatBuffers request table with eight fields: a nested RequestHeader, the
 * target path, the upload id, a part number, a nested PartList, a source path, and an offset and a
 * length. Parsing starts at getRootAsCltUploadRequest, which sets little-endian order and follows
 * the root offset. Building needs the strings and byte vectors created first; then
 * startCltUploadRequest, any of the add methods in any order, and endCltUploadRequest. Fields that
 * are never added read back as null or 0.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One step of a multipart upload to path: upload or copy a part, complete or abort.
 */
public final class CltUploadRequest extends Table {
    public static CltUploadRequest getRootAsCltUploadRequest(ByteBuffer _bb) { return getRootAsCltUploadRequest(_bb, new CltUploadRequest()); }
    public static CltUploadRequest getRootAsCltUploadRequest(ByteBuffer _bb, CltUploadRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltUploadRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Field 0 is a byte vector holding a nested FlatBuffer; __indirect follows the root offset at
     * the start of its bytes to the RequestHeader. Gives null when absent.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public String uploadId() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Field index 3 sits at vtable offset 4 + 2 * 3 = 10. A part number of 0 is left out when
     * written, because it equals the default, and is read back as 0, so 0 and absent cannot be
     * told apart.
     */
    public int partNum() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public PartList partListAsPartList() { return partListAsPartList(new PartList()); }
    /**
     * Field 4 is another byte vector holding a nested FlatBuffer whose root is a PartList; gives
     * null when absent.
     */
    public PartList partListAsPartList(PartList obj) { int o = __offset(12); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String srcPath() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Offset and length (fields 6 and 7, vtable offsets 16 and 18) read 0L when absent, the same
     * as an explicit 0.
     */
    public long offset() { int o = __offset(16); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public long length() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

    /**
     * Reserves 8 field slots for indices 0 through 7; adding a field with a higher index would
     * fall outside them.
     */
    public static void startCltUploadRequest(FlatBufferBuilder builder) { builder.startObject(8); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static void addUploadId(FlatBufferBuilder builder, int uploadIdOffset) { builder.addOffset(2, uploadIdOffset, 0); }
    /**
     * addInt omits the value when it equals the default 0, unless the builder forces defaults,
     * which keeps the table smaller.
     */
    public static void addPartNum(FlatBufferBuilder builder, int partNum) { builder.addInt(3, partNum, 0); }
    public static void addPartList(FlatBufferBuilder builder, int partListOffset) { builder.addOffset(4, partListOffset, 0); }
    public static void addSrcPath(FlatBufferBuilder builder, int srcPathOffset) { builder.addOffset(5, srcPathOffset, 0); }
    /**
     * Offsets such as this are written inline as 8-byte longs, so they need no object created
     * before the table is started.
     */
    public static void addOffset(FlatBufferBuilder builder, long offset) { builder.addLong(6, offset, 0L); }
    public static void addLength(FlatBufferBuilder builder, long length) { builder.addLong(7, length, 0L); }
    /**
     * endObject writes the vtable and returns the table's offset, which goes to finish or to an
     * enclosing table.
     */
    public static int endCltUploadRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
