/*
 * Encodes a direct blocklet write for a stream cache file as a CltWriterCacheRequest: header,
 * path, block index and three write-target flags. Only the path string and the header are nested
 * objects, so they are built before the table starts. The scalars are added afterwards.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.CltWriterCacheRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Writes one blocklet of a stream cache file directly; writeRam marks the short last blocklet.
 */
public class CltWriterCacheRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * Index of the blocklet being written, sent unchanged as a 64-bit value.
     */
    private long blockIdx;
    private boolean writeLocal;
    private boolean writeRemote;
    /**
     * The three flags are independent, and this class puts no rule on which combinations are
     * allowed.
     */
    private boolean writeRam;

    public CltWriterCacheRequestWrapper(UserGroupInformation ugi, String path, long blockIdx, boolean writeLocal, boolean writeRemote, boolean writeRam) {
        this.ugi = ugi;
        this.path = path;
        this.blockIdx = blockIdx;
        this.writeLocal = writeLocal;
        this.writeRemote = writeRemote;
        this.writeRam = writeRam;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        CltWriterCacheRequest.startCltWriterCacheRequest(builder);
        CltWriterCacheRequest.addRequestHeader(builder, requestHeaderOffset);
        CltWriterCacheRequest.addPath(builder, pathOffset);
        // Scalars may be added in any order between start and end; this order only mirrors the
        // constructor.
        CltWriterCacheRequest.addBlockIdx(builder, blockIdx);
        CltWriterCacheRequest.addWriteLocal(builder, writeLocal);
        CltWriterCacheRequest.addWriteRemote(builder, writeRemote);
        CltWriterCacheRequest.addWriteRam(builder, writeRam);
        builder.finish(CltWriterCacheRequest.endCltWriterCacheRequest(builder));
        return builder.dataBuffer();
    }
}
