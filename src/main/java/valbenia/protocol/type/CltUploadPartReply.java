package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to an uploaded part.
 */
public final class CltUploadPartReply extends Table {
    public static CltUploadPartReply getRootAsCltUploadPartReply(ByteBuffer _bb) { return getRootAsCltUploadPartReply(_bb, new CltUploadPartReply()); }
    /**
     * The caller's buffer is switched to little-endian. The root is found via the int at its
     * current position. The table has no fields.
     */
    public static CltUploadPartReply getRootAsCltUploadPartReply(ByteBuffer _bb, CltUploadPartReply obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public CltUploadPartReply __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
