/*
 * Encodes an object-create request as an NssFileletCreateRequest with the header, the path and an
 * optional storage-class string. The strings are created first, then the table is filled and
 * finished.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletCreateRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Creates an object in the object store with a storage class, such as "standard" or "ia".
 */
public class FileletCacheCreateRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * May be null, in which case toFbBuffer builds no string for it.
     */
    private String storageOption;

    public FileletCacheCreateRequestWrapper(UserGroupInformation ugi, String path, String storageOption) {
        this.ugi = ugi;
        this.path = path;
        this.storageOption = storageOption;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        // Offset 0 stands in for a string offset when storageOption is null, so createString is
        // never given null here. addStorageOption is still called with that 0.
        int storageOptionOffset = storageOption == null ? 0 : builder.createString(storageOption);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletCreateRequest.startNssFileletCreateRequest(builder);
        NssFileletCreateRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletCreateRequest.addPath(builder, pathOffset);
        NssFileletCreateRequest.addStorageOption(builder, storageOptionOffset);
        builder.finish(NssFileletCreateRequest.endNssFileletCreateRequest(builder));
        return builder.dataBuffer();
    }
}
