/*
 * Encodes an open-for-read request on the object store as an NssFileletRangeRequest with the
 * header, the path and two booleans. The build steps match FileletOpenRequestWrapper field for
 * field.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Opens an object of the object store for reading.
 */
public class FileletCacheOpenRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * ossOnly and dataVerify are sent unchanged as boolean fields, and this wrapper sets no other
     * range field.
     */
    private boolean ossOnly;
    private boolean dataVerify;

    public FileletCacheOpenRequestWrapper(UserGroupInformation ugi, String path, boolean ossOnly, boolean dataVerify) {
        this.ugi = ugi;
        this.path = path;
        this.ossOnly = ossOnly;
        this.dataVerify = dataVerify;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // The header is built after the path string and before the table starts, keyed by the
        // namespace name of path.
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletRangeRequest.startNssFileletRangeRequest(builder);
        NssFileletRangeRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRangeRequest.addPath(builder, pathOffset);
        NssFileletRangeRequest.addOssOnly(builder, ossOnly);
        NssFileletRangeRequest.addDataVerify(builder, dataVerify);
        builder.finish(NssFileletRangeRequest.endNssFileletRangeRequest(builder));
        return builder.dataBuffer();
    }
}
