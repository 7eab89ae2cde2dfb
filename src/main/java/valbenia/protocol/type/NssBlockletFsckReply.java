/*
 * Wraps the reply table of a blocklet check and exposes no fields; getRootAsNssBlockletFsckReply
 * sets the buffer to little-endian and adds the int at its position to that position, and __assign
 * lets one instance be re-pointed at other tables.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to a blocklet check.
 */
public final class NssBlockletFsckReply extends Table {
    public static NssBlockletFsckReply getRootAsNssBlockletFsckReply(ByteBuffer _bb) { return getRootAsNssBlockletFsckReply(_bb, new NssBlockletFsckReply()); }
    public static NssBlockletFsckReply getRootAsNssBlockletFsckReply(ByteBuffer _bb, NssBlockletFsckReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssBlockletFsckReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
