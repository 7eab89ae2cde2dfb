/*
 * Reads and builds one FlatBuffers table with two strings, a size, a state byte and a flag. A view
 * is placed with getRootAsBlocklet or __assign, and each getter falls back to a default when its
 * slot is absent. Tables are written through createBlocklet or the start, add and end calls on a
 * single FlatBufferBuilder.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * View over one Blocklet table in a FlatBuffers buffer; field slots 0..4 map to vtable
 * offsets 4..12, two bytes apart.
 */
public final class Blocklet extends Table {
    public static Blocklet getRootAsBlocklet(ByteBuffer _bb) { return getRootAsBlocklet(_bb, new Blocklet()); }
    /**
     * Switches the caller's buffer to little-endian, then adds the root offset stored at the
     * current position to that position to find the table; passing obj reuses it rather than
     * allocating a new view.
     */
    public static Blocklet getRootAsBlocklet(ByteBuffer _bb, Blocklet obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public Blocklet __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public String blockletId() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer blockletIdAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
    public ByteBuffer blockletIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
    public String locations() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer locationsAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
    public ByteBuffer locationsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
    public long blockletSize() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    /**
     * Mutators overwrite only a value already stored; a slot that was left out at build time
     * cannot be added this way, so false comes back.
     */
    public boolean mutateBlockletSize(long blockletSize) { int o = __offset(8); if (o != 0) { bb.putLong(o + bb_pos, blockletSize); return true; } else { return false; } }
    public byte state() { int o = __offset(10); return o != 0 ? bb.get(o + bb_pos) : 3; }
    public boolean mutateState(byte state) { int o = __offset(10); if (o != 0) { bb.put(o + bb_pos, state); return true; } else { return false; } }
    public boolean backed() { int o = __offset(12); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean mutateBacked(boolean backed) { int o = __offset(12); if (o != 0) { bb.put(o + bb_pos, (byte)(backed?1:0)); return true; } else { return false; } }

    public static int createBlocklet(FlatBufferBuilder builder,
            int blockletIdOffset,
            int locationsOffset,
            long blockletSize,
            byte state,
            boolean backed) {
        // Widest fields go first (the 8-byte size, then the 4-byte offsets, then the single
        // bytes), which keeps padding low. The string offsets must be made before this call,
        // because the builder cannot build strings while a table is open.
        builder.startObject(5);
        Blocklet.addBlockletSize(builder, blockletSize);
        Blocklet.addLocations(builder, locationsOffset);
        Blocklet.addBlockletId(builder, blockletIdOffset);
        Blocklet.addBacked(builder, backed);
        Blocklet.addState(builder, state);
        return Blocklet.endBlocklet(builder);
    }

    public static void startBlocklet(FlatBufferBuilder builder) { builder.startObject(5); }
    public static void addBlockletId(FlatBufferBuilder builder, int blockletIdOffset) { builder.addOffset(0, blockletIdOffset, 0); }
    public static void addLocations(FlatBufferBuilder builder, int locationsOffset) { builder.addOffset(1, locationsOffset, 0); }
    public static void addBlockletSize(FlatBufferBuilder builder, long blockletSize) { builder.addLong(2, blockletSize, 0L); }
    /**
     * A state equal to the default 3 is normally not written, so for such a table state() still
     * reads 3 while mutateState returns false.
     */
    public static void addState(FlatBufferBuilder builder, byte state) { builder.addByte(3, state, 3); }
    public static void addBacked(FlatBufferBuilder builder, boolean backed) { builder.addBoolean(4, backed, false); }
    public static int endBlocklet(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
