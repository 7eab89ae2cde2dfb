/*
 * Reads and builds the table for one blocklet write of a stream cache file: a nested request
 * header, the path, the blocklet index and three write flags. Readers wrap a buffer with
 * getRootAsCltWriterCacheRequest, and each accessor finds its field through the vtable and returns
 * a default when the field is absent. Writers create the header bytes and the path string first,
 * then call startCltWriterCacheRequest, the add methods in any order, and
 * endCltWriterCacheRequest.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes one blocklet of a stream cache file; write_ram marks the short last blocklet.
 */
public final class CltWriterCacheRequest extends Table {
    public static CltWriterCacheRequest getRootAsCltWriterCacheRequest(ByteBuffer _bb) { return getRootAsCltWriterCacheRequest(_bb, new CltWriterCacheRequest()); }
    /**
     * Sets the caller's buffer to little-endian and adds the int at its position to that position:
     * position 8 holding 16 puts the table at 24.
     */
    public static CltWriterCacheRequest getRootAsCltWriterCacheRequest(ByteBuffer _bb, CltWriterCacheRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltWriterCacheRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * The field is a byte vector holding a finished RequestHeader buffer, so the root offset at
     * the vector's first byte is followed to reach the header table.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public long blockIdx() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

    public static void startCltWriterCacheRequest(FlatBufferBuilder builder) { builder.startObject(6); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static void addBlockIdx(FlatBufferBuilder builder, long blockIdx) { builder.addLong(2, blockIdx, 0L); }
    public static void addWriteLocal(FlatBufferBuilder builder, boolean writeLocal) { builder.addBoolean(3, writeLocal, false); }
    public static void addWriteRemote(FlatBufferBuilder builder, boolean writeRemote) { builder.addBoolean(4, writeRemote, false); }
    public static void addWriteRam(FlatBufferBuilder builder, boolean writeRam) { builder.addBoolean(5, writeRam, false); }
    public static int endCltWriterCacheRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
