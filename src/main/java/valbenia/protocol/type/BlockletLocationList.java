/*
 * Wraps a FlatBuffers table that has no field accessors. getRootAsBlockletLocationList sets
 * little-endian order and follows the root offset at the buffer's position. __assign points an
 * existing object at a table, so one instance can be reused across buffers.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Locations of blocklets.
 */
public final class BlockletLocationList extends Table {
    public static BlockletLocationList getRootAsBlockletLocationList(ByteBuffer _bb) { return getRootAsBlockletLocationList(_bb, new BlockletLocationList()); }
    public static BlockletLocationList getRootAsBlockletLocationList(ByteBuffer _bb, BlockletLocationList obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    /**
     * Only sets the table position and buffer; no data is read until an accessor is called.
     */
    public BlockletLocationList __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
