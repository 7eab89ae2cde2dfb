/*
 * Encodes a request for the block locations of a byte range as an NssFileletRangeRequest holding
 * path, an optional etag, start, len and logicBlockSize. Among the range wrappers, only this one
 * sends an etag. The three numbers are written as given, so any splitting into blocks happens on
 * the receiving side.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for the block locations of a byte range of an object, cut in blocks of logicBlockSize.
 */
public class GetCacheBlockLocationsRequestWrapper extends JniRequestWrapper {

    private String path;
    private String etag;
    private long start;
    private long len;
    private long logicBlockSize;

    public GetCacheBlockLocationsRequestWrapper(UserGroupInformation ugi, String path, String etag, long start, long len, long logicBlockSize) {
        this.ugi = ugi;
        this.path = path;
        this.etag = etag;
        this.start = start;
        this.len = len;
        this.logicBlockSize = logicBlockSize;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // A null etag gives offset 0, and the generated FlatBuffers adder skips a value equal to
        // its default of 0. The table then has no etag field at all rather than an empty string.
        int etagOffset = etag == null ? 0 : builder.createString(etag);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletRangeRequest.startNssFileletRangeRequest(builder);
        NssFileletRangeRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRangeRequest.addPath(builder, pathOffset);
        NssFileletRangeRequest.addEtag(builder, etagOffset);
        // start is written to the field named offset and len to the field named length, with
        // logicBlockSize passed beside them.
        NssFileletRangeRequest.addOffset(builder, start);
        NssFileletRangeRequest.addLength(builder, len);
        NssFileletRangeRequest.addLogicBlockSize(builder, logicBlockSize);
        builder.finish(NssFileletRangeRequest.endNssFileletRangeRequest(builder));
        return builder.dataBuffer();
    }
}
