/*
 * Encodes an extended-attribute removal by reusing the NssFileletSetAttrRequest table with the
 * header, the path, the attribute name and the recursive flag. Unlike the get request, it adds
 * recursive.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Removes one extended attribute of a path, and of everything below it when recursive.
 */
public class FileletRemoveXattrRequestWrapper extends JniRequestWrapper {

    private String path;
    private String name;
    private boolean recursive;

    public FileletRemoveXattrRequestWrapper(UserGroupInformation ugi, String path, String name, boolean recursive) {
        this.ugi = ugi;
        this.path = path;
        this.name = name;
        this.recursive = recursive;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // The path and name strings are created before the header and the table, because
        // FlatBuffers cannot build a string while a table is open.
        int nameOffset = builder.createString(name);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addName(builder, nameOffset);
        // recursive is the only scalar added, and the owner and group fields of this table stay
        // unset.
        NssFileletSetAttrRequest.addRecursive(builder, recursive);
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
