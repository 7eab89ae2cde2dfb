/*
 * Reads and builds the two-field table for a file or directory, whose locations and inode are both
 * byte vectors. Readers take the locations as raw bytes or follow the inode vector's root offset
 * into an InodeStatus; writers build both vectors first, then start, add and end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A file or directory: its InodeStatus and, for a located listing, its BlockInfoList, each a
 * nested buffer.
 */
public final class FileletStatus extends Table {
    public static FileletStatus getRootAsFileletStatus(ByteBuffer _bb) { return getRootAsFileletStatus(_bb, new FileletStatus()); }
    public static FileletStatus getRootAsFileletStatus(ByteBuffer _bb, FileletStatus obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public FileletStatus __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Returns the bytes of field 0 as a ByteBuffer over the vector, element size 1, or null when
     * the field is absent.
     */
    public ByteBuffer locationsAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
    public InodeStatus inodeAsInodeStatus() { return inodeAsInodeStatus(new InodeStatus()); }
    /**
     * Null when the field is absent; otherwise the passed object is re-pointed at the nested table
     * and returned, so one instance can be reused across calls.
     */
    public InodeStatus inodeAsInodeStatus(InodeStatus obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

    public static void startFileletStatus(FlatBufferBuilder builder) { builder.startObject(2); }
    public static void addLocations(FlatBufferBuilder builder, int locationsOffset) { builder.addOffset(0, locationsOffset, 0); }
    public static void addInode(FlatBufferBuilder builder, int inodeOffset) { builder.addOffset(1, inodeOffset, 0); }
    public static int endFileletStatus(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
