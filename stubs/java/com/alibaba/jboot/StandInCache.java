package com.alibaba.jboot;

import static com.alibaba.jboot.NativeStandIn.EXISTS;

import valbenia.protocol.type.CltInitUploadReply;
import valbenia.protocol.type.CltListMultiUploadReply;
import valbenia.protocol.type.CltStatusRequest;
import valbenia.protocol.type.CltUploadRequest;
import valbenia.protocol.type.NssFileletCreateRequest;
import valbenia.protocol.type.NssFileletListRequest;
import valbenia.protocol.type.NssFileletRangeRequest;
import valbenia.protocol.type.NssFileletRenameRequest;
import valbenia.protocol.type.NssFileletSummaryRequest;
import valbenia.protocol.type.PartInfo;
import valbenia.protocol.type.PartList;
import valbenia.protocol.type.UploadInfo;
import valbenia.protocol.type.UploadInfoList;

import com.alibaba.jboot.StandInStore.Loc;
import com.alibaba.jboot.StandInStore.Meta;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the object store behind JbootCache: the natives of JbootCache, done on the local
 * store of StandInStore; the natives not written here (open, list, checkPermission, ...) are
 * those of StandInStorage, which NativeStandIn falls back to. A directory is a key prefix, made on
 * demand; objects appear whole, when their writer finalizes or their multipart upload completes.
 * Multipart uploads wait in root/.uploads/uploadId: the full path they are for, in the file
 * "target", the storage option of a writer's upload in "option", and their parts.
 */
final class StandInCache {
  private StandInCache() {
  }

  static ByteBuffer mkdir(ByteBuffer request) throws IOException {
    CltStatusRequest mkdir = CltStatusRequest.getRootAsCltStatusRequest(request);
    Loc loc = StandInStore.locate(mkdir.path());
    if (loc.file().isFile()) {
      throw new NativeStandIn.NativeError(EXISTS, "Object exists: " + loc.uri());
    }
    StandInStorage.makeDirs(loc, StandInStore.newMeta(mkdir.requestHeaderAsRequestHeader(), (short) 0755));
    return null;
  }

  static ByteBuffer rename(ByteBuffer request) throws IOException {
    NssFileletRenameRequest rename = NssFileletRenameRequest.getRootAsNssFileletRenameRequest(request);
    Loc dst = StandInStore.locate(rename.dstPath());
    if (!dst.file().exists()) {
      dst.parent().file().mkdirs();
    }
    StandInStorage.move(StandInStore.locate(rename.srcPath()), dst, rename.appendName());
    return null;
  }

  static ByteBuffer delete(ByteBuffer request) throws IOException {
    NssFileletListRequest delete = NssFileletListRequest.getRootAsNssFileletListRequest(request);
    StandInStorage.remove(StandInStore.locate(delete.path()), delete.recursive());
    return null;
  }

  /** Binds writer to a staging file that becomes the object when the writer finalizes. */
  static ByteBuffer create(ByteBuffer request, JbootBlockletWriter writer) throws IOException {
    NssFileletCreateRequest create = NssFileletCreateRequest.getRootAsNssFileletCreateRequest(request);
    Loc loc = StandInStore.locate(create.path());
    if (loc.file().isDirectory()) {
      throw new NativeStandIn.NativeError(EXISTS, "Is a directory: " + loc.uri());
    }
    StandInStreams.bind(writer, loc, StandInStreams.stagingFile(), create.storageOption());
    return StandInStore.emptyReply();
  }

  static ByteBuffer getStatus(ByteBuffer request) throws IOException {
    return StandInStorage.getFileStatus(request);
  }

  static ByteBuffer getContentSummary(ByteBuffer request) throws IOException {
    String path = NssFileletSummaryRequest.getRootAsNssFileletSummaryRequest(request).path();
    FlatBufferBuilder builder = new FlatBufferBuilder();
    builder.finish(StandInStorage.summary(builder, StandInStore.checkExists(StandInStore.locate(path))));
    return StandInStore.reply(builder);
  }

  /** The statuses of a path and all below it, as a listing. */
  static ByteBuffer checkProgress(ByteBuffer request) throws IOException {
    return StandInStorage.list(request);
  }

  /** Stores the bytes of buffer between position and limit as the whole object. */
  static ByteBuffer putObject(ByteBuffer request, ByteBuffer buffer) throws IOException {
    CltStatusRequest put = CltStatusRequest.getRootAsCltStatusRequest(request);
    Loc loc = StandInStore.locate(put.path());
    File staging = StandInStreams.stagingFile();
    try (FileChannel channel = FileChannel.open(staging.toPath(), StandardOpenOption.WRITE)) {
      channel.write(buffer.duplicate());
    }
    publish(staging, loc, StandInStore.newMeta(put.requestHeaderAsRequestHeader(), (short) 0644));
    return null;
  }

  /** Makes a finished file the object at loc, with its parents as directories. */
  static void publish(File data, Loc loc, Meta meta) throws IOException {
    if (loc.file().isDirectory()) {
      throw new NativeStandIn.NativeError(EXISTS, "Is a directory: " + loc.uri());
    }
    loc.parent().file().mkdirs();
    Files.move(data.toPath(), loc.file().toPath(), StandardCopyOption.REPLACE_EXISTING);
    StandInStore.putMeta(loc, meta);
  }

  /** Puts length bytes of the object from offset on into buffer at its position. */
  static ByteBuffer readObject(ByteBuffer request, ByteBuffer buffer) throws IOException {
    NssFileletRangeRequest range = NssFileletRangeRequest.getRootAsNssFileletRangeRequest(request);
    File file = StandInStore.checkExists(StandInStore.locate(range.path())).file();
    byte[] data = new byte[(int) Math.max(0, Math.min(range.length(), file.length() - range.offset()))];
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      in.seek(range.offset());
      in.readFully(data);
    }
    buffer.put(data);
    return null;
  }

  private static File uploads() {
    return new File(StandInStore.root(), ".uploads");
  }

  static File upload(String uploadId) throws FileNotFoundException {
    File upload = new File(uploads(), uploadId);
    if (uploadId.isEmpty() || !upload.isDirectory()) {
      throw new FileNotFoundException("No upload " + uploadId);
    }
    return upload;
  }

  /** Starts a multipart upload for path and answers its id. */
  static String startUpload(String path) throws IOException {
    String uploadId = UUID.randomUUID().toString();
    File upload = new File(uploads(), uploadId);
    upload.mkdirs();
    Files.write(new File(upload, "target").toPath(), path.getBytes(StandardCharsets.UTF_8));
    return uploadId;
  }

  static File part(File upload, int partNum) {
    return new File(upload, "part-" + partNum);
  }

  static ByteBuffer initUploadObject(ByteBuffer request) throws IOException {
    String uploadId = startUpload(CltStatusRequest.getRootAsCltStatusRequest(request).path());
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int id = builder.createString(uploadId);
    CltInitUploadReply.startCltInitUploadReply(builder);
    CltInitUploadReply.addUploadId(builder, id);
    builder.finish(CltInitUploadReply.endCltInitUploadReply(builder));
    return StandInStore.reply(builder);
  }

  static ByteBuffer uploadPart(ByteBuffer request, ByteBuffer buffer) throws IOException {
    CltUploadRequest part = CltUploadRequest.getRootAsCltUploadRequest(request);
    try (FileChannel channel = FileChannel.open(part(upload(part.uploadId()), part.partNum()).toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
      channel.write(buffer.duplicate());
    }
    return StandInStore.emptyReply();
  }

  /** Copies length bytes of the object src_path from offset on as one part. */
  static ByteBuffer copyPart(ByteBuffer request) throws IOException {
    CltUploadRequest part = CltUploadRequest.getRootAsCltUploadRequest(request);
    File upload = upload(part.uploadId());
    File src = StandInStore.checkExists(StandInStore.locate(part.srcPath())).file();
    try (FileChannel in = FileChannel.open(src.toPath(), StandardOpenOption.READ);
         FileChannel out = FileChannel.open(part(upload, part.partNum()).toPath(),
             StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
      long copied = 0;
      while (copied < part.length() && part.offset() + copied < in.size()) {
        copied += in.transferTo(part.offset() + copied, part.length() - copied, out);
      }
    }
    return StandInStore.emptyReply();
  }

  /** Joins the parts that part_list names, in its order, into the object. */
  static ByteBuffer completeUploadObject(ByteBuffer request) throws IOException {
    CltUploadRequest complete = CltUploadRequest.getRootAsCltUploadRequest(request);
    File upload = upload(complete.uploadId());
    Loc loc = StandInStore.locate(new String(Files.readAllBytes(new File(upload, "target").toPath()), StandardCharsets.UTF_8));
    PartList parts = complete.partListAsPartList();
    File joined = StandInStreams.stagingFile();
    try (OutputStream out = Files.newOutputStream(joined.toPath())) {
      for (int i = 0; parts != null && i < parts.partsLength(); i++) {
        File part = part(upload, parts.parts(i).partNum());
        if (!part.isFile()) {
          throw new NativeStandIn.NativeError(NativeStandIn.FAILED, "No part " + parts.parts(i).partNum() + " in upload " + complete.uploadId());
        }
        Files.copy(part.toPath(), out);
      }
    }
    Meta meta = StandInStore.newMeta(complete.requestHeaderAsRequestHeader(), (short) 0644);
    File option = new File(upload, "option");
    meta.storageOption = option.isFile() ? new String(Files.readAllBytes(option.toPath()), StandardCharsets.UTF_8) : null;
    publish(joined, loc, meta);
    org.apache.commons.io.FileUtils.deleteDirectory(upload);
    return null;
  }

  static ByteBuffer abortUploadObject(ByteBuffer request) throws IOException {
    org.apache.commons.io.FileUtils.deleteDirectory(upload(CltUploadRequest.getRootAsCltUploadRequest(request).uploadId()));
    return null;
  }

  /** Lists the open uploads for objects at or below a path. */
  static ByteBuffer listMultipartUpload(ByteBuffer request) throws IOException {
    Loc under = StandInStore.locate(CltStatusRequest.getRootAsCltStatusRequest(request).path());
    FlatBufferBuilder listBuilder = new FlatBufferBuilder();
    List<Integer> uploads = new ArrayList<>();
    File[] all = uploads().listFiles();
    for (File upload : all == null ? new File[0] : all) {
      String target = new String(Files.readAllBytes(new File(upload, "target").toPath()), StandardCharsets.UTF_8);
      if (StandInStore.locate(target).isUnder(under)) {
        int key = listBuilder.createString(target);
        int id = listBuilder.createString(upload.getName());
        UploadInfo.startUploadInfo(listBuilder);
        UploadInfo.addKey(listBuilder, key);
        UploadInfo.addUploadId(listBuilder, id);
        uploads.add(UploadInfo.endUploadInfo(listBuilder));
      }
    }
    int uploadsOffset = listBuilder.createVectorOfTables(uploads.stream().mapToInt(Integer::intValue).toArray());
    UploadInfoList.startUploadInfoList(listBuilder);
    UploadInfoList.addUploads(listBuilder, uploadsOffset);
    listBuilder.finish(UploadInfoList.endUploadInfoList(listBuilder));
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int list = builder.createString(listBuilder.dataBuffer());
    CltListMultiUploadReply.startCltListMultiUploadReply(builder);
    CltListMultiUploadReply.addUploadList(builder, list);
    builder.finish(CltListMultiUploadReply.endCltListMultiUploadReply(builder));
    return StandInStore.reply(builder);
  }

  /** A PartList of one part: the data of a writer turned into an upload. */
  static ByteBuffer partList(int partNum, File part) {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int etag = builder.createString(StandInStore.etag(part));
    int info = PartInfo.createPartInfo(builder, partNum, part.length(), etag);
    int parts = builder.createVectorOfTables(new int[] {info});
    PartList.startPartList(builder);
    PartList.addParts(builder, parts);
    builder.finish(PartList.endPartList(builder));
    return builder.dataBuffer();
  }
}
