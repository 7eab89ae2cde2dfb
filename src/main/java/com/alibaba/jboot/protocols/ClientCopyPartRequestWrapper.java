/*
 * Serializes a copy-part request as a CltUploadRequest. path is the upload's destination, srcPath
 * the object read from, and partNum, offset and len pick the part and the byte range. The header's
 * namespace comes from dstPath, so srcPath appears only as a field.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltUploadRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Copies a byte range of srcPath as one part of the upload to dstPath.
 */
public class ClientCopyPartRequestWrapper extends JniRequestWrapper {

    private String srcPath;
    private String dstPath;
    private String uploadId;
    private int partNum;
    /**
     * Offset and length are longs, so ranges past 2 GiB fit: offset 5368709120 with len 104857600
     * names the 100 MiB of srcPath that start at 5 GiB.
     */
    private long offset;
    private long len;

    public ClientCopyPartRequestWrapper(UserGroupInformation ugi, String srcPath, String dstPath, String uploadId, int partNum, long offset, long len) {
        this.ugi = ugi;
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.uploadId = uploadId;
        this.partNum = partNum;
        this.offset = offset;
        this.len = len;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int dstPathOffset = builder.createString(dstPath);
        int srcPathOffset = builder.createString(srcPath);
        int uploadIdOffset = builder.createString(uploadId);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(dstPath));

        CltUploadRequest.startCltUploadRequest(builder);
        CltUploadRequest.addRequestHeader(builder, requestHeaderOffset);
        CltUploadRequest.addPath(builder, dstPathOffset);
        CltUploadRequest.addSrcPath(builder, srcPathOffset);
        CltUploadRequest.addUploadId(builder, uploadIdOffset);
        CltUploadRequest.addPartNum(builder, partNum);
        CltUploadRequest.addOffset(builder, offset);
        CltUploadRequest.addLength(builder, len);
        builder.finish(CltUploadRequest.endCltUploadRequest(builder));
        return builder.dataBuffer();
    }
}
