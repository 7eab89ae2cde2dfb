/*
 * Reads and builds one FlatBuffers table of nine fields: three strings, two longs, an int, two
 * bytes and a flag. getRootAsBlockletInnerStatus or __assign points a view at a table, and getters
 * resolve their slot through the vtable, falling back to 0, false or null when it is missing.
 * Mutators rewrite only values present in the buffer. Writers build the three strings first, then
 * call createBlockletInnerStatus or the start, add and end calls on the same FlatBufferBuilder.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * View over one BlockletInnerStatus table; nine slots at vtable offsets 4..20.
 */
public final class BlockletInnerStatus extends Table {
    public static BlockletInnerStatus getRootAsBlockletInnerStatus(ByteBuffer _bb) { return getRootAsBlockletInnerStatus(_bb, new BlockletInnerStatus()); }
    /**
     * Forces little-endian order on the passed buffer and resolves the root from the offset at its
     * current position. A buffer with a moved position still works, as long as that position holds
     * the root offset.
     */
    public static BlockletInnerStatus getRootAsBlockletInnerStatus(ByteBuffer _bb, BlockletInnerStatus obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public BlockletInnerStatus __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public String blockletId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer blockletIdAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
    public ByteBuffer blockletIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
    public long containerId() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public boolean mutateContainerId(long containerId) { int o = __offset(6); if (o != 0) { bb.putLong(o + bb_pos, containerId); return true; } else { return false; } }
    public String path() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer pathAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
    public ByteBuffer pathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
    /**
     * The three small scalars (index, length and state) all default to 0 in this table. A stored 0
     * therefore cannot be told apart from an omitted slot.
     */
    public byte index() { int o = __offset(10); return o != 0 ? bb.get(o + bb_pos) : 0; }
    public boolean mutateIndex(byte index) { int o = __offset(10); if (o != 0) { bb.put(o + bb_pos, index); return true; } else { return false; } }
    public int length() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public boolean mutateLength(int length) { int o = __offset(12); if (o != 0) { bb.putInt(o + bb_pos, length); return true; } else { return false; } }
    public byte state() { int o = __offset(14); return o != 0 ? bb.get(o + bb_pos) : 0; }
    public boolean mutateState(byte state) { int o = __offset(14); if (o != 0) { bb.put(o + bb_pos, state); return true; } else { return false; } }
    public String nsName() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer nsNameAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
    public ByteBuffer nsNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }
    /**
     * A boolean is one byte; any nonzero byte reads as true, and mutateAccessMaintained writes 1
     * or 0.
     */
    public boolean accessMaintained() { int o = __offset(18); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean mutateAccessMaintained(boolean accessMaintained) { int o = __offset(18); if (o != 0) { bb.put(o + bb_pos, (byte)(accessMaintained?1:0)); return true; } else { return false; } }
    public long createTime() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Returns false when the slot was not written, for instance when createTime was 0 at build
     * time and the builder skipped it.
     */
    public boolean mutateCreateTime(long createTime) { int o = __offset(20); if (o != 0) { bb.putLong(o + bb_pos, createTime); return true; } else { return false; } }

    public static int createBlockletInnerStatus(FlatBufferBuilder builder,
            int blockletIdOffset,
            long containerId,
            int pathOffset,
            byte index,
            int length,
            byte state,
            int nsNameOffset,
            boolean accessMaintained,
            long createTime) {
        // The two longs come first, then nsName, length, path and blockletId at four bytes each,
        // then the flag and the two bytes. This widest-first order keeps padding low and does not
        // change slot numbers, which come from the add methods.
        builder.startObject(9);
        BlockletInnerStatus.addCreateTime(builder, createTime);
        BlockletInnerStatus.addContainerId(builder, containerId);
        BlockletInnerStatus.addNsName(builder, nsNameOffset);
        BlockletInnerStatus.addLength(builder, length);
        BlockletInnerStatus.addPath(builder, pathOffset);
        BlockletInnerStatus.addBlockletId(builder, blockletIdOffset);
        BlockletInnerStatus.addAccessMaintained(builder, accessMaintained);
        BlockletInnerStatus.addState(builder, state);
        BlockletInnerStatus.addIndex(builder, index);
        return BlockletInnerStatus.endBlockletInnerStatus(builder);
    }

    /**
     * The count 9 must be at least one more than the highest slot used, which is 8 in
     * addCreateTime.
     */
    public static void startBlockletInnerStatus(FlatBufferBuilder builder) { builder.startObject(9); }
    public static void addBlockletId(FlatBufferBuilder builder, int blockletIdOffset) { builder.addOffset(0, blockletIdOffset, 0); }
    public static void addContainerId(FlatBufferBuilder builder, long containerId) { builder.addLong(1, containerId, 0L); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(2, pathOffset, 0); }
    public static void addIndex(FlatBufferBuilder builder, byte index) { builder.addByte(3, index, 0); }
    public static void addLength(FlatBufferBuilder builder, int length) { builder.addInt(4, length, 0); }
    public static void addState(FlatBufferBuilder builder, byte state) { builder.addByte(5, state, 0); }
    public static void addNsName(FlatBufferBuilder builder, int nsNameOffset) { builder.addOffset(6, nsNameOffset, 0); }
    public static void addAccessMaintained(FlatBufferBuilder builder, boolean accessMaintained) { builder.addBoolean(7, accessMaintained, false); }
    /**
     * Slot 8 maps to vtable offset 4 + 2*8 = 20, the offset createTime() reads.
     */
    public static void addCreateTime(FlatBufferBuilder builder, long createTime) { builder.addLong(8, createTime, 0L); }
    /**
     * Returns the table's offset in the builder; that offset only has meaning within this same
     * builder.
     */
    public static int endBlockletInnerStatus(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
