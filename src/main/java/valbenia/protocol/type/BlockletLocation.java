/*
 * Reads and builds one FlatBuffers table of two flags, a size and four strings. A view is placed
 * by getRootAsBlockletLocation or __assign, and each getter looks its slot up in the vtable,
 * falling back to false, 0L or null. Mutators can rewrite the two flags and the size only when
 * they were stored. Tables are written with createBlockletLocation or the start, add and end
 * calls, with the four strings built beforehand on the same FlatBufferBuilder.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * View over one BlockletLocation table; seven slots at vtable offsets 4..16.
 */
public final class BlockletLocation extends Table {
    public static BlockletLocation getRootAsBlockletLocation(ByteBuffer _bb) { return getRootAsBlockletLocation(_bb, new BlockletLocation()); }
    /**
     * Sets little-endian order on the caller's buffer, which also affects the caller's later
     * reads, then adds the root offset found at the position to that position.
     */
    public static BlockletLocation getRootAsBlockletLocation(ByteBuffer _bb, BlockletLocation obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public BlockletLocation __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * The two flags are independent slots, 0 and 3; nothing here stops both from being true or
     * both false.
     */
    public boolean isLocal() { int o = __offset(4); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean mutateIsLocal(boolean isLocal) { int o = __offset(4); if (o != 0) { bb.put(o + bb_pos, (byte)(isLocal?1:0)); return true; } else { return false; } }
    public String containerPath() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer containerPathAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
    public ByteBuffer containerPathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
    public String readLock() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer readLockAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
    public ByteBuffer readLockInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
    public boolean isRemote() { int o = __offset(10); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean mutateIsRemote(boolean isRemote) { int o = __offset(10); if (o != 0) { bb.put(o + bb_pos, (byte)(isRemote?1:0)); return true; } else { return false; } }
    /**
     * An absent size reads as 0L, so a stored zero and a missing field are indistinguishable.
     */
    public long size() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
    public boolean mutateSize(long size) { int o = __offset(12); if (o != 0) { bb.putLong(o + bb_pos, size); return true; } else { return false; } }
    /**
     * Returns null when absent; the AsByteBuffer form gives the bytes undecoded, or null in the
     * same case.
     */
    public String locations() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer locationsAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
    public ByteBuffer locationsInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
    public String thumbnail() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer thumbnailAsByteBuffer() { return __vector_as_bytebuffer(16, 1); }
    public ByteBuffer thumbnailInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 16, 1); }

    public static int createBlockletLocation(FlatBufferBuilder builder,
            boolean isLocal,
            int containerPathOffset,
            int readLockOffset,
            boolean isRemote,
            long size,
            int locationsOffset,
            int thumbnailOffset) {
        // Size, the only 8-byte field, is added first, then the four string offsets, then the two
        // one-byte flags, so padding stays small.
        builder.startObject(7);
        BlockletLocation.addSize(builder, size);
        BlockletLocation.addThumbnail(builder, thumbnailOffset);
        BlockletLocation.addLocations(builder, locationsOffset);
        BlockletLocation.addReadLock(builder, readLockOffset);
        BlockletLocation.addContainerPath(builder, containerPathOffset);
        BlockletLocation.addIsRemote(builder, isRemote);
        BlockletLocation.addIsLocal(builder, isLocal);
        return BlockletLocation.endBlockletLocation(builder);
    }

    public static void startBlockletLocation(FlatBufferBuilder builder) { builder.startObject(7); }
    /**
     * false is the default, so a false flag is normally not written, and mutateIsLocal on such a
     * table returns false.
     */
    public static void addIsLocal(FlatBufferBuilder builder, boolean isLocal) { builder.addBoolean(0, isLocal, false); }
    public static void addContainerPath(FlatBufferBuilder builder, int containerPathOffset) { builder.addOffset(1, containerPathOffset, 0); }
    public static void addReadLock(FlatBufferBuilder builder, int readLockOffset) { builder.addOffset(2, readLockOffset, 0); }
    public static void addIsRemote(FlatBufferBuilder builder, boolean isRemote) { builder.addBoolean(3, isRemote, false); }
    /**
     * Slot 4 maps to vtable offset 4 + 2*4 = 12, the offset size() reads.
     */
    public static void addSize(FlatBufferBuilder builder, long size) { builder.addLong(4, size, 0L); }
    public static void addLocations(FlatBufferBuilder builder, int locationsOffset) { builder.addOffset(5, locationsOffset, 0); }
    public static void addThumbnail(FlatBufferBuilder builder, int thumbnailOffset) { builder.addOffset(6, thumbnailOffset, 0); }
    /**
     * Returns the table's offset in the builder, for use in a parent table or in finish.
     */
    public static int endBlockletLocation(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
