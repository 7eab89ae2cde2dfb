/*
 * Encodes an uncache request as an NssFileletCacheRequest, the same table the unarchive request
 * uses. It carries only the header and the path, never a policy.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletCacheRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Drops the cached copy of one path.
 */
public class ClientUncacheRequestWrapper extends JniRequestWrapper {

    private String path;

    public ClientUncacheRequestWrapper(UserGroupInformation ugi, String path) {
        this.ugi = ugi;
        this.path = path;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path string and the header are built before startNssFileletCacheRequest, since
        // FlatBuffers cannot build a nested object while a table is open.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletCacheRequest.startNssFileletCacheRequest(builder);
        NssFileletCacheRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletCacheRequest.addPath(builder, pathOffset);
        builder.finish(NssFileletCacheRequest.endNssFileletCacheRequest(builder));
        return builder.dataBuffer();
    }
}
