package com.alibaba.jboot.protocols;

import valbenia.protocol.type.RequestHeader;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Base of the request wrappers: a wrapper holds the arguments of one native call and encodes them
 * as a FlatBuffers request whose request_header names the caller and the namespace.
 */
public abstract class JniRequestWrapper {
    /**
     * Namespace of the stream cache that needs no configuration: "jsc://stream-cache/...".
     */
    public static final String STREAM_CACHE_MODE_NS_NAME = "stream-cache";

    protected UserGroupInformation ugi;

    /**
     * Builds the request; its data starts at the position of the returned buffer.
     */
    protected abstract ByteBuffer toFbBuffer();

    /**
     * Builds the RequestHeader in a builder of its own and stores the finished bytes in builder,
     * returning their offset there. A null ugi or nsName leaves that field out.
     */
    protected int getRequestHeader(FlatBufferBuilder builder, String nsName) {
        // The header is finished as a complete FlatBuffer of its own, then stored in builder as a
        // byte vector, so it can be read as a buffer by itself.
        FlatBufferBuilder headerBuilder = new FlatBufferBuilder();
        int userOffset = 0;
        int groupsOffset = 0;
        if (ugi != null) {
            userOffset = headerBuilder.createString(ugi.getShortUserName());
            String[] groups = ugi.getGroupNames();
            int[] groupOffsets = new int[groups.length];
            for (int i = 0; i < groups.length; i++) {
                groupOffsets[i] = headerBuilder.createString(groups[i]);
            }
            // An empty group list still yields an empty vector, not an absent field.
            groupsOffset = headerBuilder.createVectorOfTables(groupOffsets);
        }
        int nsOffset = nsName == null ? 0 : headerBuilder.createString(nsName);
        RequestHeader.startRequestHeader(headerBuilder);
        RequestHeader.addUserName(headerBuilder, userOffset);
        RequestHeader.addGroupNames(headerBuilder, groupsOffset);
        RequestHeader.addNsName(headerBuilder, nsOffset);
        headerBuilder.finish(RequestHeader.endRequestHeader(headerBuilder));
        // Like any string, this vector must be made before the caller starts its table.
        return builder.createString(headerBuilder.dataBuffer());
    }

    /**
     * The namespace of a path such as "jfs://ns/dir/file" or "oss://id:secret@ns/key" is "ns"; a
     * path with no scheme has none.
     */
    protected String getNsName(String path) {
        int start = path == null ? -1 : path.indexOf("://");
        if (start < 0) {
            return null;
        }
        int end = path.indexOf('/', start + 3);
        String authority = end < 0 ? path.substring(start + 3) : path.substring(start + 3, end);
        // With no '@', lastIndexOf gives -1, so the whole authority is kept.
        return authority.substring(authority.lastIndexOf('@') + 1);
    }

    /**
     * Copies the request into a buffer of JbootBufferFactory, at position 0 and with limit at its
     * end; the caller returns it to the factory.
     */
    public ByteBuffer toDirectBuffer() {
        ByteBuffer request = toFbBuffer();
        ByteBuffer buffer = JbootBufferFactory.allocateBuffer(request.remaining());
        // Put copies the remaining bytes and advances the position; flip then sets the limit to
        // the end and the position to 0. Without the flip the buffer would look empty.
        buffer.put(request);
        buffer.flip();
        return buffer;
    }
}
