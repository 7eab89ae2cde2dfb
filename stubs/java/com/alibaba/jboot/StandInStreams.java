package com.alibaba.jboot;

import valbenia.protocol.type.CltFlushMultipartUploadReply;
import valbenia.protocol.type.NssFileletRangeRequest;

import com.alibaba.jboot.StandInStore.Loc;
import com.alibaba.jboot.StandInStore.Meta;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the native writers and readers: the natives of JbootBlockletWriter and
 * JbootBlockletReader. A peer is bound to a path by the create or open call it is handed to and
 * works on that binding until destroy.
 */
final class StandInStreams {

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
    File part = StandInCache.part(StandInCache.upload(uploadId), 1);
    Files.move(binding.data.toPath(), part.toPath());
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

  static void destroy(Object self) {
    Binding binding = BINDINGS.remove(self);
    if (binding != null && binding.staged() && self instanceof JbootBlockletWriter) {
      binding.data.delete();
    }
  }
}
