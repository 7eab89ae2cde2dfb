/*
 * Reads and builds a create request: a nested header, a path, a nested FileletStatus, an overwrite
 * int, an async upload flag and a storage option string. Readers reach the header and the status
 * by following the root offset inside each byte vector, and get 0 or null for absent scalars and
 * strings. Writers build both nested buffers and both strings before startNssFileletCreateRequest,
 * then add fields and end.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Creates a file or directory; status holds a finished FileletStatus buffer, storage_option
 * the object storage class of a cached file.
 */
public final class NssFileletCreateRequest extends Table {
    public static NssFileletCreateRequest getRootAsNssFileletCreateRequest(ByteBuffer _bb) { return getRootAsNssFileletCreateRequest(_bb, new NssFileletCreateRequest()); }
    public static NssFileletCreateRequest getRootAsNssFileletCreateRequest(ByteBuffer _bb, NssFileletCreateRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletCreateRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public FileletStatus statusAsFileletStatus() { return statusAsFileletStatus(new FileletStatus()); }
    /**
     * The status field holds a whole FileletStatus buffer as bytes, so its root offset is followed
     * rather than the vector itself; null when absent.
     */
    public FileletStatus statusAsFileletStatus(FileletStatus obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    /**
     * Stored as an int, not a boolean; an absent field reads as 0, and addOverWrite leaves a 0
     * out.
     */
    public int overWrite() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    /**
     * Field 5 at vtable offset 14; null when absent.
     */
    public String storageOption() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }

    public static void startNssFileletCreateRequest(FlatBufferBuilder builder) { builder.startObject(6); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static void addStatus(FlatBufferBuilder builder, int statusOffset) { builder.addOffset(2, statusOffset, 0); }
    public static void addOverWrite(FlatBufferBuilder builder, int overWrite) { builder.addInt(3, overWrite, 0); }
    /**
     * False equals the default and is not written.
     */
    public static void addAsyncUpload(FlatBufferBuilder builder, boolean asyncUpload) { builder.addBoolean(4, asyncUpload, false); }
    public static void addStorageOption(FlatBufferBuilder builder, int storageOptionOffset) { builder.addOffset(5, storageOptionOffset, 0); }
    public static int endNssFileletCreateRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
