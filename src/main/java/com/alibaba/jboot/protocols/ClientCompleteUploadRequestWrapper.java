/*
 * Serializes the completion of a multipart upload as a CltUploadRequest holding the path, the
 * upload id and the part list, which is copied in as raw bytes.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltUploadRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Completes a multipart upload from a finished PartList buffer.
 */
public class ClientCompleteUploadRequestWrapper extends JniRequestWrapper {

    private String path;
    private String uploadId;
    /**
     * A finished PartList FlatBuffer; the bytes between its position and limit are what get sent.
     */
    private ByteBuffer partList;

    public ClientCompleteUploadRequestWrapper(UserGroupInformation ugi, String path, String uploadId, ByteBuffer partList) {
        this.ugi = ugi;
        this.path = path;
        this.uploadId = uploadId;
        this.partList = partList;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int uploadIdOffset = builder.createString(uploadId);
        // createString copies the remaining bytes of the buffer it is given and moves that
        // buffer's position. The duplicate shares the bytes but has its own position, so partList
        // stays as the caller left it and toFbBuffer can run again.
        int partListOffset = builder.createString(partList.duplicate());
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltUploadRequest.startCltUploadRequest(builder);
        CltUploadRequest.addRequestHeader(builder, requestHeaderOffset);
        CltUploadRequest.addPath(builder, pathOffset);
        CltUploadRequest.addUploadId(builder, uploadIdOffset);
        CltUploadRequest.addPartList(builder, partListOffset);
        builder.finish(CltUploadRequest.endCltUploadRequest(builder));
        return builder.dataBuffer();
    }
}
