/*
 * Serializes a client status query for one path into a CltStatusRequest FlatBuffers table. The
 * path string and the request header, built by the inherited getRequestHeader for getNsName(path),
 * are written first, then the table that refers to them, then finish.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

public class ClientStatusRequestWrapper extends JniRequestWrapper {
    
    private String path;
    
    public ClientStatusRequestWrapper(UserGroupInformation ugi, String path) {
        this.ugi = ugi;
        this.path = path;
    }
    
    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Both offsets must exist before startCltStatusRequest, since FlatBuffers cannot create
        // objects inside an open table.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addPath(builder, pathOffset);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        // Returns the finished bytes held by the builder, ready for the inherited native call
        // path.
        return builder.dataBuffer();
    }
    
}
