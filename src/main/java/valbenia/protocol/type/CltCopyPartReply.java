/*
 * Wraps a FlatBuffers table that has no fields to read. getRootAsCltCopyPartReply sets
 * little-endian order and follows the root offset at the buffer's position, so a received reply
 * can be parsed in place.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to a copied part.
 */
public final class CltCopyPartReply extends Table {
    public static CltCopyPartReply getRootAsCltCopyPartReply(ByteBuffer _bb) { return getRootAsCltCopyPartReply(_bb, new CltCopyPartReply()); }
    public static CltCopyPartReply getRootAsCltCopyPartReply(ByteBuffer _bb, CltCopyPartReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    /**
     * Re-points this object at another table and returns it, so one instance can be reused.
     */
    public CltCopyPartReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
