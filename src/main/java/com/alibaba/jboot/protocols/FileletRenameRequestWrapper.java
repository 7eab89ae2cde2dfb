/*
 * Encodes a rename as an NssFileletRenameRequest with the header, the source path, the destination
 * path and two flags. The old and new path strings are built first, then the header, then the
 * table.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletRenameRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Renames a path of the namespace.
 */
public class FileletRenameRequestWrapper extends JniRequestWrapper {

    private String oldPath;
    private String newPath;
    private boolean appendName;
    private boolean ignoreHidden;

    public FileletRenameRequestWrapper(UserGroupInformation ugi, String oldPath, String newPath, boolean appendName, boolean ignoreHidden) {
        this.ugi = ugi;
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.appendName = appendName;
        this.ignoreHidden = ignoreHidden;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int oldPathOffset = builder.createString(oldPath);
        int newPathOffset = builder.createString(newPath);
        // The header's namespace is taken from oldPath only. newPath is never passed to getNsName,
        // so a destination in another namespace is not reflected in the header.
        int requestHeaderOffset = getRequestHeader(builder, getNsName(oldPath));

        NssFileletRenameRequest.startNssFileletRenameRequest(builder);
        NssFileletRenameRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletRenameRequest.addSrcPath(builder, oldPathOffset);
        NssFileletRenameRequest.addDstPath(builder, newPathOffset);
        // appendName and ignoreHidden are sent as given, and their meaning is left to the
        // receiver.
        NssFileletRenameRequest.addAppendName(builder, appendName);
        NssFileletRenameRequest.addIgnoreHidden(builder, ignoreHidden);
        builder.finish(NssFileletRenameRequest.endNssFileletRenameRequest(builder));
        return builder.dataBuffer();
    }
}
