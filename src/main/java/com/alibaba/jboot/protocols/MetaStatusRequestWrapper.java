/*
 * Encodes a status query for the namespace service as an NssFileletListRequest holding only the
 * request header and the detailed flag. No path is set.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for the status of the namespace service, in detail when asked.
 */
public class MetaStatusRequestWrapper extends JniRequestWrapper {

    private boolean detailed;

    public MetaStatusRequestWrapper(UserGroupInformation ugi, boolean detailed) {
        this.ugi = ugi;
        this.detailed = detailed;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // nsName is null, so the header names the caller's user and groups when ugi is set, but
        // leaves the namespace field out.
        int requestHeaderOffset = getRequestHeader(builder, null);

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addDetailed(builder, detailed);
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
