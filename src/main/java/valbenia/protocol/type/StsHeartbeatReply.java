/*
 * Reads and builds a one-field FlatBuffers table for a heartbeat reply that carries configuration
 * data. The field can be read as a string or, through configurationAsConfigurationInfo, as an
 * embedded ConfigurationInfo table. It is built with createStsHeartbeatReply or with the start,
 * add and end calls.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 来自ST的心跳回复,包括配置信息
 */
public final class StsHeartbeatReply extends Table {
  public static StsHeartbeatReply getRootAsStsHeartbeatReply(ByteBuffer _bb) { return getRootAsStsHeartbeatReply(_bb, new StsHeartbeatReply()); }
  public static StsHeartbeatReply getRootAsStsHeartbeatReply(ByteBuffer _bb, StsHeartbeatReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public StsHeartbeatReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String configuration() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer configurationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public ConfigurationInfo configurationAsConfigurationInfo() { return configurationAsConfigurationInfo(new ConfigurationInfo()); }
  /**
   * Follows the root offset at the start of the slot 4 byte data to reach the embedded
   * ConfigurationInfo in the same buffer; returns null when no configuration was written.
   */
  public ConfigurationInfo configurationAsConfigurationInfo(ConfigurationInfo obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

  /**
   * configurationOffset must come from the same builder and be created before startObject(1). An
   * offset of 0 is left out, so the field then reads as null.
   */
  public static int createStsHeartbeatReply(FlatBufferBuilder builder,
      int configurationOffset) {
    builder.startObject(1);
    StsHeartbeatReply.addConfiguration(builder, configurationOffset);
    return StsHeartbeatReply.endStsHeartbeatReply(builder);
  }

  public static void startStsHeartbeatReply(FlatBufferBuilder builder) { builder.startObject(1); }
  public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(0, configurationOffset, 0); }
  public static int endStsHeartbeatReply(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
