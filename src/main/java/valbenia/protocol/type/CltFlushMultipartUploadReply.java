/*
 * Reads and builds a FlatBuffers table with two fields: an upload id string and a part list stored
 * as a nested FlatBuffer inside a byte vector. Parsing starts at
 * getRootAsCltFlushMultipartUploadReply, which sets little-endian order and follows the root
 * offset. Building needs the string and the byte vector finished first; then
 * startCltFlushMultipartUploadReply, the two add methods and endCltFlushMultipartUploadReply.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The upload a writer has flushed its data to, with its parts, still pending completion.
 */
public final class CltFlushMultipartUploadReply extends Table {
    public static CltFlushMultipartUploadReply getRootAsCltFlushMultipartUploadReply(ByteBuffer _bb) { return getRootAsCltFlushMultipartUploadReply(_bb, new CltFlushMultipartUploadReply()); }
    public static CltFlushMultipartUploadReply getRootAsCltFlushMultipartUploadReply(ByteBuffer _bb, CltFlushMultipartUploadReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltFlushMultipartUploadReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * __string follows the offset stored in field 0 to a length-prefixed UTF-8 string and decodes
     * it into a new String on each call. Gives null when the field is absent.
     */
    public String uploadId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public PartList partListAsPartList() { return partListAsPartList(new PartList()); }
    /**
     * Field 1 is a byte vector holding a nested FlatBuffer. __vector gives the start of its bytes,
     * and __indirect follows the root offset stored there to the PartList table, which reads from
     * this same buffer. Gives null when the field is absent.
     */
    public PartList partListAsPartList(PartList obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

    public static void startCltFlushMultipartUploadReply(FlatBufferBuilder builder) { builder.startObject(2); }
    public static void addUploadId(FlatBufferBuilder builder, int uploadIdOffset) { builder.addOffset(0, uploadIdOffset, 0); }
    /**
     * partListOffset must be a byte vector, already finished in this builder, whose content is a
     * complete PartList buffer, since the reader follows a root offset at its start.
     */
    public static void addPartList(FlatBufferBuilder builder, int partListOffset) { builder.addOffset(1, partListOffset, 0); }
    public static int endCltFlushMultipartUploadReply(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
