/*
 * Reads and builds a request naming one path with a storage policy byte and a nested request
 * header. The policy defaults to -1 on both sides: the reader returns -1 for an absent field and
 * the writer skips a -1, so -1 means no policy was given.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cache, uncache, archive or unarchive one path; policy is a StoragePolicy value, -1 when
 * none is given.
 */
public final class NssFileletCacheRequest extends Table {
    public static NssFileletCacheRequest getRootAsNssFileletCacheRequest(ByteBuffer _bb) { return getRootAsNssFileletCacheRequest(_bb, new NssFileletCacheRequest()); }
    public static NssFileletCacheRequest getRootAsNssFileletCacheRequest(ByteBuffer _bb, NssFileletCacheRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletCacheRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Follows the root offset at the start of the header's byte vector into the nested
     * RequestHeader buffer.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * A signed byte, so policy values run from -128 to 127; field 2, vtable offset 8.
     */
    public byte policy() { int o = __offset(8); return o != 0 ? bb.get(o + bb_pos) : -1; }

    public static void startNssFileletCacheRequest(FlatBufferBuilder builder) { builder.startObject(3); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    /**
     * Passing -1 writes nothing, while 0 is written since it differs from the default.
     */
    public static void addPolicy(FlatBufferBuilder builder, byte policy) { builder.addByte(2, policy, -1); }
    public static int endNssFileletCacheRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
