/*
 * Groups three kinds of stream-cache helpers that share no state. The first decides from
 * configuration whether a path under a nameservice is cached. The second encodes a Hadoop
 * FileStatus and eTag as a FileletStatus flat buffer holding a nested InodeStatus. The third
 * closes several resource types while ignoring failures.
 */
package shade.com.aliyun.emr.fs.proxy;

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
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jindo cache util.
 */
public final class JindoCacheUtils {
    public static final Logger LOG = LoggerFactory.getLogger(JindoCacheUtils.class);

    /**
     * The decision ignores the stream and the file size, but status is still read for the log
     * arguments, so it must not be null.
     */
    public static boolean needReadCache(Configuration conf, String nameservice, String path, FSInputStream in,
        FileStatus status) {
        boolean cached = needCache(conf, nameservice, path);
        LOG.debug("StreamCache is {} for input, nameservice:{}, path:{}, size:{} .",
            cached ? "enabled" : "skipped", nameservice, path, status.getLen());
        return cached;
    }

    /**
     * Returns true only when the nameservice falls under a configured entry and the path fully
     * matches the configured regex; no entries, or no matching entry, gives false.
     */
    protected static boolean needCache(Configuration conf, String nameservice, String path) {
        String[] cacheNameservices = conf.getStrings(
            JindoStreamCacheConfigKeys.Common.CACHE_NAMESERVICES_KEY);
        if (cacheNameservices != null && cacheNameservices.length > 0) {
            for (String ns : cacheNameservices) {
                if (!ns.endsWith("/")) {
                    ns = ns + "/";
                }
                if (nameservice.endsWith("/") ? nameservice.startsWith(ns) : (nameservice + "/").startsWith(ns)) {
                    // The first matching entry decides. Pattern.matches needs the whole path to
                    // match, and the default pattern accepts any path without whitespace.
                    String reg = conf.get(JindoStreamCacheConfigKeys.Common.CACHE_FILES_PATTERN_KEY,
                        JindoStreamCacheConfigKeys.Common.CACHE_FILES_PATTERN_DEFAULT);
                    return Pattern.matches(reg, path);
                }
            }
        }
        return false;
    }

    /**
     * Only the path, length, modification time and eTag come from the inputs; every other string
     * field is empty, and the file type and state bytes are fixed.
     */
    public static ByteBuffer toFsBuffer(FileStatus fileStatus, String eTag) {
        JbootFlatBufferBuilder builder = new JbootFlatBufferBuilder();

        int locateOffset = builder.createString("");

        FlatBufferBuilder inodeBuilder = new FlatBufferBuilder();
        // All strings are created before startInodeStatus because a FlatBuffers table cannot be
        // started while other objects are still being built.
        int attrOffset = inodeBuilder.createString("");
        int idOffset = inodeBuilder.createString("");
        int ownerOffset = inodeBuilder.createString("");
        int groupOffset = inodeBuilder.createString("");
        int fileNameOffset = inodeBuilder.createString(fileStatus.getPath().toString());
        int etagOffset;
        if (eTag != null) {
            // A null eTag is stored as an empty string.
            etagOffset = inodeBuilder.createString(eTag);
        } else {
            etagOffset = inodeBuilder.createString("");
        }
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

        // The finished inode is embedded in the outer buffer as a byte string, so readers must
        // decode it as a separate InodeStatus.
        int inodeOff = builder.createString(inodeBuilder.dataBuffer());

        FileletStatus.startFileletStatus(builder);
        FileletStatus.addLocations(builder, locateOffset);
        FileletStatus.addInode(builder, inodeOff);
        builder.finish(FileletStatus.endFileletStatus(builder));

        return builder.dataBuffer();
    }

    /**
     * Null-tolerant close that swallows any Exception. The overloads below cover types not handled
     * through Closeable here, such as JindoStreamHook, whose close is declared on its own
     * interface.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void closeQuietly(JindoStreamHook hook) {
        try {
            if (hook != null) {
                hook.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void closeQuietly(JbootBlockletReader blockletReader) {
        try {
            if (blockletReader != null) {
                blockletReader.close();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public static void closeQuietly(JbootBlockletWriter blockletWriter) {
        try {
            if (blockletWriter != null) {
                blockletWriter.close();
            }
        } catch (Exception e) {
            //ignore
        }
    }

}
