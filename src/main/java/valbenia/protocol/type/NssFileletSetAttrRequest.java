/*
 * Reads and builds the FlatBuffers table for an attribute request on one path. It holds a nested
 * request header, the path, an attribute name and value, user and group names, a permission and a
 * permission delta, a storage policy byte and a recursive flag. A reader gets the table from
 * getRootAsNssFileletSetAttrRequest, and each accessor returns null, 0 or false for a field the
 * writer left out. A writer calls start, any subset of the add methods, then end, with all strings
 * made beforehand on the same builder.
 */
package valbenia.protocol.type;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads or changes one attribute of a path: an xattr by name, the owner, the permission or the
 * storage policy.
 */
public final class NssFileletSetAttrRequest extends Table {
    public static NssFileletSetAttrRequest getRootAsNssFileletSetAttrRequest(ByteBuffer _bb) { return getRootAsNssFileletSetAttrRequest(_bb, new NssFileletSetAttrRequest()); }
    public static NssFileletSetAttrRequest getRootAsNssFileletSetAttrRequest(ByteBuffer _bb, NssFileletSetAttrRequest obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
    public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
    public NssFileletSetAttrRequest __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public RequestHeader requestHeaderAsRequestHeader() { return requestHeaderAsRequestHeader(new RequestHeader()); }
    /**
     * Finds the header table through the nested buffer held in slot 0, whose first four bytes are
     * its root offset; returns null when absent.
     */
    public RequestHeader requestHeaderAsRequestHeader(RequestHeader obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o)), bb) : null; }
    public String path() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public String name() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    public String value() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
    public String userName() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
    public String groupName() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * permission and permissionDelta are 16-bit shorts at slots 6 and 7, vtable offsets 16 and 18.
     * A value of 0 is dropped by the builder and reads back as 0, so a sent 0 and an absent field
     * can't be told apart.
     */
    public short permission() { int o = __offset(16); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
    public short permissionDelta() { int o = __offset(18); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
    /**
     * The storage policy is a raw byte, and 0 is both the default and what an absent field reads
     * as.
     */
    public byte storagePolicy() { int o = __offset(20); return o != 0 ? bb.get(o + bb_pos) : 0; }
    public boolean recursive() { int o = __offset(22); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }

    /**
     * Ten slots, 0 to 9, matching the vtable offsets 4 to 22 that the accessors read.
     */
    public static void startNssFileletSetAttrRequest(FlatBufferBuilder builder) { builder.startObject(10); }
    public static void addRequestHeader(FlatBufferBuilder builder, int requestHeaderOffset) { builder.addOffset(0, requestHeaderOffset, 0); }
    public static void addPath(FlatBufferBuilder builder, int pathOffset) { builder.addOffset(1, pathOffset, 0); }
    public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(2, nameOffset, 0); }
    public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(3, valueOffset, 0); }
    public static void addUserName(FlatBufferBuilder builder, int userNameOffset) { builder.addOffset(4, userNameOffset, 0); }
    public static void addGroupName(FlatBufferBuilder builder, int groupNameOffset) { builder.addOffset(5, groupNameOffset, 0); }
    public static void addPermission(FlatBufferBuilder builder, short permission) { builder.addShort(6, permission, 0); }
    public static void addPermissionDelta(FlatBufferBuilder builder, short permissionDelta) { builder.addShort(7, permissionDelta, 0); }
    public static void addStoragePolicy(FlatBufferBuilder builder, byte storagePolicy) { builder.addByte(8, storagePolicy, 0); }
    public static void addRecursive(FlatBufferBuilder builder, boolean recursive) { builder.addBoolean(9, recursive, false); }
    /**
     * endObject writes the vtable and returns the table's offset; a caller passes that offset to
     * finish or to a parent's add method.
     */
    public static int endNssFileletSetAttrRequest(FlatBufferBuilder builder) {
        int o = builder.endObject();
        return o;
    }
}
