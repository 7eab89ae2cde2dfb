/*
 * Encodes a whole-object write request as a CltStatusRequest that carries only the header and the
 * path. The written bytes are not part of this buffer.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Writes the data sent beside this request as the whole object at one path.
 */
public class ClientWriteRequestWrapper extends JniRequestWrapper {

    private String path;

    public ClientWriteRequestWrapper(UserGroupInformation ugi, String path) {
        this.ugi = ugi;
        this.path = path;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // getRequestHeader is given the namespace name derived from path, and its offset must
        // exist before startCltStatusRequest opens the table.
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        CltStatusRequest.addPath(builder, pathOffset);
        // finish marks the table as root, and dataBuffer returns the finished message.
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
