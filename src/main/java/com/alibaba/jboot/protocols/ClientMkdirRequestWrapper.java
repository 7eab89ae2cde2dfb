/*
 * Serializes a mkdir as a CltStatusRequest holding only the header and the path. The same table
 * shape serves the init-upload and multipart-list requests, so the receiving native call fixes the
 * operation.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Makes a directory in the object store.
 */
public class ClientMkdirRequestWrapper extends JniRequestWrapper {

    private String path;

    public ClientMkdirRequestWrapper(UserGroupInformation ugi, String path) {
        this.ugi = ugi;
        this.path = path;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Built before startCltStatusRequest, as a FlatBuffers table cannot contain a string
        // created while it is open.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        CltStatusRequest.addPath(builder, pathOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
