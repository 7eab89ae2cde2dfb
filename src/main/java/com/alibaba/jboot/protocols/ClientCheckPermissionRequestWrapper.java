/*
 * Serializes a permission check as an nssCheckPermissionRequest. The path string and the header
 * are built first, then one table holds them with the owner flag and the two access masks.
 */
package com.alibaba.jboot.protocols;

import valbenia.protocol.type.nssCheckPermissionRequest;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Asks whether the caller may access one path: access bits on the path, parentAccess bits on its
 * parent, and ownership when doCheckOwner is set.
 */
public class ClientCheckPermissionRequestWrapper extends JniRequestWrapper {

    private String path;
    private boolean doCheckOwner;
    /**
     * Both masks are shorts to match addParentAccess and addAccess, and their bits are written
     * unchanged, with no check here.
     */
    private short parentAccess;
    private short access;

    public ClientCheckPermissionRequestWrapper(UserGroupInformation ugi, String path, boolean doCheckOwner, short parentAccess, short access) {
        this.ugi = ugi;
        this.path = path;
        this.doCheckOwner = doCheckOwner;
        this.parentAccess = parentAccess;
        this.access = access;
    }

    @Override
    protected ByteBuffer toFbBuffer() {
        FlatBufferBuilder builder = new JbootFlatBufferBuilder();
        // The path must be written before the table is started; the same path gives the header its
        // namespace.
        int pathOffset = builder.createString(path);
        int requestHeaderOffset = getRequestHeader(builder, getNsName(path));

        nssCheckPermissionRequest.startnssCheckPermissionRequest(builder);
        nssCheckPermissionRequest.addRequestHeader(builder, requestHeaderOffset);
        nssCheckPermissionRequest.addPath(builder, pathOffset);
        nssCheckPermissionRequest.addDoCheckOwner(builder, doCheckOwner);
        nssCheckPermissionRequest.addParentAccess(builder, parentAccess);
        nssCheckPermissionRequest.addAccess(builder, access);
        builder.finish(nssCheckPermissionRequest.endnssCheckPermissionRequest(builder));
        return builder.dataBuffer();
    }
}
