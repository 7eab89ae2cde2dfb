package com.alibaba.jboot;

import valbenia.protocol.type.CltFlushMultipartUploadReply;
import valbenia.protocol.type.CltWriterCacheRequest;
import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.StandInStore.Loc;
import com.alibaba.jboot.StandInStore.Meta;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the native writers and readers: the natives of JbootBlockletWriter and
 * JbootBlockletReader. A peer is bound to a path by the create or open call it is handed to and
 * works on that binding until destroy; peers bound to a stream-cache entry write and read its
 * blocklets.
 */
final class StandInStreams {
  /** Size of the blocklets of a stream-cache entry; only the last one of a file is shorter. */
  static final long BLOCKLET_SIZE = 8L * 1024 * 1024;

  /** What a writer or reader is bound to. */
  static final class Binding {
    final Loc loc;
    /** The file data goes to or comes from: the path's own file, or a staging file. */
    final File data;
    /** For a staged object, its storage option; null when data is the path's own file. */
    final String storageOption;

    Binding(Loc loc, File data, String storageOption) {
      this.loc = loc;
      this.data = data;
      this.storageOption = storageOption;
    }

    boolean staged() {
      return !data.equals(loc.file());
    }
  }

  private static final Map<Object, Binding> BINDINGS = new IdentityHashMap<>();

  private StandInStreams() {
  }

  static void bind(Object peer, Loc loc, File data, String storageOption) {
    BINDINGS.put(peer, new Binding(loc, data, storageOption));
  }

  static Binding binding(Object peer) {
    Binding binding = BINDINGS.get(peer);
    if (binding == null) {
      throw new NativeStandIn.NativeError(NativeStandIn.FAILED, "The stream is not open");
    }
    return binding;
  }

  /** A staging file for an object written through a writer; it becomes the object on finalize. */
  static File stagingFile() throws IOException {
    File dir = new File(StandInStore.root(), ".staging");
    dir.mkdirs();
    return File.createTempFile("object", ".data", dir);
  }

  static ByteBuffer writeInternal(JbootBlockletWriter self, ByteBuffer request, ByteBuffer buffer) throws IOException {
    try (FileChannel channel = FileChannel.open(binding(self).data.toPath(), StandardOpenOption.APPEND)) {
      channel.write(buffer.duplicate());
    }
    return null;
  }

  /** Keeps buffer as the blocklet block_idx of the stream-cache entry the writer is bound to. */
  static ByteBuffer writeDirect(JbootBlockletWriter self, ByteBuffer request, ByteBuffer buffer) throws IOException {
    long index = CltWriterCacheRequest.getRootAsCltWriterCacheRequest(request).blockIdx();
    File dir = binding(self).data;
    File part = File.createTempFile("blocklet", ".part", dir);
    try (FileChannel channel = FileChannel.open(part.toPath(), StandardOpenOption.WRITE)) {
      channel.write(buffer.duplicate());
    }
    Files.move(part.toPath(), new File(dir, String.valueOf(index)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    return null;
  }

  /** Publishes what the writer wrote: a staged object takes its place at the path. */
  static ByteBuffer finalizeInternal(JbootBlockletWriter self, ByteBuffer request) throws IOException {
    Binding binding = binding(self);
    Meta meta = StandInStore.meta(binding.loc);
    meta.state = StandInStore.FINALIZED;
    if (binding.staged()) {
      meta.storageOption = binding.storageOption;
      StandInCache.publish(binding.data, binding.loc, meta);
      BINDINGS.remove(self);
    } else {
      StandInStore.putMeta(binding.loc, meta);
    }
    return null;
  }

  /**
   * Turns what the writer wrote into a multipart upload of one part, left open until it is
   * completed or aborted.
   */
  static ByteBuffer flushMultipartUploadInternal(JbootBlockletWriter self, ByteBuffer request) throws IOException {
    Binding binding = binding(self);
    String uploadId = StandInCache.startUpload(binding.loc.uri());
    File upload = StandInCache.upload(uploadId);
    File part = StandInCache.part(upload, 1);
    Files.move(binding.data.toPath(), part.toPath());
    if (binding.storageOption != null) {
      Files.write(new File(upload, "option").toPath(), binding.storageOption.getBytes(StandardCharsets.UTF_8));
    }
    BINDINGS.remove(self);
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int id = builder.createString(uploadId);
    int parts = builder.createString(StandInCache.partList(1, part));
    CltFlushMultipartUploadReply.startCltFlushMultipartUploadReply(builder);
    CltFlushMultipartUploadReply.addUploadId(builder, id);
    CltFlushMultipartUploadReply.addPartList(builder, parts);
    builder.finish(CltFlushMultipartUploadReply.endCltFlushMultipartUploadReply(builder));
    return StandInStore.reply(builder);
  }

  /** Reads into buffer from index 0 and answers the number of bytes delivered. */
  static Integer readInternal(JbootBlockletReader self, ByteBuffer request, ByteBuffer buffer,
      Boolean readOssOnly, Boolean randomRead) throws IOException {
    NssFileletRangeRequest range = NssFileletRangeRequest.getRootAsNssFileletRangeRequest(request);
    if (binding(self).loc.scheme.equals("jsc")) {
      return readBlocklets(binding(self).loc, range, buffer);
    }
    File data = binding(self).data;
    if (!data.exists()) {
      throw new FileNotFoundException(binding(self).loc.uri());
    }
    ByteBuffer target = buffer.duplicate();
    target.clear();
    target.limit((int) Math.max(0, Math.min(Math.min(range.length(), target.capacity()), data.length() - range.offset())));
    int delivered = 0;
    try (FileChannel channel = FileChannel.open(data.toPath(), StandardOpenOption.READ)) {
      while (target.hasRemaining()) {
        int n = channel.read(target, range.offset() + delivered);
        if (n < 0) {
          break;
        }
        delivered += n;
      }
    }
    return delivered;
  }

  /**
   * Reads a range of the source file from the blocklets of a stream-cache entry, up to the end of
   * the source; a blocklet it needs that is not held fails the read, so the caller goes to the
   * source.
   */
  private static Integer readBlocklets(Loc loc, NssFileletRangeRequest range, ByteBuffer buffer) throws IOException {
    long sourceLength = Long.parseLong(StandInStore.meta(loc).source.split("/")[0]);
    ByteBuffer target = buffer.duplicate();
    target.clear();
    target.limit((int) Math.max(0, Math.min(Math.min(range.length(), target.capacity()), sourceLength - range.offset())));
    int delivered = 0;
    while (target.hasRemaining()) {
      long position = range.offset() + delivered;
      File blocklet = new File(loc.file(), String.valueOf(position / BLOCKLET_SIZE));
      if (!blocklet.isFile()) {
        throw new FileNotFoundException("Blocklet " + blocklet.getName() + " of " + loc.uri() + " is not cached");
      }
      try (FileChannel channel = FileChannel.open(blocklet.toPath(), StandardOpenOption.READ)) {
        ByteBuffer slice = target.duplicate();
        slice.limit((int) Math.min(target.limit(), target.position() + BLOCKLET_SIZE - position % BLOCKLET_SIZE));
        int n = channel.read(slice, position % BLOCKLET_SIZE);
        if (n <= 0) {
          throw new FileNotFoundException("Blocklet " + blocklet.getName() + " of " + loc.uri() + " is short");
        }
        target.position(target.position() + n);
        delivered += n;
      }
    }
    return delivered;
  }

  static void destroy(Object self) {
    Binding binding = BINDINGS.remove(self);
    if (binding != null && binding.staged() && self instanceof JbootBlockletWriter) {
      binding.data.delete();
    }
  }
}
