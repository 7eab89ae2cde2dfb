/*
 * Reads and builds a walk request: a nested header, a path and seven flags such as recursive,
 * located and ignore hidden. Readers get the header, the path and three of the flags, each false
 * when absent. Writers build the header bytes and path string, call startNssFileletListRequest,
 * add any of the nine fields in any order and end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A path with the flags of a walk over it: list, delete, diff, sync and the meta status query.
 */
public final class NssFileletListRequest extends Table {
    public static NssFileletListRequest getRootAsNssFileletListRequest(ByteBuffer _bb) { return getRootAsNssFileletListRequest(_bb, new NssFileletListRequest()); }
    public static NssFileletListRequest getRootAsNssFileletListRequest(ByteBuffer _bb, NssFileletListRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletListRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Follows the root offset inside the header byte vector; null when absent.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Any nonzero byte counts as true; field 2, vtable offset 8.
     */
    public boolean recursive() { int o = __offset(8); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    public boolean located() { int o = __offset(10); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
    /**
     * Field 7 at vtable offset 18, four plus two times seven, which matches addIgnoreHidden.
     */
    public boolean ignoreHidden() { int o = __offset(18); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }

    /**
     * Reserves nine field slots, matching the indices 0 to 8 used by the add methods.
     */
    public static void startNssFileletListRequest(FlatBufferBuilder builder) { builder.startObject(9); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    /**
     * False is the default and is left out of the table, so only true flags take space.
     */
    public static void addRecursive(FlatBufferBuilder builder, boolean recursive) { builder.addBoolean(2, recursive, false); }
    public static void addLocated(FlatBufferBuilder builder, boolean located) { builder.addBoolean(3, located, false); }
    public static void addIsCmd(FlatBufferBuilder builder, boolean isCmd) { builder.addBoolean(4, isCmd, false); }
    public static void addReCacheLocation(FlatBufferBuilder builder, boolean reCacheLocation) { builder.addBoolean(5, reCacheLocation, false); }
    public static void addIsSummary(FlatBufferBuilder builder, boolean isSummary) { builder.addBoolean(6, isSummary, false); }
    public static void addIgnoreHidden(FlatBufferBuilder builder, boolean ignoreHidden) { builder.addBoolean(7, ignoreHidden, false); }
    public static void addDetailed(FlatBufferBuilder builder, boolean detailed) { builder.addBoolean(8, detailed, false); }
    public static int endNssFileletListRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
