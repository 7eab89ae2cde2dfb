/*
 * Reads and builds the FlatBuffers table for one extended attribute, a name and a value, both
 * strings. createXattribute builds the table in one call from two string offsets that are already
 * built. An offset of 0 is left out and reads back as null.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One extended attribute.
 */
public final class Xattribute extends Table {
    public static Xattribute getRootAsXattribute(ByteBuffer _bb) { return getRootAsXattribute(_bb, new Xattribute()); }
    public static Xattribute getRootAsXattribute(ByteBuffer _bb, Xattribute obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public Xattribute __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * __string decodes the stored bytes as UTF-8.
     */
    public String value() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }

    public static int createXattribute(FlatBufferBuilder builder,
            int nameOffset,
            int valueOffset) {
        // Opens a two-slot table itself, so the caller must not already have a table open on the
        // builder.
        builder.startObject(2);
        Xattribute.addName(builder, nameOffset);
        Xattribute.addValue(builder, valueOffset);
        return Xattribute.endXattribute(builder);
    }

    public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
    public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(1, valueOffset, 0); }
    public static int endXattribute(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
