/*
 * Serializes a listing as an NssFileletListRequest carrying the header, the path and two flags:
 * recursive, to descend below path, and isSummary. Delete requests use the same table type but
 * never set isSummary.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Lists one path of the object store, recursively when asked.
 */
public class ClientListRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean recursive;
    private boolean isSummary;

    public ClientListRequestWrapper(UserGroupInformation ugi, String path, boolean recursive, boolean isSummary) {
        this.ugi = ugi;
        this.path = path;
        this.recursive = recursive;
        this.isSummary = isSummary;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path string is written first, because FlatBuffers cannot build it while the list
        // table is open; the same path yields the header's namespace.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addPath(builder, pathOffset);
        NssFileletListRequest.addRecursive(builder, recursive);
        NssFileletListRequest.addIsSummary(builder, isSummary);
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
