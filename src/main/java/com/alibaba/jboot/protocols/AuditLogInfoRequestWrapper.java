package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltStatusRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

/**
 * Asks for the audit log settings of the namespace; it names no path and no user.
 */
public class AuditLogInfoRequestWrapper extends JniRequestWrapper {

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Null namespace, since this request carries no path to take one from.
        int requestHeaderOffset = getRequestHeader(builder, null);

        // Reuses the status request type, with no path field set.
        CltStatusRequest.startCltStatusRequest(builder);
        CltStatusRequest.addRequestHeader(builder, requestHeaderOffset);
        builder.finish(CltStatusRequest.endCltStatusRequest(builder));
        return builder.dataBuffer();
    }
}
