/*
 * Serializes a filelet create request. The path and the filelet bytes become FlatBuffers strings
 * and the inherited request header is built for the path's namespace. The NssFileletCreateRequest
 * table then stores their offsets along with the overWrite and asyncUpload scalars.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletCreateRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

public class FileletCreateRequestWrapper extends JniRequestWrapper {
    
    private String path;
    /**
     * Passed to the request unchanged as an int; this class gives its values no meaning of its
     * own.
     */
    private int overWrite;
    /**
     * Raw filelet bytes that createString writes into the request and that the table then stores
     * in its status field.
     */
    private ByteBuffer filelet;
    private boolean asyncUpload;
    
    public FileletCreateRequestWrapper(UserGroupInformation ugi, String path, int overWrite, ByteBuffer filelet,
                                       boolean asyncUpload) {
        this.ugi = ugi;
        this.path = path;
        this.overWrite = overWrite;
        this.filelet = filelet;
        this.asyncUpload = asyncUpload;
    }
    
    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int fileletOffset = builder.createString(filelet);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        // All three offsets are created before the table starts, because FlatBuffers cannot build
        // strings or nested tables inside an open table.
        NssFileletCreateRequest.startNssFileletCreateRequest(builder);
        NssFileletCreateRequest.addPath(builder, pathOffset);
        NssFileletCreateRequest.addStatus(builder, fileletOffset);
        NssFileletCreateRequest.addOverWrite(builder, overWrite);
        NssFileletCreateRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletCreateRequest.addAsyncUpload(builder, asyncUpload);
        builder.finish(NssFileletCreateRequest.endNssFileletCreateRequest(builder));
        return builder.dataBuffer();
    }
}
