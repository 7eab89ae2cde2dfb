/*
 * Reads and builds one FlatBuffers table of a long, an int, two bytes and three strings. Getters
 * look up their slot in the vtable and return 0, 1 or null when it is absent, and mutators
 * overwrite only values already stored. Tables are written with createBlockletIndexInfo or the
 * start, add and end calls on one FlatBufferBuilder, after the three strings have been built.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * View over one BlockletIndexInfo table; seven slots at vtable offsets 4..16.
 */
public final class BlockletIndexInfo extends Table {
    public static BlockletIndexInfo getRootAsBlockletIndexInfo(ByteBuffer _bb) { return getRootAsBlockletIndexInfo(_bb, new BlockletIndexInfo()); }
    /**
     * Changes the byte order of the caller's buffer to little-endian before reading; the table
     * starts at the position plus the int stored there.
     */
    public static BlockletIndexInfo getRootAsBlockletIndexInfo(ByteBuffer _bb, BlockletIndexInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public BlockletIndexInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Slot 0 sits at vtable offset 4 + 2*0 = 4. __offset returns 0 when the vtable has no entry
     * for it, and the getter then gives 0L.
     */
    public long containerId() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public boolean mutateContainerId(long containerId) { int o = __offset(4); if (o != 0) { bb.putLong(o + bb_pos, containerId); return true; } else { return false; } }
    public byte index() { int o = __offset(6); return o != 0 ? bb.get(o + bb_pos) : 0; }
    public boolean mutateIndex(byte index) { int o = __offset(6); if (o != 0) { bb.put(o + bb_pos, index); return true; } else { return false; } }
    public int length() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public boolean mutateLength(int length) { int o = __offset(8); if (o != 0) { bb.putInt(o + bb_pos, length); return true; } else { return false; } }
    /**
     * Defaults to 1 when absent, matching addState, so writing 1 and writing nothing read back the
     * same.
     */
    public byte state() { int o = __offset(10); return o != 0 ? bb.get(o + bb_pos) : 1; }
    public boolean mutateState(byte state) { int o = __offset(10); if (o != 0) { bb.put(o + bb_pos, state); return true; } else { return false; } }
    /**
     * Returns null, not an empty string, when the slot is missing; the AsByteBuffer form exposes
     * the stored bytes without decoding them.
     */
    public String nsName() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer nsNameAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
    public ByteBuffer nsNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
    public String thumbnail() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer thumbnailAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
    public ByteBuffer thumbnailInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
    public String checksum() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer checksumAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
    public ByteBuffer checksumInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }

    public static int createBlockletIndexInfo(FlatBufferBuilder builder,
            long containerId,
            byte index,
            int length,
            byte state,
            int nsNameOffset,
            int thumbnailOffset,
            int checksumOffset) {
        // Order is the long, then the four-byte checksum, thumbnail and nsName offsets and the
        // length, then the two bytes. Placing wider values first keeps padding small.
        builder.startObject(7);
        BlockletIndexInfo.addContainerId(builder, containerId);
        BlockletIndexInfo.addChecksum(builder, checksumOffset);
        BlockletIndexInfo.addThumbnail(builder, thumbnailOffset);
        BlockletIndexInfo.addNsName(builder, nsNameOffset);
        BlockletIndexInfo.addLength(builder, length);
        BlockletIndexInfo.addState(builder, state);
        BlockletIndexInfo.addIndex(builder, index);
        return BlockletIndexInfo.endBlockletIndexInfo(builder);
    }

    public static void startBlockletIndexInfo(FlatBufferBuilder builder) { builder.startObject(7); }
    public static void addContainerId(FlatBufferBuilder builder, long containerId) { builder.addLong(0, containerId, 0L); }
    /**
     * Both byte fields except state, and the int, default to 0 here. A zero value is normally left
     * out, which is why the matching mutate call then reports false.
     */
    public static void addIndex(FlatBufferBuilder builder, byte index) { builder.addByte(1, index, 0); }
    public static void addLength(FlatBufferBuilder builder, int length) { builder.addInt(2, length, 0); }
    public static void addState(FlatBufferBuilder builder, byte state) { builder.addByte(3, state, 1); }
    public static void addNsName(FlatBufferBuilder builder, int nsNameOffset) { builder.addOffset(4, nsNameOffset, 0); }
    public static void addThumbnail(FlatBufferBuilder builder, int thumbnailOffset) { builder.addOffset(5, thumbnailOffset, 0); }
    public static void addChecksum(FlatBufferBuilder builder, int checksumOffset) { builder.addOffset(6, checksumOffset, 0); }
    /**
     * Returns the offset of the finished table inside the builder, for use in a parent table or in
     * finish.
     */
    public static int endBlockletIndexInfo(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
