/*
 * Serializes a multipart-upload abort as a CltUploadRequest holding the header, the target path
 * and the upload id. The complete and copy-part wrappers build the same table type; this one sets
 * only path and uploadId.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltUploadRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Aborts a multipart upload to one path.
 */
public class ClientAbortUploadRequestWrapper extends JniRequestWrapper {

    private String path;
    private String uploadId;

    public ClientAbortUploadRequestWrapper(UserGroupInformation ugi, String path, String uploadId) {
        this.ugi = ugi;
        this.path = path;
        this.uploadId = uploadId;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Both strings go into the buffer before the table is started, since FlatBuffers forbids
        // creating them while a table is open.
        int pathOffset = builder.createString(path);
        int uploadIdOffset = builder.createString(uploadId);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltUploadRequest.startCltUploadRequest(builder);
        CltUploadRequest.addRequestHeader(builder, requestHeaderOffset);
        CltUploadRequest.addPath(builder, pathOffset);
        CltUploadRequest.addUploadId(builder, uploadIdOffset);
        builder.finish(CltUploadRequest.endCltUploadRequest(builder));
        return builder.dataBuffer();
    }
}
