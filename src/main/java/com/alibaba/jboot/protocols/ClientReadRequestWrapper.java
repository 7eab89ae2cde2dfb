/*
 * Serializes a range read as an NssFileletRangeRequest with the header, path, offset and length.
 * JbootBlockletReader builds one per read and passes its direct buffer to the native read with the
 * target buffer. It then returns that buffer to JbootBufferFactory whether the read succeeded or
 * failed.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Reads length bytes of one path from offset on.
 */
public class ClientReadRequestWrapper extends JniRequestWrapper {

    private String path;
    private long offset;
    /**
     * A long, though randomRead's int length widens into it; the bytes actually delivered come
     * back through the future, not through this field.
     */
    private long length;

    public ClientReadRequestWrapper(UserGroupInformation ugi, String path, long offset, long length) {
        this.ugi = ugi;
        this.path = path;
        this.offset = offset;
        this.length = length;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletRangeRequest.startNssFileletRangeRequest(builder);
        NssFileletRangeRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRangeRequest.addPath(builder, pathOffset);
        NssFileletRangeRequest.addOffset(builder, offset);
        NssFileletRangeRequest.addLength(builder, length);
        builder.finish(NssFileletRangeRequest.endNssFileletRangeRequest(builder));
        return builder.dataBuffer();
    }
}
