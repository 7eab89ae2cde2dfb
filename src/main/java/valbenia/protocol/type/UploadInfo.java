/*
 * Reads and builds the FlatBuffers table for one open multipart upload, pairing an object key with
 * its upload id, both strings. Both strings must be built on the builder before startUploadInfo,
 * since a table can't be open while a string is made.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One open multipart upload.
 */
public final class UploadInfo extends Table {
    public static UploadInfo getRootAsUploadInfo(ByteBuffer _bb) { return getRootAsUploadInfo(_bb, new UploadInfo()); }
    public static UploadInfo getRootAsUploadInfo(ByteBuffer _bb, UploadInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public UploadInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Slot 0, at vtable offset 4. Returns null when absent, so callers that need a key must check
     * for it.
     */
    public String key() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public String uploadId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    /**
     * Two slots: the key, then the upload id.
     */
    public static void startUploadInfo(FlatBufferBuilder builder) { builder.startObject(2); }
    public static void addKey(FlatBufferBuilder builder, int keyOffset) { builder.addOffset(0, keyOffset, 0); }
    public static void addUploadId(FlatBufferBuilder builder, int uploadIdOffset) { builder.addOffset(1, uploadIdOffset, 0); }
    public static int endUploadInfo(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
