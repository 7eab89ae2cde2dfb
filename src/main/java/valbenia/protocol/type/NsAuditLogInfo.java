/*
 * Wraps a namespace audit log settings table without exposing any fields; the root lookup switches
 * the buffer to little-endian, reads the root offset at its position and re-points a new or reused
 * instance there.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audit log settings of a namespace.
 */
public final class NsAuditLogInfo extends Table {
    public static NsAuditLogInfo getRootAsNsAuditLogInfo(ByteBuffer _bb) { return getRootAsNsAuditLogInfo(_bb, new NsAuditLogInfo()); }
    public static NsAuditLogInfo getRootAsNsAuditLogInfo(ByteBuffer _bb, NsAuditLogInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NsAuditLogInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
}
