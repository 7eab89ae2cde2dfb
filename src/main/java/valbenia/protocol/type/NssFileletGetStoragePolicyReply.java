/*
 * Reads and builds a one-field reply carrying a storage policy byte. An absent field reads as 0,
 * and writing 0 leaves the field out, so the two cannot be told apart.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The storage policy of a path, a StoragePolicy value.
 */
public final class NssFileletGetStoragePolicyReply extends Table {
    public static NssFileletGetStoragePolicyReply getRootAsNssFileletGetStoragePolicyReply(ByteBuffer _bb) { return getRootAsNssFileletGetStoragePolicyReply(_bb, new NssFileletGetStoragePolicyReply()); }
    public static NssFileletGetStoragePolicyReply getRootAsNssFileletGetStoragePolicyReply(ByteBuffer _bb, NssFileletGetStoragePolicyReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletGetStoragePolicyReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Returns the raw signed byte; no check against StoragePolicy values is made here.
     */
    public byte storagePolicy() { int o = __offset(4); return o != 0 ? bb.get(o + bb_pos) : 0; }

    /**
     * Opens a table with one slot; addStoragePolicy and then endNssFileletGetStoragePolicyReply
     * must follow before another table starts.
     */
    public static void startNssFileletGetStoragePolicyReply(FlatBufferBuilder builder) { builder.startObject(1); }
    public static void addStoragePolicy(FlatBufferBuilder builder, byte storagePolicy) { builder.addByte(0, storagePolicy, 0); }
    public static int endNssFileletGetStoragePolicyReply(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
