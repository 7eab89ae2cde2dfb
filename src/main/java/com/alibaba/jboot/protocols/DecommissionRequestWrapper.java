/*
 * Encodes a decommission request as a CltStatusRequest whose path field carries the host name
 * rather than a file path.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks to take one host out of service.
 */
public class DecommissionRequestWrapper extends JniRequestWrapper {

    private String host;

    public DecommissionRequestWrapper(UserGroupInformation ugi, String host) {
        this.ugi = ugi;
        this.host = host;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int hostOffset = builder.createString(host);
        // Null is passed for the namespace name, so getNsName is never applied to the host.
        int requestHeaderOffset = getRequestHeader(builder, null);

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        // The host offset fills the path field, so the reader must treat that field as a host for
        // this request.
        CltStatusRequest.addPath(builder, hostOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
