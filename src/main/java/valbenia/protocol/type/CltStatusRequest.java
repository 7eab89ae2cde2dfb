/*
 * Reads and builds a FlatBuffers request table with two fields: a RequestHeader stored as a nested
 * FlatBuffer inside a byte vector, and a path string. Parsing starts at getRootAsCltStatusRequest,
 * which sets little-endian order and follows the root offset. Building needs the header vector and
 * the path string finished first; then startCltStatusRequest, the add methods and
 * endCltStatusRequest.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A request that names one path, or one name such as a namespace or a host.
 */
public final class CltStatusRequest extends Table {
    public static CltStatusRequest getRootAsCltStatusRequest(ByteBuffer _bb) { return getRootAsCltStatusRequest(_bb, new CltStatusRequest()); }
    public static CltStatusRequest getRootAsCltStatusRequest(ByteBuffer _bb, CltStatusRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltStatusRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Field 0 is a byte vector: __vector gives the start of its bytes, and __indirect follows the
     * root offset there to the nested RequestHeader. Gives null when the header was not added.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    /**
     * __offset(6) is the vtable slot of field 1 (4 + 2 * 1). Gives null when absent.
     */
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * The 2 is the number of field slots; it must match the highest field index plus one.
     */
    public static void startCltStatusRequest(FlatBufferBuilder builder) { builder.startObject(2); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    /**
     * pathOffset must come from createString before startCltStatusRequest.
     */
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static int endCltStatusRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
