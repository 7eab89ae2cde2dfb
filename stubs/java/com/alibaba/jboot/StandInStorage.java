package com.alibaba.jboot;

import static com.alibaba.jboot.NativeStandIn.ACCESS_DENIED;
import static com.alibaba.jboot.NativeStandIn.EXISTS;
import static com.alibaba.jboot.NativeStandIn.FAILED;
import static com.alibaba.jboot.NativeStandIn.RENAME_REFUSED;

import valbenia.protocol.type.BlockInfo;
import valbenia.protocol.type.BlockInfoList;
import valbenia.protocol.type.CltStatusRequest;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletStatusList;
import valbenia.protocol.type.FileletSummary;
import valbenia.protocol.type.FileletSummaryList;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.FsState;
import valbenia.protocol.type.InodeStatus;
import valbenia.protocol.type.NamespaceInfo;
import valbenia.protocol.type.NssFileletCacheRequest;
import valbenia.protocol.type.NssFileletCreateRequest;
import valbenia.protocol.type.NssFileletFinalizeRequest;
import valbenia.protocol.type.NssFileletListRequest;
import valbenia.protocol.type.NssFileletRangeRequest;
import valbenia.protocol.type.NssFileletRenameRequest;
import valbenia.protocol.type.NssFileletSetAttrRequest;
import valbenia.protocol.type.NssFileletSummaryRequest;
import valbenia.protocol.type.RequestHeader;
import valbenia.protocol.type.StoragePolicy;
import valbenia.protocol.type.StringList;
import valbenia.protocol.type.Xattribute;
import valbenia.protocol.type.nssCheckPermissionRequest;

import com.alibaba.jboot.StandInStore.Loc;
import com.alibaba.jboot.StandInStore.Meta;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the namespace service behind JbootStorage: the natives of JbootStorage, done on
 * the local store of StandInStore with the semantics of a hierarchical file system. A stream-cache
 * entry jsc://namespace/key is a folder holding one file per blocklet, named by its index, with
 * the length/mtime/etag of the source file it copies kept in the entry's Meta.source.
 */
final class StandInStorage {
  /** Size of the blocks that located listings report. */
  static final long BLOCK_SIZE = 128L * 1024 * 1024;

  private StandInStorage() {
  }

  static ByteBuffer create(ByteBuffer request, JbootBlockletWriter writer) throws IOException {
    NssFileletCreateRequest create = NssFileletCreateRequest.getRootAsNssFileletCreateRequest(request);
    Loc loc = StandInStore.locate(create.path());
    InodeStatus inode = create.statusAsFileletStatus().inodeAsInodeStatus();
    Meta meta = StandInStore.newMeta(create.requestHeaderAsRequestHeader(), inode.permission());
    File file = loc.file();
    if (inode.fileType() == 0) {
      if (file.isFile()) {
        throw new NativeStandIn.NativeError(EXISTS, "File exists: " + loc.uri());
      }
      makeDirs(loc, meta);
    } else {
      if (file.isDirectory() || (file.exists() && create.overWrite() == 0)) {
        throw new NativeStandIn.NativeError(EXISTS, "Path exists: " + loc.uri());
      }
      makeDirs(loc.parent(), StandInStore.newMeta(create.requestHeaderAsRequestHeader(), (short) 0755));
      Files.write(file.toPath(), new byte[0]);
      meta.state = FsState.Creating;
      StandInStore.putMeta(loc, meta);
      if (writer != null) {
        StandInStreams.bind(writer, loc, file, null);
      }
    }
    return StandInStore.fileletStatusReply(loc);
  }

  /** Makes a directory and its missing parents, each with meta. */
  static void makeDirs(Loc loc, Meta meta) throws IOException {
    File file = loc.file();
    if (file.isDirectory()) {
      return;
    }
    if (file.exists()) {
      throw new NativeStandIn.NativeError(FAILED, "Parent is a file: " + loc.uri());
    }
    if (loc.key.isEmpty()) {
      file.mkdirs();
      return;
    }
    makeDirs(loc.parent(), meta);
    if (!file.mkdir() && !file.isDirectory()) {
      throw new IOException("Cannot make " + loc.uri());
    }
    StandInStore.putMeta(loc, meta);
  }

  static ByteBuffer open(ByteBuffer request, JbootBlockletReader reader) throws IOException {
    Loc loc = StandInStore.checkExists(StandInStore.locate(
        NssFileletRangeRequest.getRootAsNssFileletRangeRequest(request).path()));
    if (loc.file().isDirectory()) {
      throw new NativeStandIn.NativeError(FAILED, "Is a directory: " + loc.uri());
    }
    StandInStreams.bind(reader, loc, loc.file(), null);
    return StandInStore.fileletStatusReply(loc);
  }

  static ByteBuffer getFileStatus(ByteBuffer request) throws IOException {
    String path = CltStatusRequest.getRootAsCltStatusRequest(request).path();
    return StandInStore.fileletStatusReply(StandInStore.checkExists(StandInStore.locate(path)));
  }

  static ByteBuffer rename(ByteBuffer request) throws IOException {
    NssFileletRenameRequest rename = NssFileletRenameRequest.getRootAsNssFileletRenameRequest(request);
    move(StandInStore.locate(rename.srcPath()), StandInStore.locate(rename.dstPath()), rename.appendName());
    return null;
  }

  /**
   * Moves src to dst, or into dst when dst is a directory; appendName takes a free name with a
   * numbered suffix where the name is taken, instead of failing.
   */
  static void move(Loc src, Loc dst, boolean appendName) throws IOException {
    StandInStore.checkExists(src);
    if (src.key.isEmpty() || dst.isUnder(src)) {
      throw new NativeStandIn.NativeError(RENAME_REFUSED, "Cannot move " + src.uri() + " to " + dst.uri());
    }
    if (dst.file().isDirectory()) {
      dst = dst.child(src.name());
    }
    if (appendName) {
      Loc free = dst;
      for (int i = 1; free.file().exists(); i++) {
        free = new Loc(dst.base, dst.scheme, dst.space, dst.key + "_" + i);
      }
      dst = free;
    }
    if (dst.file().exists()) {
      throw new NativeStandIn.NativeError(EXISTS, "Path exists: " + dst.uri());
    }
    if (!dst.parent().file().isDirectory()) {
      throw new java.io.FileNotFoundException("No parent directory: " + dst.uri());
    }
    Files.move(src.file().toPath(), dst.file().toPath(), StandardCopyOption.ATOMIC_MOVE);
    StandInStore.moveMeta(src, dst);
  }

  static ByteBuffer delete(ByteBuffer request) throws IOException {
    NssFileletListRequest delete = NssFileletListRequest.getRootAsNssFileletListRequest(request);
    remove(StandInStore.locate(delete.path()), delete.recursive());
    return null;
  }

  /** Deletes a path; the root of a space is emptied but stays. */
  static void remove(Loc loc, boolean recursive) throws IOException {
    File file = StandInStore.checkExists(loc).file();
    String[] children = file.list();
    if (!recursive && children != null && children.length > 0) {
      throw new NativeStandIn.NativeError(FAILED, "Directory is not empty: " + loc.uri());
    }
    if (loc.key.isEmpty()) {
      FileUtils.cleanDirectory(file);
    } else {
      FileUtils.forceDelete(file);
    }
    StandInStore.moveMeta(loc, null);
  }

  static ByteBuffer list(ByteBuffer request) throws IOException {
    NssFileletListRequest list = NssFileletListRequest.getRootAsNssFileletListRequest(request);
    Loc loc = StandInStore.checkExists(StandInStore.locate(list.path()));
    List<Loc> entries = new ArrayList<>();
    if (loc.file().isDirectory()) {
      entries.addAll(StandInStore.children(loc, list.recursive()));
    } else {
      entries.add(loc);
    }
    FlatBufferBuilder builder = new FlatBufferBuilder();
    Map<String, Meta> all = StandInStore.loadMeta(loc);
    int[] files = new int[entries.size()];
    for (int i = 0; i < files.length; i++) {
      Loc entry = entries.get(i);
      ByteBuffer locations = list.located() && entry.file().isFile()
          ? blockInfoList(entry.file().length(), 0, entry.file().length(), BLOCK_SIZE) : null;
      files[i] = StandInStore.fileletStatus(builder, entry, locations, all);
    }
    int filesOffset = builder.createVectorOfTables(files);
    FileletStatusList.startFileletStatusList(builder);
    FileletStatusList.addFiles(builder, filesOffset);
    builder.finish(FileletStatusList.endFileletStatusList(builder));
    return StandInStore.reply(builder);
  }

  /**
   * The blocks of a file of size length that overlap [start, start + len), each held on this
   * host.
   */
  static ByteBuffer blockInfoList(long length, long start, long len, long blockSize) {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    List<Integer> blocks = new ArrayList<>();
    for (long block = start / blockSize * blockSize; block < length && block < start + Math.max(len, 1); block += blockSize) {
      FlatBufferBuilder hostsBuilder = new FlatBufferBuilder();
      int host = hostsBuilder.createString("localhost");
      int hosts = hostsBuilder.createVectorOfTables(new int[] {host});
      StringList.startStringList(hostsBuilder);
      StringList.addStrings(hostsBuilder, hosts);
      hostsBuilder.finish(StringList.endStringList(hostsBuilder));
      int locations = builder.createString(hostsBuilder.dataBuffer());
      BlockInfo.startBlockInfo(builder);
      BlockInfo.addStart(builder, block);
      BlockInfo.addLocations(builder, locations);
      blocks.add(BlockInfo.endBlockInfo(builder));
    }
    int blocksOffset = builder.createVectorOfTables(blocks.stream().mapToInt(Integer::intValue).toArray());
    BlockInfoList.startBlockInfoList(builder);
    BlockInfoList.addBlocks(builder, blocksOffset);
    builder.finish(BlockInfoList.endBlockInfoList(builder));
    return StandInStore.reply(builder);
  }

  static ByteBuffer getFileBlockLocations(ByteBuffer request) throws IOException {
    NssFileletRangeRequest range = NssFileletRangeRequest.getRootAsNssFileletRangeRequest(request);
    File file = StandInStore.checkExists(StandInStore.locate(range.path())).file();
    long blockSize = range.logicBlockSize() > 0 ? range.logicBlockSize() : BLOCK_SIZE;
    return blockInfoList(file.length(), range.offset(), range.length(), blockSize);
  }

  static ByteBuffer getXattr(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    Meta meta = StandInStore.meta(StandInStore.checkExists(StandInStore.locate(attr.path())));
    String value = meta.xattrs.get(attr.name());
    if (value == null) {
      throw new NativeStandIn.NativeError(FAILED, "No attribute " + attr.name() + " on " + attr.path());
    }
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int name = builder.createString(attr.name());
    builder.finish(Xattribute.createXattribute(builder, name, builder.createString(value)));
    return StandInStore.reply(builder);
  }

  static ByteBuffer setXattr(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    Loc loc = StandInStore.checkExists(StandInStore.locate(attr.path()));
    Meta meta = StandInStore.meta(loc);
    meta.xattrs.put(attr.name(), attr.value());
    StandInStore.putMeta(loc, meta);
    return null;
  }

  static ByteBuffer listXattrs(ByteBuffer request) throws IOException {
    String path = CltStatusRequest.getRootAsCltStatusRequest(request).path();
    Meta meta = StandInStore.meta(StandInStore.checkExists(StandInStore.locate(path)));
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int[] attrs = new int[meta.xattrs.size()];
    int i = 0;
    for (Map.Entry<String, String> attr : meta.xattrs.entrySet()) {
      int name = builder.createString(attr.getKey());
      attrs[i++] = Xattribute.createXattribute(builder, name, builder.createString(attr.getValue()));
    }
    int attrsOffset = builder.createVectorOfTables(attrs);
    FileletXattributeList.startFileletXattributeList(builder);
    FileletXattributeList.addXattributes(builder, attrsOffset);
    builder.finish(FileletXattributeList.endFileletXattributeList(builder));
    return StandInStore.reply(builder);
  }

  static ByteBuffer removeXattr(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    updateMeta(StandInStore.locate(attr.path()), attr.recursive(), meta -> meta.xattrs.remove(attr.name()));
    return null;
  }

  static ByteBuffer setPermission(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    int delta = attr.permissionDelta();
    // a delta names the bits to change; without one every bit is set
    updateMeta(StandInStore.locate(attr.path()), attr.recursive(), meta -> meta.permission =
        (short) (delta == 0 ? attr.permission() : (meta.permission & ~delta) | (attr.permission() & delta)));
    return null;
  }

  static ByteBuffer setOwner(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    updateMeta(StandInStore.locate(attr.path()), attr.recursive(), meta -> {
      meta.owner = attr.userName().isEmpty() ? meta.owner : attr.userName();
      meta.group = attr.groupName().isEmpty() ? meta.group : attr.groupName();
    });
    return null;
  }

  /**
   * Applies change to the metadata of an existing path, and of all below it when recursive, with
   * one read and one write of the metadata of its space.
   */
  static void updateMeta(Loc loc, boolean recursive, Consumer<Meta> change) throws IOException {
    List<Loc> locs = new ArrayList<>();
    locs.add(StandInStore.checkExists(loc));
    if (recursive) {
      locs.addAll(StandInStore.children(loc, true));
    }
    Map<String, Meta> all = StandInStore.loadMeta(loc);
    for (Loc entry : locs) {
      Meta meta = StandInStore.meta(entry, all);
      change.accept(meta);
      all.put(entry.key, meta);
    }
    StandInStore.saveMeta(loc, all);
  }

  static ByteBuffer checkPermission(ByteBuffer request) throws IOException {
    nssCheckPermissionRequest check = nssCheckPermissionRequest.getRootAsnssCheckPermissionRequest(request);
    RequestHeader caller = check.requestHeaderAsRequestHeader();
    Loc loc = StandInStore.checkExists(StandInStore.locate(check.path()));
    Meta meta = StandInStore.meta(loc);
    if ((check.doCheckOwner() && !meta.owner.equals(caller.userName()))
        || !StandInStore.permits(meta, caller, check.access())
        || (check.parentAccess() != 0 && !StandInStore.permits(StandInStore.meta(loc.parent()), caller, check.parentAccess()))) {
      throw new NativeStandIn.NativeError(ACCESS_DENIED, "Permission denied: user=" + caller.userName()
          + ", access=" + check.access() + ", path=" + loc.uri());
    }
    return null;
  }

  static ByteBuffer getContentSummary(ByteBuffer request) throws IOException {
    String path = NssFileletSummaryRequest.getRootAsNssFileletSummaryRequest(request).path();
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int summary = summary(builder, StandInStore.checkExists(StandInStore.locate(path)));
    int summarys = builder.createVectorOfTables(new int[] {summary});
    FileletSummaryList.startFileletSummaryList(builder);
    FileletSummaryList.addSummarys(builder, summarys);
    builder.finish(FileletSummaryList.endFileletSummaryList(builder));
    return StandInStore.reply(builder);
  }

  /** Adds the summary of a path to builder: bytes, files and directories, itself included. */
  static int summary(FlatBufferBuilder builder, Loc loc) {
    long length = 0;
    long files = 0;
    long dirs = 0;
    List<Loc> all = new ArrayList<>();
    all.add(loc);
    all.addAll(StandInStore.children(loc, true));
    for (Loc entry : all) {
      if (entry.file().isDirectory()) {
        dirs++;
      } else {
        files++;
        length += entry.file().length();
      }
    }
    FileletSummary.startFileletSummary(builder);
    FileletSummary.addFileLength(builder, length);
    FileletSummary.addFileCount(builder, files);
    FileletSummary.addDirectoryCount(builder, dirs);
    return FileletSummary.endFileletSummary(builder);
  }

  /** Cache, uncache, archive and unarchive move a path and all below it to another tier. */
  static ByteBuffer cache(ByteBuffer request) throws IOException {
    return changeTier(request, StandInStore.CACHED, -1);
  }

  static ByteBuffer uncache(ByteBuffer request) throws IOException {
    return changeTier(request, StandInStore.UNCACHED, -1);
  }

  static ByteBuffer archive(ByteBuffer request) throws IOException {
    return changeTier(request, StandInStore.ARCHIVED, StoragePolicy.AR);
  }

  static ByteBuffer unarchive(ByteBuffer request) throws IOException {
    return changeTier(request, StandInStore.STANDARD, StoragePolicy.WARM);
  }

  /**
   * Sets the state of a path and all below it; a request's policy, or else defaultPolicy unless
   * it is -1, becomes their storage policy.
   */
  private static ByteBuffer changeTier(ByteBuffer request, byte state, int defaultPolicy) throws IOException {
    NssFileletCacheRequest tier = NssFileletCacheRequest.getRootAsNssFileletCacheRequest(request);
    setTier(StandInStore.locate(tier.path()), state, tier.policy() >= 0 ? tier.policy() : defaultPolicy);
    return null;
  }

  /** Sets the state of a path and all below it, and their storage policy unless it is -1. */
  static void setTier(Loc loc, byte state, int policy) throws IOException {
    updateMeta(loc, true, meta -> {
      meta.state = state;
      meta.policy = policy >= 0 ? (byte) policy : meta.policy;
    });
  }

  /** The status of a path, whose inode state shows where a tier change has got to. */
  static ByteBuffer checkProgress(ByteBuffer request) throws IOException {
    String path = NssFileletListRequest.getRootAsNssFileletListRequest(request).path();
    return StandInStore.fileletStatusReply(StandInStore.checkExists(StandInStore.locate(path)));
  }

  static ByteBuffer finalizeFile(ByteBuffer request) throws IOException {
    Loc loc = StandInStore.checkExists(StandInStore.locate(
        NssFileletFinalizeRequest.getRootAsNssFileletFinalizeRequest(request).path()));
    Meta meta = StandInStore.meta(loc);
    meta.state = StandInStore.FINALIZED;
    StandInStore.putMeta(loc, meta);
    return null;
  }

  static ByteBuffer getAuditLogBucket(ByteBuffer request) {
    return StandInStore.emptyReply();
  }

  /**
   * Binds reader to a stream-cache entry for the source file whose FileletStatus the request
   * carries. Blocklets kept for another version of the source (length, mtime or etag differ) are
   * dropped first. The reply is that status, its inode state CACHED when every blocklet of the
   * source is held and 0 otherwise, which the caller takes as "read the source and fill".
   */
  static ByteBuffer createStreamCacheReader(ByteBuffer request, JbootBlockletReader reader) throws IOException {
    NssFileletCreateRequest create = NssFileletCreateRequest.getRootAsNssFileletCreateRequest(request);
    Loc loc = streamCacheEntry(create.path());
    InodeStatus source = create.statusAsFileletStatus().inodeAsInodeStatus();
    String version = source.fileSize() + "/" + source.mtime() + "/" + source.etag();
    Meta meta = StandInStore.meta(loc);
    if (!version.equals(meta.source)) {
      FileUtils.cleanDirectory(loc.file());
      meta.source = version;
      StandInStore.putMeta(loc, meta);
    }
    StandInStreams.bind(reader, loc, loc.file(), null);
    boolean cached = true;
    for (long i = 0; i * StandInStreams.BLOCKLET_SIZE < source.fileSize(); i++) {
      cached &= new File(loc.file(), String.valueOf(i)).isFile();
    }
    FlatBufferBuilder inodeBuilder = new FlatBufferBuilder();
    int fileName = inodeBuilder.createString(loc.uri());
    int etag = inodeBuilder.createString(source.etag() == null ? "" : source.etag());
    InodeStatus.startInodeStatus(inodeBuilder);
    InodeStatus.addFileName(inodeBuilder, fileName);
    InodeStatus.addFileSize(inodeBuilder, source.fileSize());
    InodeStatus.addMtime(inodeBuilder, source.mtime());
    InodeStatus.addEtag(inodeBuilder, etag);
    InodeStatus.addState(inodeBuilder, cached ? StandInStore.CACHED : 0);
    inodeBuilder.finish(InodeStatus.endInodeStatus(inodeBuilder));
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int inode = builder.createString(inodeBuilder.dataBuffer());
    FileletStatus.startFileletStatus(builder);
    FileletStatus.addInode(builder, inode);
    builder.finish(FileletStatus.endFileletStatus(builder));
    return StandInStore.reply(builder);
  }

  /** Binds writer to a stream-cache entry, whose blocklets it then fills with writeDirect. */
  static ByteBuffer createStreamCacheWriter(ByteBuffer request, JbootBlockletWriter writer) throws IOException {
    Loc loc = streamCacheEntry(NssFileletCreateRequest.getRootAsNssFileletCreateRequest(request).path());
    StandInStreams.bind(writer, loc, loc.file(), null);
    return null;
  }

  /** The folder of a stream-cache entry "jsc://namespace/key", made if missing. */
  private static Loc streamCacheEntry(String uri) throws IOException {
    Loc loc = StandInStore.locate(uri);
    Integer mode = StandInStore.namespaceMode(loc.space);
    if (mode == null || mode != 3 || loc.key.isEmpty()) {
      throw new NativeStandIn.NativeError(FAILED, "Not a stream-cache entry: " + uri);
    }
    Files.createDirectories(loc.file().toPath());
    return loc;
  }

  /**
   * Answers a configured namespace with its mode; any other name gets an invalid info with the
   * reason.
   */
  static ByteBuffer getNamespaceInfo(ByteBuffer request) {
    String name = CltStatusRequest.getRootAsCltStatusRequest(request).path();
    Integer mode = StandInStore.namespaceMode(name);
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int nameOffset = builder.createString(name);
    int uri = builder.createString("jfs://" + name + "/");
    int error = mode == null ? builder.createString("Namespace " + name + " is not configured") : 0;
    NamespaceInfo.startNamespaceInfo(builder);
    NamespaceInfo.addName(builder, nameOffset);
    NamespaceInfo.addUri(builder, uri);
    NamespaceInfo.addMode(builder, (byte) (mode == null ? 0 : mode));
    NamespaceInfo.addValid(builder, mode != null);
    NamespaceInfo.addErrorText(builder, error);
    builder.finish(NamespaceInfo.endNamespaceInfo(builder));
    return StandInStore.reply(builder);
  }
}
