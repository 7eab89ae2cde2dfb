/*
 * Decides whether a stream on a given nameservice and path takes part in caching, serializes a
 * file's status into a nested flatbuffer, and closes stream-related resources while swallowing
 * their errors. needCache rereads two configuration keys on every call, so a change to the
 * Configuration applies to the next stream opened or created. needReadCache gives the same answer
 * as needCache and only adds a debug line with the file length. The closeQuietly overloads let
 * close paths release a hook, reader, writer or any Closeable without hiding the error that is
 * already being thrown.
 */
package shade.com.aliyun.emr.fs.hdfs;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.InodeStatus;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.alibaba.jboot.google.flatbuffers.JbootFlatBufferBuilder;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheUtils {
    public static final Logger LOG = LoggerFactory.getLogger(CacheUtils.class);

    protected static boolean needReadCache(Configuration conf, String nameservice, String path, DFSInputStream in) {
        // The arguments of the debug line are evaluated before the call, so in.getFileLength()
        // runs even when debug logging is off.
        boolean cached = needCache(conf, nameservice, path);
        LOG.debug("StreamCache is {} for input, nameservice:{}, path:{}, size:{} .", cached ? "enabled" : "skipped", nameservice, path, in.getFileLength());
        return cached;
    }

    protected static boolean needCache(Configuration conf, String nameservice, String path) {
        // Comma-separated list of nameservice URIs; when it is unset or empty the method returns
        // false and nothing is cached.
        String[] cacheNameservices = conf.getStrings("fs.hdfs.cache.nameservices");
        if (cacheNameservices != null && cacheNameservices.length > 0) {
            for (String ns : cacheNameservices) {
                if (!ns.endsWith("/")) {
                    ns += "/";
                }
                if (nameservice.endsWith("/")) {
                    if (!nameservice.startsWith(ns)) {
                        continue;
                    }
                } else {
                    if (!(nameservice + "/").startsWith(ns)) {
                        continue;
                    }
                }
                // The first matching nameservice decides the result. The path must match the
                // pattern as a whole string, since Pattern.matches is used, and the default
                // accepts any path without whitespace. A path that fails the pattern returns false
                // without later entries being tried.
                String reg = conf.get("fs.hdfs.cache.files.pattern", "[\\S]*");
                return Pattern.matches(reg, path);
            }
        }
        return false;
    }

    public static ByteBuffer toFsBuffer(FileStatus fileStatus, String eTag) {
        // Two builders are used: the InodeStatus table is finished in its own buffer, and its
        // bytes are then stored through createString inside the outer FileletStatus. A reader must
        // therefore parse the inode bytes as a separate flatbuffer.
        JbootFlatBufferBuilder builder = new JbootFlatBufferBuilder();
        int locateOffset = builder.createString("");
        FlatBufferBuilder inodeBuilder = new FlatBufferBuilder();
        // Every string is created before startInodeStatus because a flatbuffer table cannot be
        // open while other objects are built. Only the path, eTag, length and mtime carry real
        // values; the other string fields are empty.
        int attrOffset = inodeBuilder.createString("");
        int idOffset = inodeBuilder.createString("");
        int ownerOffset = inodeBuilder.createString("");
        int groupOffset = inodeBuilder.createString("");
        int fileNameOffset = inodeBuilder.createString(fileStatus.getPath().toString());
        int etagOffset = inodeBuilder.createString(eTag);
        int pidOffset = inodeBuilder.createString("");
        InodeStatus.startInodeStatus(inodeBuilder);
        InodeStatus.addFileId(inodeBuilder, idOffset);
        InodeStatus.addFileName(inodeBuilder, fileNameOffset);
        InodeStatus.addAttributes(inodeBuilder, attrOffset);
        InodeStatus.addParentId(inodeBuilder, pidOffset);
        InodeStatus.addOwner(inodeBuilder, ownerOffset);
        InodeStatus.addOwnerGroup(inodeBuilder, groupOffset);
        InodeStatus.addFileType(inodeBuilder, (byte) 1);
        InodeStatus.addFileSize(inodeBuilder, fileStatus.getLen());
        InodeStatus.addMtime(inodeBuilder, fileStatus.getModificationTime());
        InodeStatus.addDirectChildrenLoaded(inodeBuilder, false);
        InodeStatus.addEtag(inodeBuilder, etagOffset);
        InodeStatus.addState(inodeBuilder, (byte) 0);
        inodeBuilder.finish(InodeStatus.endInodeStatus(inodeBuilder));
        int inodeOff = builder.createString(inodeBuilder.dataBuffer());
        FileletStatus.startFileletStatus(builder);
        FileletStatus.addLocations(builder, locateOffset);
        FileletStatus.addInode(builder, inodeOff);
        builder.finish(FileletStatus.endFileletStatus(builder));
        return builder.dataBuffer();
    }

    /**
     * A null argument is ignored and any Exception from close is dropped, so on an error path the
     * exception already being thrown is the one the caller sees.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void closeQuietly(JindoHdfsStreamHook hook) {
        try {
            if (hook != null) {
                hook.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void closeQuietly(JbootBlockletReader blockletReader) {
        try {
            if (blockletReader != null) {
                blockletReader.close();
            }
        } catch (Exception ignore) {
        }
    }

    public static void closeQuietly(JbootBlockletWriter blockletWriter) {
        try {
            if (blockletWriter != null) {
                blockletWriter.close();
            }
        } catch (Exception ignore) {
        }
    }
}
