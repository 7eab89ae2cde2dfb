/*
 * Lays out a cache request in FlatBuffers order: the path string and the inherited request header,
 * built for getNsName(path), are written first, and only then is the NssFileletCacheRequest table
 * opened to reference them.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletCacheRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Builds the FlatBuffers request that asks to cache one path.
 */
public class ClientCacheRequestWrapper extends JniRequestWrapper {
    
    private String path;
    
    public ClientCacheRequestWrapper(UserGroupInformation ugi, String path) {
        this.ugi = ugi;
        this.path = path;
    }
    
    @Override
    protected ByteBuffer toFbBuffer() {
        // A fresh builder on each call, so every call serializes the current fields from scratch.
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        // FlatBuffers forbids creating strings or nested tables while a table is open, which is
        // why both offsets are made before start.
        NssFileletCacheRequest.startNssFileletCacheRequest(builder);
        NssFileletCacheRequest.addPath(builder, pathOffset);
        NssFileletCacheRequest.addRequestHeader(builder, requestHeaderOffset);
        builder.finish(NssFileletCacheRequest.endNssFileletCacheRequest(builder));
        return builder.dataBuffer();
    }
    
}
