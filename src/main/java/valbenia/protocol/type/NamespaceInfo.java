/*
 * Reads, updates in place and builds an eight-field FlatBuffers table for a namespace: name, uri,
 * a mode byte, access key and secret, auth method, a valid flag and error text. An instance is
 * bound to a buffer with getRootAsNamespaceInfo or __assign, and each accessor reads its field
 * through the vtable or returns a default when the field is absent. Writers must create every
 * string before startNamespaceInfo or createNamespaceInfo, because the builder does not allow
 * nested creation while a table is open.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NamespaceInfo extends Table {
  public static NamespaceInfo getRootAsNamespaceInfo(ByteBuffer _bb) { return getRootAsNamespaceInfo(_bb, new NamespaceInfo()); }
  /**
   * Forces little-endian order on the buffer it is given and follows the root offset stored at the
   * buffer's position.
   */
  public static NamespaceInfo getRootAsNamespaceInfo(ByteBuffer _bb, NamespaceInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public NamespaceInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Entry 4 is field 0, matching id 0 in addName; a missing name comes back as null.
   */
  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer nameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer nameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String uri() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer uriAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer uriInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * An absent mode reads as 0, so a writer passing 0 and one leaving the field out produce the
   * same result.
   */
  public byte mode() { int o = __offset(8); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public boolean mutateMode(byte mode) { int o = __offset(8); if (o != 0) { bb.put(o + bb_pos, mode); return true; } else { return false; } }
  public String accessKey() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer accessKeyAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer accessKeyInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  public String accessSecret() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer accessSecretAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
  public ByteBuffer accessSecretInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
  public String authMethod() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer authMethodAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
  public ByteBuffer authMethodInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
  /**
   * Absence means true, not false: valid() stays true unless a writer explicitly stored false.
   */
  public boolean valid() { int o = __offset(16); return o != 0 ? 0!=bb.get(o + bb_pos) : true; }
  public boolean mutateValid(boolean valid) { int o = __offset(16); if (o != 0) { bb.put(o + bb_pos, (byte)(valid?1:0)); return true; } else { return false; } }
  public String errorText() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer errorTextAsByteBuffer() { return __vector_as_bytebuffer(18, 1); }
  public ByteBuffer errorTextInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 18, 1); }

  public static int createNamespaceInfo(FlatBufferBuilder builder,
      int nameOffset,
      int uriOffset,
      byte mode,
      int accessKeyOffset,
      int accessSecretOffset,
      int authMethodOffset,
      boolean valid,
      int errorTextOffset) {
    // Offsets are added before the two single-byte fields so that the 4-byte values stay aligned
    // with little padding; field ids come from the add methods, not from this order.
    builder.startObject(8);
    NamespaceInfo.addErrorText(builder, errorTextOffset);
    NamespaceInfo.addAuthMethod(builder, authMethodOffset);
    NamespaceInfo.addAccessSecret(builder, accessSecretOffset);
    NamespaceInfo.addAccessKey(builder, accessKeyOffset);
    NamespaceInfo.addUri(builder, uriOffset);
    NamespaceInfo.addName(builder, nameOffset);
    NamespaceInfo.addValid(builder, valid);
    NamespaceInfo.addMode(builder, mode);
    return NamespaceInfo.endNamespaceInfo(builder);
  }

  public static void startNamespaceInfo(FlatBufferBuilder builder) { builder.startObject(8); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  public static void addUri(FlatBufferBuilder builder, int uriOffset) { builder.addOffset(1, uriOffset, 0); }
  public static void addMode(FlatBufferBuilder builder, byte mode) { builder.addByte(2, mode, 0); }
  public static void addAccessKey(FlatBufferBuilder builder, int accessKeyOffset) { builder.addOffset(3, accessKeyOffset, 0); }
  public static void addAccessSecret(FlatBufferBuilder builder, int accessSecretOffset) { builder.addOffset(4, accessSecretOffset, 0); }
  public static void addAuthMethod(FlatBufferBuilder builder, int authMethodOffset) { builder.addOffset(5, authMethodOffset, 0); }
  /**
   * Passing true matches the default and writes nothing, so mutateValid later returns false on
   * that buffer and cannot switch it to false.
   */
  public static void addValid(FlatBufferBuilder builder, boolean valid) { builder.addBoolean(6, valid, true); }
  public static void addErrorText(FlatBufferBuilder builder, int errorTextOffset) { builder.addOffset(7, errorTextOffset, 0); }
  /**
   * endObject writes the vtable and returns this table's offset for a parent table or for finish.
   */
  public static int endNamespaceInfo(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
