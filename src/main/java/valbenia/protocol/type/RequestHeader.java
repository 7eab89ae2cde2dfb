/*
 * Reads and builds the caller-identity table: a user name, a vector of group names and a namespace
 * name, all strings. Request tables reach it through a nested buffer in their header field rather
 * than through a direct table offset.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Identity of the caller and the namespace a request is meant for; every request carries one
 * as a nested buffer in its request_header field.
 */
public final class RequestHeader extends Table {
    public static RequestHeader getRootAsRequestHeader(ByteBuffer _bb) { return getRootAsRequestHeader(_bb, new RequestHeader()); }
    public static RequestHeader getRootAsRequestHeader(ByteBuffer _bb, RequestHeader obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public RequestHeader __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public String userName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Element j is a 4-byte string offset at vector start + 4j, and __string follows it. Returns
     * null if the vector is absent; j must be below groupNamesLength().
     */
    public String groupNames(int j) { int o = __offset(6); return o != 0 ? __string(__vector(o) + j * 4) : null; }
    /**
     * Returns 0 when no group names were written, so looping to groupNamesLength() never calls
     * groupNames on an absent vector.
     */
    public int groupNamesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
    public String nsName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public static void startRequestHeader(FlatBufferBuilder builder) { builder.startObject(3); }
    public static void addUserName(FlatBufferBuilder builder, int userNameOffset) { builder.addOffset(0, userNameOffset, 0); }
    public static void addGroupNames(FlatBufferBuilder builder, int groupNamesOffset) { builder.addOffset(1, groupNamesOffset, 0); }
    public static void addNsName(FlatBufferBuilder builder, int nsNameOffset) { builder.addOffset(2, nsNameOffset, 0); }
    public static int endRequestHeader(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
