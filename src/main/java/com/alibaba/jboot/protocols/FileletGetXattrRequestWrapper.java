/*
 * Encodes an extended-attribute read by reusing the NssFileletSetAttrRequest table with just the
 * header, the path and the attribute name. No other field of that table is added.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Reads one extended attribute of a path.
 */
public class FileletGetXattrRequestWrapper extends JniRequestWrapper {

    private String path;
    private String name;

    public FileletGetXattrRequestWrapper(UserGroupInformation ugi, String path, String name) {
        this.ugi = ugi;
        this.path = path;
        this.name = name;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // The name string is built before the header and the table. The header's namespace comes
        // from path, not from name.
        int nameOffset = builder.createString(name);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addName(builder, nameOffset);
        // finish makes the table the root, and dataBuffer returns the finished bytes.
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
