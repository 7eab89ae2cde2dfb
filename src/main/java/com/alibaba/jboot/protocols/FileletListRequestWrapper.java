/*
 * Encodes a listing request as an NssFileletListRequest holding the header, the path and four
 * booleans. The path string and the header are built first; then the table is opened, the scalars
 * added and the message finished. The delete and diff requests reuse this same table with fewer
 * fields.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletListRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Lists a path of the namespace; located adds the block locations of each file.
 */
public class FileletListRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean recursive;
    private boolean located;
    /**
     * isCmd and reCacheLocation are passed through unchanged, and nothing here reads or combines
     * the four flags.
     */
    private boolean isCmd;
    private boolean reCacheLocation;

    public FileletListRequestWrapper(UserGroupInformation ugi, String path, boolean recursive, boolean located, boolean isCmd, boolean reCacheLocation) {
        this.ugi = ugi;
        this.path = path;
        this.recursive = recursive;
        this.located = located;
        this.isCmd = isCmd;
        this.reCacheLocation = reCacheLocation;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletListRequest.startNssFileletListRequest(builder);
        NssFileletListRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletListRequest.addPath(builder, pathOffset);
        // These adds may come in any order between start and end, since FlatBuffers records each
        // field by its slot.
        NssFileletListRequest.addRecursive(builder, recursive);
        NssFileletListRequest.addLocated(builder, located);
        NssFileletListRequest.addIsCmd(builder, isCmd);
        NssFileletListRequest.addReCacheLocation(builder, reCacheLocation);
        builder.finish(NssFileletListRequest.endNssFileletListRequest(builder));
        return builder.dataBuffer();
    }
}
