/*
 * Wraps a FlatBuffers table that has no field accessors here; it can only be positioned on a
 * buffer, through getRoot or __assign.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A server of the namespace service.
 */
public final class ServerletInfo extends Table {
    public static ServerletInfo getRootAsServerletInfo(ByteBuffer _bb) { return getRootAsServerletInfo(_bb, new ServerletInfo()); }
    /**
     * Switches the caller's buffer to little-endian as a side effect.
     */
    public static ServerletInfo getRootAsServerletInfo(ByteBuffer _bb, ServerletInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public ServerletInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
