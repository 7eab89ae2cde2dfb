/*
 * Reads and builds a one-slot FlatBuffers table. Its single byte vector can be read as a string,
 * or through configurationAsConfigurationInfo as a nested buffer holding a ConfigurationInfo
 * table. Builders pass the offset of an already built vector to createCltConnectReply.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CltConnectReply extends Table {
    public static CltConnectReply getRootAsCltConnectReply(ByteBuffer _bb) { return getRootAsCltConnectReply(_bb, new CltConnectReply()); }
    public static CltConnectReply getRootAsCltConnectReply(ByteBuffer _bb, CltConnectReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltConnectReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public String configuration() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
    public ByteBuffer configurationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
    public valbenia.protocol.type.ConfigurationInfo configurationAsConfigurationInfo() { return configurationAsConfigurationInfo(new valbenia.protocol.type.ConfigurationInfo()); }
    /**
     * __vector(o) gives the start of the vector's bytes, and __indirect adds the 4-byte offset
     * stored there. The first bytes of the vector are thus taken as the root offset of the nested
     * table. Returns null when the slot is absent.
     */
    public valbenia.protocol.type.ConfigurationInfo configurationAsConfigurationInfo(valbenia.protocol.type.ConfigurationInfo obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

    public static int createCltConnectReply(FlatBufferBuilder builder,
            int configurationOffset) {
        builder.startObject(1);
        CltConnectReply.addConfiguration(builder, configurationOffset);
        return CltConnectReply.endCltConnectReply(builder);
    }

    public static void startCltConnectReply(FlatBufferBuilder builder) { builder.startObject(1); }
    /**
     * Slot 0 maps to vtable offset 4, the offset both readers above use.
     */
    public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(0, configurationOffset, 0); }
    public static int endCltConnectReply(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
