/*
 * Encodes a finalize request as an NssFileletFinalizeRequest carrying the header, the path, the
 * inode id string and the final file size.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletFinalizeRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Finalizes a file at its written size.
 */
public class FileletFinalizeRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * Held as a string and sent as a string field, not as a number.
     */
    private String iNodeId;
    /**
     * Sent as the 64-bit fileSize field without any check in this class.
     */
    private long fileSize;

    public FileletFinalizeRequestWrapper(UserGroupInformation ugi, String path, String iNodeId, long fileSize) {
        this.ugi = ugi;
        this.path = path;
        this.iNodeId = iNodeId;
        this.fileSize = fileSize;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // Both strings are created before the header and the table. The header's namespace comes
        // from path alone.
        int iNodeIdOffset = builder.createString(iNodeId);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletFinalizeRequest.startNssFileletFinalizeRequest(builder);
        NssFileletFinalizeRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletFinalizeRequest.addPath(builder, pathOffset);
        NssFileletFinalizeRequest.addInodeId(builder, iNodeIdOffset);
        NssFileletFinalizeRequest.addFileSize(builder, fileSize);
        builder.finish(NssFileletFinalizeRequest.endNssFileletFinalizeRequest(builder));
        return builder.dataBuffer();
    }
}
