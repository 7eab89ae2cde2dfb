/*
 * Encodes a storage policy change as an NssFileletSetAttrRequest, the same table the permission
 * and xattr wrappers fill. Here only path, recursive and storagePolicy are set beside the request
 * header. The policy byte is written as given, and toFbBuffer rebuilds the message on every call.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Sets the storage policy of a path, a StoragePolicy value.
 */
public class FileletSetStoragePolicyRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean recursive;
    private byte policy;

    public FileletSetStoragePolicyRequestWrapper(UserGroupInformation ugi, String path, boolean recursive, byte policy) {
        this.ugi = ugi;
        this.path = path;
        this.recursive = recursive;
        this.policy = policy;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path and header offsets must exist before the table is started, since nothing can be
        // created inside an open FlatBuffers table. The header's namespace is parsed from path by
        // getNsName.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addRecursive(builder, recursive);
        // The byte field policy is written to the storagePolicy slot, while permission and the
        // xattr fields of the shared table stay unset.
        NssFileletSetAttrRequest.addStoragePolicy(builder, policy);
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
