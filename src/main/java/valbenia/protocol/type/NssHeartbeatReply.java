/*
 * Reads and builds a heartbeat reply table with two offset fields, a list of cmdlets and a
 * configuration. Each field can be read as text, as raw bytes, or as a typed reader over a buffer
 * nested in those bytes. To build one, finish both payloads first and then add them inside the
 * table.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NssHeartbeatReply extends Table {
  public static NssHeartbeatReply getRootAsNssHeartbeatReply(ByteBuffer _bb) { return getRootAsNssHeartbeatReply(_bb, new NssHeartbeatReply()); }
  public static NssHeartbeatReply getRootAsNssHeartbeatReply(ByteBuffer _bb, NssHeartbeatReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public NssHeartbeatReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot 0 at vtable offset 4; returns null when the sender left the list out.
   */
  public String cmdletList() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer cmdletListAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer cmdletListInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public CmdletInfoList cmdletListAsCmdletInfoList() { return cmdletListAsCmdletInfoList(new CmdletInfoList()); }
  /**
   * Finds the start of the field's bytes, then follows the offset stored there to the nested
   * list's root. The reader shares this buffer and returns null when the field is absent.
   */
  public CmdletInfoList cmdletListAsCmdletInfoList(CmdletInfoList obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
  public String configuration() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer configurationAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer configurationInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public ConfigurationInfo configurationAsConfigurationInfo() { return configurationAsConfigurationInfo(new ConfigurationInfo()); }
  /**
   * Reads the same way at vtable offset 6, slot 1.
   */
  public ConfigurationInfo configurationAsConfigurationInfo(ConfigurationInfo obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }

  public static int createNssHeartbeatReply(FlatBufferBuilder builder,
      int cmdletListOffset,
      int configurationOffset) {
    // Passing 0 for either offset equals the default, so that field is left out and reads back as
    // null.
    builder.startObject(2);
    NssHeartbeatReply.addConfiguration(builder, configurationOffset);
    NssHeartbeatReply.addCmdletList(builder, cmdletListOffset);
    return NssHeartbeatReply.endNssHeartbeatReply(builder);
  }

  /**
   * Opens a two-slot table, with slot 0 for the cmdlet list and slot 1 for the configuration.
   */
  public static void startNssHeartbeatReply(FlatBufferBuilder builder) { builder.startObject(2); }
  public static void addCmdletList(FlatBufferBuilder builder, int cmdletListOffset) { builder.addOffset(0, cmdletListOffset, 0); }
  public static void addConfiguration(FlatBufferBuilder builder, int configurationOffset) { builder.addOffset(1, configurationOffset, 0); }
  public static int endNssHeartbeatReply(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
