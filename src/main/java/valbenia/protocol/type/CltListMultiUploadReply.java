/*
 * Reads and builds a FlatBuffers table with one field: a byte vector holding a nested FlatBuffer
 * whose root is an UploadInfoList. Parsing starts at getRootAsCltListMultiUploadReply, which sets
 * little-endian order and follows the root offset at the buffer's position. Building needs the
 * byte vector finished before startCltListMultiUploadReply.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Open multipart uploads under a path.
 */
public final class CltListMultiUploadReply extends Table {
    public static CltListMultiUploadReply getRootAsCltListMultiUploadReply(ByteBuffer _bb) { return getRootAsCltListMultiUploadReply(_bb, new CltListMultiUploadReply()); }
    public static CltListMultiUploadReply getRootAsCltListMultiUploadReply(ByteBuffer _bb, CltListMultiUploadReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltListMultiUploadReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public UploadInfoList uploadListAsUploadInfoList() { return uploadListAsUploadInfoList(new UploadInfoList()); }
    /**
     * __vector gives the start of the bytes of field 0, and __indirect follows the root offset at
     * that start to the nested UploadInfoList, which reads from this same buffer. Gives null when
     * the field is absent, so check for null before walking the list.
     */
    public UploadInfoList uploadListAsUploadInfoList(UploadInfoList obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

    public static void startCltListMultiUploadReply(FlatBufferBuilder builder) { builder.startObject(1); }
    /**
     * uploadListOffset must be a finished byte vector whose content begins with the root offset of
     * an UploadInfoList.
     */
    public static void addUploadList(FlatBufferBuilder builder, int uploadListOffset) { builder.addOffset(0, uploadListOffset, 0); }
    public static int endCltListMultiUploadReply(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
