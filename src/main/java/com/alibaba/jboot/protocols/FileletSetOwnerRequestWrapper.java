/*
 * Encodes an owner and group change by reusing the NssFileletSetAttrRequest table with the header,
 * the path, the user name, the group name and the recursive flag. All three strings and the header
 * are built before the table starts, and the table is finished as the root.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.NssFileletSetAttrRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Changes the owner and group of a path; an empty name leaves that one as it is.
 */
public class FileletSetOwnerRequestWrapper extends JniRequestWrapper {

    private String path;
    /**
     * Both names are always turned into strings, so an empty name is sent as a present but empty
     * field, not an absent one.
     */
    private String username;
    private String groupName;
    private boolean recursive;

    public FileletSetOwnerRequestWrapper(UserGroupInformation ugi, String path, String username, String groupName, boolean recursive) {
        this.ugi = ugi;
        this.path = path;
        this.username = username;
        this.groupName = groupName;
        this.recursive = recursive;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int pathOffset = builder.createString(path);
        int usernameOffset = builder.createString(username);
        int groupNameOffset = builder.createString(groupName);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        NssFileletSetAttrRequest.startNssFileletSetAttrRequest(builder);
        NssFileletSetAttrRequest.addRequestHeader(builder, requestHeaderOffset);
        NssFileletSetAttrRequest.addPath(builder, pathOffset);
        NssFileletSetAttrRequest.addUserName(builder, usernameOffset);
        NssFileletSetAttrRequest.addGroupName(builder, groupNameOffset);
        // recursive is sent unchanged, and this wrapper does not check the names or the path.
        NssFileletSetAttrRequest.addRecursive(builder, recursive);
        builder.finish(NssFileletSetAttrRequest.endNssFileletSetAttrRequest(builder));
        return builder.dataBuffer();
    }
}
