/*
 * Serializes a rename as an NssFileletRenameRequest with both paths, three flags and the copy part
 * size. Only srcPath feeds getNsName, so the header names the source's namespace even when dstPath
 * lies elsewhere. Each value is passed to its add method unconditionally; none is optional here.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRenameRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Renames in the object store; copyPartSize is the part size of the copies a rename makes.
 */
public class ClientRenameRequestWrapper extends JniRequestWrapper {

    private String srcPath;
    private String dstPath;
    private boolean appendName;
    private boolean ignoreHidden;
    /**
     * Bytes per copied part: with 67108864, a 200 MiB object is copied as three 64 MiB parts and
     * one part of 8 MiB.
     */
    private long copyPartSize;
    private boolean atomicRename;

    public ClientRenameRequestWrapper(UserGroupInformation ugi, String srcPath, String dstPath, boolean appendName, boolean ignoreHidden, long copyPartSize, boolean atomicRename) {
        this.ugi = ugi;
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.appendName = appendName;
        this.ignoreHidden = ignoreHidden;
        this.copyPartSize = copyPartSize;
        this.atomicRename = atomicRename;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // Both path strings must exist before startNssFileletRenameRequest, since FlatBuffers
        // forbids creating them while the table is open.
        int srcPathOffset = builder.createString(srcPath);
        int dstPathOffset = builder.createString(dstPath);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(srcPath));

        NssFileletRenameRequest.startNssFileletRenameRequest(builder);
        NssFileletRenameRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRenameRequest.addSrcPath(builder, srcPathOffset);
        NssFileletRenameRequest.addDstPath(builder, dstPathOffset);
        NssFileletRenameRequest.addAppendName(builder, appendName);
        NssFileletRenameRequest.addIgnoreHidden(builder, ignoreHidden);
        NssFileletRenameRequest.addCopyPartSize(builder, copyPartSize);
        NssFileletRenameRequest.addAtomicRename(builder, atomicRename);
        builder.finish(NssFileletRenameRequest.endNssFileletRenameRequest(builder));
        return builder.dataBuffer();
    }
}
