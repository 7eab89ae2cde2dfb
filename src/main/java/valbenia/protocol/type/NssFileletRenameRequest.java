/*
 * Reads and builds the FlatBuffers table for a rename request: a nested request header, source and
 * destination path strings, boolean flags and a long copy part size. A reader wraps a ByteBuffer
 * with getRootAsNssFileletRenameRequest and looks each field up through the table's vtable. A
 * writer calls start, the add methods, then end, all on one FlatBufferBuilder. Every string and
 * nested buffer that a field points at must already be built on that builder.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renames src_path to dst_path.
 */
public final class NssFileletRenameRequest extends Table {
    public static NssFileletRenameRequest getRootAsNssFileletRenameRequest(ByteBuffer _bb) { return getRootAsNssFileletRenameRequest(_bb, new NssFileletRenameRequest()); }
    /**
     * Sets little-endian order on the caller's buffer itself, then reads the root offset stored at
     * the buffer's current position and adds that position, so a root inside a larger buffer still
     * resolves.
     */
    public static NssFileletRenameRequest getRootAsNssFileletRenameRequest(ByteBuffer _bb, NssFileletRenameRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletRenameRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * The header is stored as a byte vector holding a whole nested buffer, and that buffer begins
     * with its own root offset. So __indirect at the vector's first byte lands on the header table
     * inside the same ByteBuffer. Returns null when the field is absent.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String srcPath() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public String dstPath() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Field slot n sits at vtable offset 4 + 2n, so slot 3 is at 10. An absent flag reads as
     * false, which matches the builder, since it leaves out false values.
     */
    public boolean appendName() { int o = __offset(10); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean ignoreHidden() { int o = __offset(12); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }

    /**
     * Reserves seven slots, 0 to 6, one for each add method below; this table must be ended before
     * another table is started on the builder.
     */
    public static void startNssFileletRenameRequest(FlatBufferBuilder builder) { builder.startObject(7); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addSrcPath(FlatBufferBuilder builder, int srcPathOffset) { builder.addOffset(1, srcPathOffset, 0); }
    public static void addDstPath(FlatBufferBuilder builder, int dstPathOffset) { builder.addOffset(2, dstPathOffset, 0); }
    public static void addAppendName(FlatBufferBuilder builder, boolean appendName) { builder.addBoolean(3, appendName, false); }
    public static void addIgnoreHidden(FlatBufferBuilder builder, boolean ignoreHidden) { builder.addBoolean(4, ignoreHidden, false); }
    /**
     * A long with default 0L, so the builder writes it only when it differs from 0, unless the
     * builder forces defaults.
     */
    public static void addCopyPartSize(FlatBufferBuilder builder, long copyPartSize) { builder.addLong(5, copyPartSize, 0L); }
    public static void addAtomicRename(FlatBufferBuilder builder, boolean atomicRename) { builder.addBoolean(6, atomicRename, false); }
    public static int endNssFileletRenameRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
