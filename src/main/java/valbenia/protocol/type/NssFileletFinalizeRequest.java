/*
 * Reads and builds a finalize request with a nested header, a path, an inode id and the final file
 * size. Readers get the header, the path and the size; writers create the header bytes, the path
 * and the inode id before startNssFileletFinalizeRequest, since the builder cannot make them while
 * a table is open.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finalizes a file at its written size.
 */
public final class NssFileletFinalizeRequest extends Table {
    public static NssFileletFinalizeRequest getRootAsNssFileletFinalizeRequest(ByteBuffer _bb) { return getRootAsNssFileletFinalizeRequest(_bb, new NssFileletFinalizeRequest()); }
    public static NssFileletFinalizeRequest getRootAsNssFileletFinalizeRequest(ByteBuffer _bb, NssFileletFinalizeRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletFinalizeRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Field 3 at vtable offset 10, four plus two per index; 0 when absent.
     */
    public long fileSize() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

    public static void startNssFileletFinalizeRequest(FlatBufferBuilder builder) { builder.startObject(4); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    /**
     * Takes an offset, so the inode id is an object built beforehand, not a number.
     */
    public static void addInodeId(FlatBufferBuilder builder, int inodeIdOffset) { builder.addOffset(2, inodeIdOffset, 0); }
    /**
     * A size of 0 is the default and is not written, so a zero size and a missing size read the
     * same.
     */
    public static void addFileSize(FlatBufferBuilder builder, long fileSize) { builder.addLong(3, fileSize, 0L); }
    public static int endNssFileletFinalizeRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
