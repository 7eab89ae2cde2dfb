/*
 * Serializes a request for a filelet summary of one path into an NssFileletSummaryRequest
 * FlatBuffers table, with the path string and the header from the inherited getRequestHeader
 * created before the table opens.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSummaryRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

public class FileletSummaryRequestWrapper extends JniRequestWrapper {
    
    private String path;
    private int batchSize;
    
    public FileletSummaryRequestWrapper(UserGroupInformation ugi, String path, int batchSize) {
        this.ugi = ugi;
        this.path = path;
        this.batchSize = batchSize;
    }
    
    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSummaryRequest.startNssFileletSummaryRequest(builder);
        NssFileletSummaryRequest.addPath(builder, pathOffset);
        // Only a positive batch size is written. For 0 or a negative value the field is left out,
        // and FlatBuffers readers then see the schema default, e.g. batchSize 0 sends no batch
        // size at all.
        if (batchSize > 0) {
            NssFileletSummaryRequest.addBatchSize(builder, batchSize);
        }
        NssFileletSummaryRequest.addRequestHeader(builder, requestHeaderOffset);
        builder.finish(NssFileletSummaryRequest.endNssFileletSummaryRequest(builder));
        return builder.dataBuffer();
    }
    
}
