/*
 * Reads and builds a FlatBuffers table with two fields: a long start and a locations byte vector.
 * A reader calls getRootAsBlockInfo, which sets little-endian order and follows the root offset
 * stored at the buffer's position to the table. Accessors then look up each field through the
 * vtable and return a default when the field is absent. A writer calls startBlockInfo, then the
 * add methods, then endBlockInfo, and passes the returned offset to an enclosing table or vector.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One block of a file: its start offset and the hosts holding it as a nested StringList.
 */
public final class BlockInfo extends Table {
    public static BlockInfo getRootAsBlockInfo(ByteBuffer _bb) { return getRootAsBlockInfo(_bb, new BlockInfo()); }
    public static BlockInfo getRootAsBlockInfo(ByteBuffer _bb, BlockInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public BlockInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * __offset(4) is the vtable slot of field 0. A result of 0 means the field is absent and gives
     * 0L, the same default that addStart leaves out of the buffer.
     */
    public long start() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Gives a ByteBuffer view of the raw bytes of the locations vector (element size 1), or null
     * when the field is absent; the bytes are not parsed here.
     */
    public ByteBuffer locationsAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }

    public static void startBlockInfo(FlatBufferBuilder builder) { builder.startObject(2); }
    public static void addStart(FlatBufferBuilder builder, long start) { builder.addLong(0, start, 0L); }
    public static void addLocations(FlatBufferBuilder builder, int locationsOffset) { builder.addOffset(1, locationsOffset, 0); }
    public static int endBlockInfo(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
