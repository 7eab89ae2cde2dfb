/*
 * Reads and builds a one-field FlatBuffers table whose field 0 holds the configuration as an
 * offset. Readers bind an instance with getRootAsCltHeartbeatReply, and writers create the
 * configuration data first, then call start, add and end in that order.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CltHeartbeatReply extends Table {
  public static CltHeartbeatReply getRootAsCltHeartbeatReply(ByteBuffer _bb) { return getRootAsCltHeartbeatReply(_bb, new CltHeartbeatReply()); }
  /**
   * Sets the caller's buffer to little-endian, then adds the 32-bit root offset read at the
   * current position to that position, so a table stored after a prefix still resolves.
   */
  public static CltHeartbeatReply getRootAsCltHeartbeatReply(ByteBuffer _bb, CltHeartbeatReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public CltHeartbeatReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable entry 4 is field 0; __offset yields 0 when the field was never written, which gives
   * null.
   */
  public String configuration() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer configurationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public ConfigurationInfo configurationAsConfigurationInfo() { return configurationAsConfigurationInfo(new ConfigurationInfo()); }
  /**
   * Reads the same field as configuration() but follows it as an offset to a nested table, so a
   * given buffer only makes sense under one of the two readings.
   */
  public ConfigurationInfo configurationAsConfigurationInfo(ConfigurationInfo obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

  public static int createCltHeartbeatReply(FlatBufferBuilder builder,
      int configurationOffset) {
    // Any offset passed in must already exist in the builder, because strings and tables cannot be
    // created while this object is open.
    builder.startObject(1);
    CltHeartbeatReply.addConfiguration(builder, configurationOffset);
    return CltHeartbeatReply.endCltHeartbeatReply(builder);
  }

  public static void startCltHeartbeatReply(FlatBufferBuilder builder) { builder.startObject(1); }
  public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(0, configurationOffset, 0); }
  public static int endCltHeartbeatReply(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
