/*
 * Encodes the setting of one extended attribute as an NssFileletSetAttrRequest with path, name and
 * value beside the request header, where name and value travel as plain strings. Each toFbBuffer
 * call builds a fresh message from the stored fields.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Sets one extended attribute of a path.
 */
public class FileletSetXattrRequestWrapper extends JniRequestWrapper {

    private String path;
    private String name;
    private String value;

    public FileletSetXattrRequestWrapper(UserGroupInformation ugi, String path, String name, String value) {
        this.ugi = ugi;
        this.path = path;
        this.name = name;
        this.value = value;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The three strings and the header are all created before startNssFileletSetAttrRequest,
        // as FlatBuffers requires.
        int pathOffset = builder.createString(path);
        int nameOffset = builder.createString(name);
        int valueOffset = builder.createString(value);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addName(builder, nameOffset);
        NssFileletSetAttrRequest.addValue(builder, valueOffset);
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
