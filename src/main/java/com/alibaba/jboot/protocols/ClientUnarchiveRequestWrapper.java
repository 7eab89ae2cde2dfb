/*
 * Encodes an unarchive request for one path as a FlatBuffers NssFileletCacheRequest, through the
 * toFbBuffer override of JniRequestWrapper. The path string and the request header are built
 * first, because FlatBuffers cannot build them once the table is started. The header is keyed by
 * getNsName(path).
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletCacheRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Brings an archived path back; a null policy leaves the target policy to the server.
 */
public class ClientUnarchiveRequestWrapper extends JniRequestWrapper {

    private String path;
    private Byte policy;

    public ClientUnarchiveRequestWrapper(UserGroupInformation ugi, String path, Byte policy) {
        this.ugi = ugi;
        this.path = path;
        this.policy = policy;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletCacheRequest.startNssFileletCacheRequest(builder);
        NssFileletCacheRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletCacheRequest.addPath(builder, pathOffset);
        // Skipping addPolicy for null avoids unboxing a null Byte, which throws
        // NullPointerException, and leaves the field unset in the table.
        if (policy != null) {
            NssFileletCacheRequest.addPolicy(builder, policy);
        }
        builder.finish(NssFileletCacheRequest.endNssFileletCacheRequest(builder));
        return builder.dataBuffer();
    }
}
