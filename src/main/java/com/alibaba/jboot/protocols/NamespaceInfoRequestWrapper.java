/*
 * Encodes a query for one namespace's settings as a CltStatusRequest, reusing its path field for
 * the bare namespace name.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for the settings of one namespace by name.
 */
public class NamespaceInfoRequestWrapper extends JniRequestWrapper {

    private String nsName;

    public NamespaceInfoRequestWrapper(UserGroupInformation ugi, String nsName) {
        this.ugi = ugi;
        this.nsName = nsName;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The name is sent as the path as it is, not as a URI, so getNsName is not involved.
        int nsNameOffset = builder.createString(nsName);
        // The same nsName is given straight to the header as its namespace, so the name appears
        // twice in the message.
        int requestHeaderOffset = getRequestHeader(builder, nsName);

        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        CltStatusRequest.addPath(builder, nsNameOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
