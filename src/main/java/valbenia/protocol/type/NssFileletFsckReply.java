/*
 * Wraps the reply table of a filelet check and exposes no fields: the root lookup makes the buffer
 * little-endian and adds the int at its position to that position, so 12 at position 0 gives a
 * table at 12.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to a filelet check.
 */
public final class NssFileletFsckReply extends Table {
    public static NssFileletFsckReply getRootAsNssFileletFsckReply(ByteBuffer _bb) { return getRootAsNssFileletFsckReply(_bb, new NssFileletFsckReply()); }
    public static NssFileletFsckReply getRootAsNssFileletFsckReply(ByteBuffer _bb, NssFileletFsckReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletFsckReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
