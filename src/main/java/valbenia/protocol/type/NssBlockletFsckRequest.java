/*
 * Reads and builds a blocklet check request of six fields: a nested request header, a marker, the
 * namespace name, a backend URI, a batch count and a clean interval. Readers get the header and
 * the namespace name. Writers create the header bytes and the other offset fields before
 * startNssBlockletFsckRequest, then add fields in any order and end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Checks the blocklets of a namespace against its backend, batch by batch from marker.
 */
public final class NssBlockletFsckRequest extends Table {
    public static NssBlockletFsckRequest getRootAsNssBlockletFsckRequest(ByteBuffer _bb) { return getRootAsNssBlockletFsckRequest(_bb, new NssBlockletFsckRequest()); }
    public static NssBlockletFsckRequest getRootAsNssBlockletFsckRequest(ByteBuffer _bb, NssBlockletFsckRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssBlockletFsckRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    /**
     * Field 2 sits at vtable offset 8, four plus two per field index, which matches addNsName;
     * null when absent.
     */
    public String nsName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }

    public static void startNssBlockletFsckRequest(FlatBufferBuilder builder) { builder.startObject(6); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    /**
     * Takes an offset the builder returned for an object made before the start call; it fills
     * field 1.
     */
    public static void addMarker(FlatBufferBuilder builder, int markerOffset) { builder.addOffset(1, markerOffset, 0); }
    public static void addNsName(FlatBufferBuilder builder, int nsNameOffset) { builder.addOffset(2, nsNameOffset, 0); }
    public static void addBackendUri(FlatBufferBuilder builder, int backendUriOffset) { builder.addOffset(3, backendUriOffset, 0); }
    /**
     * Zero equals the default and is left out of the table, so a batch count of 0 is stored as no
     * field at all.
     */
    public static void addBatchCount(FlatBufferBuilder builder, int batchCount) { builder.addInt(4, batchCount, 0); }
    public static void addCleanInterval(FlatBufferBuilder builder, int cleanInterval) { builder.addInt(5, cleanInterval, 0); }
    public static int endNssBlockletFsckRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
