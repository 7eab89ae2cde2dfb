/*
 * Wraps a FlatBuffers table that has no field accessors. getRootAsCltDecommissionReply sets
 * little-endian order on the buffer and follows the root offset at its current position to the
 * table.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to a decommission request.
 */
public final class CltDecommissionReply extends Table {
    public static CltDecommissionReply getRootAsCltDecommissionReply(ByteBuffer _bb) { return getRootAsCltDecommissionReply(_bb, new CltDecommissionReply()); }
    public static CltDecommissionReply getRootAsCltDecommissionReply(ByteBuffer _bb, CltDecommissionReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    /**
     * Only records the position and buffer; reusing one object for a second reply drops its view
     * of the first.
     */
    public CltDecommissionReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
