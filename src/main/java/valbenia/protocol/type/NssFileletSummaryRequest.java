/*
 * Reads and builds the FlatBuffers table for a content-summary request, which holds a nested
 * request header, a path and an int batch size. A reader takes the root from a ByteBuffer and gets
 * null for absent fields. A writer calls start, the add methods, then end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Content summary of a path; batch_size bounds how many entries are read at a time.
 */
public final class NssFileletSummaryRequest extends Table {
    public static NssFileletSummaryRequest getRootAsNssFileletSummaryRequest(ByteBuffer _bb) { return getRootAsNssFileletSummaryRequest(_bb, new NssFileletSummaryRequest()); }
    public static NssFileletSummaryRequest getRootAsNssFileletSummaryRequest(ByteBuffer _bb, NssFileletSummaryRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletSummaryRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Slot 0 holds a byte vector with a nested buffer, and __indirect at its first byte reaches
     * the header table.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * Three slots: header, path and batch size.
     */
    public static void startNssFileletSummaryRequest(FlatBufferBuilder builder) { builder.startObject(3); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    /**
     * 1000 is the field's default, so addInt leaves the slot out when batchSize is 1000 and only
     * other values take space in the buffer.
     */
    public static void addBatchSize(FlatBufferBuilder builder, int batchSize) { builder.addInt(2, batchSize, 1000); }
    public static int endNssFileletSummaryRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
