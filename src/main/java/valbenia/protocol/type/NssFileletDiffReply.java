/*
 * Wraps the reply table of a diff between a path and its backend with no field accessors; the root
 * lookup sets the buffer to little-endian and follows the root offset at its position, and
 * __assign re-points a reused instance.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to a diff between a path and its backend.
 */
public final class NssFileletDiffReply extends Table {
    public static NssFileletDiffReply getRootAsNssFileletDiffReply(ByteBuffer _bb) { return getRootAsNssFileletDiffReply(_bb, new NssFileletDiffReply()); }
    public static NssFileletDiffReply getRootAsNssFileletDiffReply(ByteBuffer _bb, NssFileletDiffReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletDiffReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
