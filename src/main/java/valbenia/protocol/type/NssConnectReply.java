/*
 * Reads and builds a connect reply as a FlatBuffers table with three offset fields. The server and
 * configuration fields can each be read as text, as raw bytes, or as a typed reader over a buffer
 * nested inside the field's bytes; storageId is read as text or bytes only. To build one, create
 * the field payloads first, then add them between the start and end calls.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NssConnectReply extends Table {
  public static NssConnectReply getRootAsNssConnectReply(ByteBuffer _bb) { return getRootAsNssConnectReply(_bb, new NssConnectReply()); }
  public static NssConnectReply getRootAsNssConnectReply(ByteBuffer _bb, NssConnectReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public NssConnectReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 0, at vtable offset 4; returns null when the field is absent.
   */
  public String server() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns a view over the field's bytes, or null when the field is absent.
   */
  public ByteBuffer serverAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer serverInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public ServerletInfo serverAsServerletInfo() { return serverAsServerletInfo(new ServerletInfo()); }
  /**
   * __vector gives the position where the field's bytes begin. The first four bytes there are an
   * offset to the nested root, and __indirect follows it. The returned reader shares bb, so it
   * stays valid only as long as this buffer is unchanged. Returns null if the field is absent.
   */
  public ServerletInfo serverAsServerletInfo(ServerletInfo obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
  public String storageId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer storageIdAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer storageIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public String configuration() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer configurationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public ConfigurationInfo configurationAsConfigurationInfo() { return configurationAsConfigurationInfo(new ConfigurationInfo()); }
  /**
   * Reads the configuration bytes at vtable offset 8 the same way, as a nested buffer whose root
   * offset sits at their start.
   */
  public ConfigurationInfo configurationAsConfigurationInfo(ConfigurationInfo obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

  public static int createNssConnectReply(FlatBufferBuilder builder,
      int serverOffset,
      int storageIdOffset,
      int configurationOffset) {
    // Adds the slots in reverse of their numbers; every field is a 4-byte offset, so the order
    // adds no padding.
    builder.startObject(3);
    NssConnectReply.addConfiguration(builder, configurationOffset);
    NssConnectReply.addStorageId(builder, storageIdOffset);
    NssConnectReply.addServer(builder, serverOffset);
    return NssConnectReply.endNssConnectReply(builder);
  }

  /**
   * Three slots: 0 server, 1 storageId and 2 configuration, read back at vtable offsets 4, 6 and
   * 8.
   */
  public static void startNssConnectReply(FlatBufferBuilder builder) { builder.startObject(3); }
  public static void addServer(FlatBufferBuilder builder, int serverOffset) { builder.addOffset(0, serverOffset, 0); }
  public static void addStorageId(FlatBufferBuilder builder, int storageIdOffset) { builder.addOffset(1, storageIdOffset, 0); }
  public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(2, configurationOffset, 0); }
  public static int endNssConnectReply(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
