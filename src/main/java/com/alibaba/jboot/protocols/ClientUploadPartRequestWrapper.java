/*
 * Encodes an upload-part request as a FlatBuffers CltUploadRequest holding the header, path,
 * upload id and part number. The part data itself is not in this buffer.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltUploadRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Uploads the data sent beside this request as part partNum of an upload.
 */
public class ClientUploadPartRequestWrapper extends JniRequestWrapper {

    private String path;
    private String uploadId;
    /**
     * partNum is copied as given, with no range check here.
     */
    private int partNum;

    public ClientUploadPartRequestWrapper(UserGroupInformation ugi, String path, String uploadId, int partNum) {
        this.ugi = ugi;
        this.path = path;
        this.uploadId = uploadId;
        this.partNum = partNum;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // Both strings are created before the header and before startCltUploadRequest, because
        // offsets can only be added between start and end. The header's namespace comes from path,
        // not from uploadId.
        int uploadIdOffset = builder.createString(uploadId);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltUploadRequest.startCltUploadRequest(builder);
        CltUploadRequest.addRequestHeader(builder, requestHeaderOffset);
        CltUploadRequest.addPath(builder, pathOffset);
        CltUploadRequest.addUploadId(builder, uploadIdOffset);
        CltUploadRequest.addPartNum(builder, partNum);
        builder.finish(CltUploadRequest.endCltUploadRequest(builder));
        return builder.dataBuffer();
    }
}
