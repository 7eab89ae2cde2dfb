/*
 * Encodes a permission change for one path as an NssFileletSetAttrRequest that carries path,
 * permission, permissionDelta and the recursive flag. The constructor only stores its arguments.
 * toFbBuffer, which the base class's toDirectBuffer calls, builds the whole message afresh on each
 * call, with a request header that names the caller and the namespace taken from path.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Changes the permission bits of a path.
 */
public class FileletSetPermissionRequestWrapper extends JniRequestWrapper {

    private String path;
    private short permission;
    private short permissionDelta;
    private boolean recursive;

    public FileletSetPermissionRequestWrapper(UserGroupInformation ugi, String path, short permission, short permissionDelta, boolean recursive) {
        this.ugi = ugi;
        this.path = path;
        this.permission = permission;
        this.permissionDelta = permissionDelta;
        this.recursive = recursive;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path string and the header are created before startNssFileletSetAttrRequest, because
        // FlatBuffers does not allow creating a string or other object while a table is being
        // built.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addPermission(builder, permission);
        NssFileletSetAttrRequest.addPermissionDelta(builder, permissionDelta);
        NssFileletSetAttrRequest.addRecursive(builder, recursive);
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
