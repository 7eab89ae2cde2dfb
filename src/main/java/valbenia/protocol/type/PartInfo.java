/*
 * Reads and builds the FlatBuffers table for one uploaded part: an int part number, a long size
 * and an ETag string. createPartInfo builds the whole table in one call from an ETag string offset
 * that is already built.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One uploaded part.
 */
public final class PartInfo extends Table {
    public static PartInfo getRootAsPartInfo(ByteBuffer _bb) { return getRootAsPartInfo(_bb, new PartInfo()); }
    public static PartInfo getRootAsPartInfo(ByteBuffer _bb, PartInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public PartInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public int partNum() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public long size() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Returns null when no ETag was written, including when createPartInfo got 0 as the offset,
     * since 0 equals the default and is left out.
     */
    public String eTag() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public static int createPartInfo(FlatBufferBuilder builder,
            int partNum,
            long size,
            int eTagOffset) {
        builder.startObject(3);
        // The 8-byte size goes in before the 4-byte part number and offset so the builder pads
        // less. Slot numbers, not call order, decide where readers find each field.
        PartInfo.addSize(builder, size);
        PartInfo.addPartNum(builder, partNum);
        PartInfo.addETag(builder, eTagOffset);
        return PartInfo.endPartInfo(builder);
    }

    public static void addPartNum(FlatBufferBuilder builder, int partNum) { builder.addInt(0, partNum, 0); }
    public static void addSize(FlatBufferBuilder builder, long size) { builder.addLong(1, size, 0L); }
    public static void addETag(FlatBufferBuilder builder, int eTagOffset) { builder.addOffset(2, eTagOffset, 0); }
    public static int endPartInfo(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
