/*
 * Encodes a request to hand leadership of the namespace service to targetHost as a
 * CltStatusRequest, whose path field carries the host name. toFbBuffer rebuilds the message on
 * every call.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks to hand the leadership of the namespace service to targetHost.
 */
public class TransitionLeadershipRequestWrapper extends JniRequestWrapper {

    private String targetHost;

    public TransitionLeadershipRequestWrapper(UserGroupInformation ugi, String targetHost) {
        this.ugi = ugi;
        this.targetHost = targetHost;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The host string is created before the table starts, as FlatBuffers requires.
        int targetHostOffset = builder.createString(targetHost);
        // nsName is null, so the header carries only user and groups when ugi is set, and no
        // namespace field.
        int requestHeaderOffset = getRequestHeader(builder, null);

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        CltStatusRequest.addPath(builder, targetHostOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
