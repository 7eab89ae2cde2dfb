/*
 * Encodes a diff request by reusing the NssFileletListRequest table with just the header, the path
 * and the recursive flag. It differs from the delete request only in leaving ignoreHidden unset.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for the difference between a path and its backend.
 */
public class FileletDiffRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean recursive;

    public FileletDiffRequestWrapper(UserGroupInformation ugi, String path, boolean recursive) {
        this.ugi = ugi;
        this.path = path;
        this.recursive = recursive;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path string must exist before the table starts.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addPath(builder, pathOffset);
        // recursive is the only flag sent. located, isCmd and reCacheLocation are not added, so
        // readers see their schema defaults.
        NssFileletListRequest.addRecursive(builder, recursive);
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
