/*
 * Encodes a request for the block locations of a byte range of a path as an NssFileletRangeRequest
 * with the request header, path, start, len and logicBlockSize. It matches the cache variant
 * except that it never sends an etag, so that field is always absent.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for the block locations of a byte range of a file, cut in blocks of logicBlockSize.
 */
public class GetFileletBlockLocationsRequestWrapper extends JniRequestWrapper {

    private String path;
    private long start;
    private long len;
    private long logicBlockSize;

    public GetFileletBlockLocationsRequestWrapper(UserGroupInformation ugi, String path, long start, long len, long logicBlockSize) {
        this.ugi = ugi;
        this.path = path;
        this.start = start;
        this.len = len;
        this.logicBlockSize = logicBlockSize;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path and header offsets come first, since FlatBuffers creates no object inside an
        // open table. The header's namespace is taken from path by getNsName.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletRangeRequest.startNssFileletRangeRequest(builder);
        NssFileletRangeRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRangeRequest.addPath(builder, pathOffset);
        // start goes into the field named offset and len into length. Neither is changed on the
        // way.
        NssFileletRangeRequest.addOffset(builder, start);
        NssFileletRangeRequest.addLength(builder, len);
        NssFileletRangeRequest.addLogicBlockSize(builder, logicBlockSize);
        builder.finish(NssFileletRangeRequest.endNssFileletRangeRequest(builder));
        return builder.dataBuffer();
    }
}
