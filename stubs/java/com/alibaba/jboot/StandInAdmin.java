package com.alibaba.jboot;

import valbenia.protocol.type.CltStatusRequest;
import valbenia.protocol.type.NssFileletGetStoragePolicyReply;
import valbenia.protocol.type.NssFileletListRequest;
import valbenia.protocol.type.NssFileletSetAttrRequest;
import valbenia.protocol.type.StoragePolicy;

import com.alibaba.jboot.StandInStore.Loc;
import com.alibaba.jboot.StandInStore.Meta;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the admin service behind JbootAdmin. Calls on paths act on the local store of
 * StandInStore, so a missing path fails as it would; calls that steer a cluster (leadership,
 * decommission, blocklet checks, meta status) have no cluster here and get a plain, empty answer.
 */
final class StandInAdmin {
  private StandInAdmin() {
  }

  private static Loc existing(String path) throws IOException {
    return StandInStore.checkExists(StandInStore.locate(path));
  }

  static ByteBuffer archive(ByteBuffer request) throws IOException {
    StandInStorage.setTier(StandInStore.locate(CltStatusRequest.getRootAsCltStatusRequest(request).path()),
        StandInStore.ARCHIVED, StoragePolicy.AR);
    return null;
  }

  /** The local store is its own backend, so a path never differs from it. */
  static ByteBuffer diff(ByteBuffer request) throws IOException {
    existing(NssFileletListRequest.getRootAsNssFileletListRequest(request).path());
    return StandInStore.emptyReply();
  }

  static ByteBuffer sync(ByteBuffer request) throws IOException {
    existing(NssFileletListRequest.getRootAsNssFileletListRequest(request).path());
    return null;
  }

  static ByteBuffer setStoragePolicy(ByteBuffer request) throws IOException {
    NssFileletSetAttrRequest attr = NssFileletSetAttrRequest.getRootAsNssFileletSetAttrRequest(request);
    StandInStorage.updateMeta(StandInStore.locate(attr.path()), attr.recursive(), meta -> meta.policy = attr.storagePolicy());
    return null;
  }

  static ByteBuffer getStoragePolicy(ByteBuffer request) throws IOException {
    Meta meta = StandInStore.meta(existing(CltStatusRequest.getRootAsCltStatusRequest(request).path()));
    FlatBufferBuilder builder = new FlatBufferBuilder();
    NssFileletGetStoragePolicyReply.startNssFileletGetStoragePolicyReply(builder);
    NssFileletGetStoragePolicyReply.addStoragePolicy(builder, meta.policy);
    builder.finish(NssFileletGetStoragePolicyReply.endNssFileletGetStoragePolicyReply(builder));
    return StandInStore.reply(builder);
  }

  static ByteBuffer fsckFilelet(ByteBuffer request) throws IOException {
    existing(CltStatusRequest.getRootAsCltStatusRequest(request).path());
    return StandInStore.emptyReply();
  }

  static ByteBuffer fsckBlocklet(ByteBuffer request) {
    return StandInStore.emptyReply();
  }

  static ByteBuffer queryMetaStatus(ByteBuffer request) {
    return StandInStore.emptyReply();
  }

  static ByteBuffer transitionLeadership(ByteBuffer request) {
    return null;
  }

  static ByteBuffer decommission(ByteBuffer request) {
    return StandInStore.emptyReply();
  }
}
