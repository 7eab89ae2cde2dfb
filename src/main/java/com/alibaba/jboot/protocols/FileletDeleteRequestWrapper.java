/*
 * Encodes a delete request by reusing the NssFileletListRequest table, filling only the header,
 * path, recursive and ignoreHidden. List-only fields such as located stay unset.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Deletes a path of the namespace, recursively when asked.
 */
public class FileletDeleteRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * Written into the recursive field of the list table.
     */
    private boolean isRecursive;
    private boolean ignoreHidden;

    public FileletDeleteRequestWrapper(UserGroupInformation ugi, String path, boolean isRecursive, boolean ignoreHidden) {
        this.ugi = ugi;
        this.path = path;
        this.isRecursive = isRecursive;
        this.ignoreHidden = ignoreHidden;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Both nested objects, the path string and the header keyed by getNsName(path), are built
        // before startNssFileletListRequest, as FlatBuffers needs.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addPath(builder, pathOffset);
        NssFileletListRequest.addRecursive(builder, isRecursive);
        NssFileletListRequest.addIgnoreHidden(builder, ignoreHidden);
        // finish writes the root offset, and dataBuffer returns the finished message.
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
