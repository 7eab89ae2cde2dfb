/*
 * Reads and builds a FlatBuffers table whose single field is the upload id string. Parsing starts
 * at getRootAsCltInitUploadReply, which sets little-endian order and follows the root offset.
 * Building needs the string created first; then startCltInitUploadReply, addUploadId and
 * endCltInitUploadReply.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The id of a new multipart upload.
 */
public final class CltInitUploadReply extends Table {
    public static CltInitUploadReply getRootAsCltInitUploadReply(ByteBuffer _bb) { return getRootAsCltInitUploadReply(_bb, new CltInitUploadReply()); }
    public static CltInitUploadReply getRootAsCltInitUploadReply(ByteBuffer _bb, CltInitUploadReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltInitUploadReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Gives null when field 0 is absent. Otherwise the string is decoded from UTF-8 into a new
     * String on each call, so callers that read it often should keep the result.
     */
    public String uploadId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }

    public static void startCltInitUploadReply(FlatBufferBuilder builder) { builder.startObject(1); }
    /**
     * uploadIdOffset must come from the builder's createString before startCltInitUploadReply,
     * because strings cannot be created while the table is open.
     */
    public static void addUploadId(FlatBufferBuilder builder, int uploadIdOffset) { builder.addOffset(0, uploadIdOffset, 0); }
    public static int endCltInitUploadReply(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
