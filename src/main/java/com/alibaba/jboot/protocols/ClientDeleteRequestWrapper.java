/*
 * Serializes a delete as an NssFileletListRequest, the table type a listing uses, setting only the
 * header, the path and the recursive flag. The isSummary field that ClientListRequestWrapper adds
 * is never set here, so it reads as its schema default.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Deletes an object or, recursively, a directory of the object store.
 */
public class ClientDeleteRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean recursive;

    public ClientDeleteRequestWrapper(UserGroupInformation ugi, String path, boolean recursive) {
        this.ugi = ugi;
        this.path = path;
        this.recursive = recursive;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // The header's namespace is derived from path by getNsName.
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addPath(builder, pathOffset);
        NssFileletListRequest.addRecursive(builder, recursive);
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
