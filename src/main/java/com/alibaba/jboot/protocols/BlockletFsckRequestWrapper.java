/*
 * Serializes a blocklet check request into a FlatBuffer. The three strings and the request header
 * are built first, then one table that points at them and carries the batch count and clean
 * interval. Unlike the path-based wrappers, it gives getRequestHeader the namespace straight from
 * nsName rather than deriving it with getNsName.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssBlockletFsckRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks for a check of the blocklets of a namespace against its backend, from marker on.
 */
public class BlockletFsckRequestWrapper extends JniRequestWrapper {

    private String marker;
    private String nsName;
    private String backendUri;
    private int batchCount;
    private int cleanInterval;

    public BlockletFsckRequestWrapper(UserGroupInformation ugi, String marker, String nsName, String backendUri, int batchCount, int cleanInterval) {
        this.ugi = ugi;
        this.marker = marker;
        this.nsName = nsName;
        this.backendUri = backendUri;
        this.batchCount = batchCount;
        this.cleanInterval = cleanInterval;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // A null string becomes offset 0, the FlatBuffers value for no string, so marker, nsName
        // and backendUri may each be absent. All strings are written before
        // startNssBlockletFsckRequest, because FlatBuffers cannot build an object while a table is
        // open.
        int markerOffset = marker == null ? 0 : builder.createString(marker);
        int nsNameOffset = nsName == null ? 0 : builder.createString(nsName);
        int backendUriOffset = backendUri == null ? 0 : builder.createString(backendUri);
        int requestHeaderOffset = getRequestHeader(builder, nsName);

        NssBlockletFsckRequest.startNssBlockletFsckRequest(builder);
        NssBlockletFsckRequest.addRequestHeader(builder, requestHeaderOffset);
        NssBlockletFsckRequest.addMarker(builder, markerOffset);
        NssBlockletFsckRequest.addNsName(builder, nsNameOffset);
        NssBlockletFsckRequest.addBackendUri(builder, backendUriOffset);
        NssBlockletFsckRequest.addBatchCount(builder, batchCount);
        NssBlockletFsckRequest.addCleanInterval(builder, cleanInterval);
        builder.finish(NssBlockletFsckRequest.endNssBlockletFsckRequest(builder));
        return builder.dataBuffer();
    }
}
