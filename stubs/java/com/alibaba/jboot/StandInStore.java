package com.alibaba.jboot;

import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.InodeStatus;
import valbenia.protocol.type.RequestHeader;
import valbenia.protocol.type.StoragePolicy;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the services behind the native client library: the local store that the native
 * stand-in works on. A path "scheme://authority/key" lives at root/scheme/space/key, where space
 * is the namespace or bucket named by the authority (credentials and endpoint left out), and root
 * is the folder named by the system property jboot.standin.root (default: jboot-standin below
 * java.io.tmpdir). What a local file cannot hold, owner, group, permission, xattrs, storage
 * policy, state and storage option, is kept per space in root/scheme/.space.meta as JSON. The
 * namespaces and their modes come from the settings file jboot-standin.ini on the classpath.
 */
final class StandInStore {
  static final byte FINALIZED = 1;
  static final byte STANDARD = 2;
  static final byte ARCHIVED = 5;
  static final byte UNCACHED = 6;
  static final byte CACHED = 7;

  private static final Gson GSON = new Gson();
  private static Map<String, Map<String, String>> settings;

  /** What the store keeps of one path beside its local file. */
  static final class Meta {
    String owner;
    String group;
    short permission;
    Map<String, String> xattrs = new TreeMap<>();
    byte policy = StoragePolicy.WARM;
    byte state = FINALIZED;
    String storageOption;
    String source;
  }

  /** A path of the store: its space, its key in it and the "scheme://authority" it was named by. */
  static final class Loc {
    final String base;
    final String scheme;
    final String space;
    final String key;

    Loc(String base, String scheme, String space, String key) {
      this.base = base;
      this.scheme = scheme;
      this.space = space;
      this.key = key;
    }

    File file() {
      File spaceDir = new File(new File(root(), scheme), space);
      return key.isEmpty() ? spaceDir : new File(spaceDir, key);
    }

    String uri() {
      return base + "/" + key;
    }

    Loc child(String name) {
      return new Loc(base, scheme, space, key.isEmpty() ? name : key + "/" + name);
    }

    Loc parent() {
      int slash = key.lastIndexOf('/');
      return new Loc(base, scheme, space, slash < 0 ? "" : key.substring(0, slash));
    }

    String name() {
      return key.substring(key.lastIndexOf('/') + 1);
    }

    boolean isUnder(Loc other) {
      return space.equals(other.space) && scheme.equals(other.scheme)
          && (other.key.isEmpty() || key.equals(other.key) || key.startsWith(other.key + "/"));
    }
  }

  private StandInStore() {
  }

  static File root() {
    return new File(System.getProperty("jboot.standin.root",
        new File(System.getProperty("java.io.tmpdir"), "jboot-standin").getPath()));
  }

  /**
   * Reads "scheme://[user@]space[.endpoint][/key]".
   */
  static Loc locate(String uri) {
    int start = uri.indexOf("://");
    if (start < 0) {
      throw new NativeStandIn.NativeError(NativeStandIn.FAILED, "Not a full path: " + uri);
    }
    int end = uri.indexOf('/', start + 3);
    String authority = end < 0 ? uri.substring(start + 3) : uri.substring(start + 3, end);
    String space = authority.substring(authority.lastIndexOf('@') + 1);
    if (space.indexOf('.') > 0) {
      space = space.substring(0, space.indexOf('.'));
    }
    String key = end < 0 ? "" : uri.substring(end + 1);
    while (key.endsWith("/")) {
      key = key.substring(0, key.length() - 1);
    }
    return new Loc(uri.substring(0, start + 3) + authority, uri.substring(0, start), space, key);
  }

  static synchronized Map<String, Map<String, String>> settings() {
    if (settings == null) {
      settings = new LinkedHashMap<>();
      try (InputStream in = StandInStore.class.getResourceAsStream("/jboot-standin.ini");
           BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        Map<String, String> section = null;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          line = line.trim();
          if (line.startsWith("[")) {
            section = new LinkedHashMap<>();
            settings.put(line.substring(1, line.indexOf(']')), section);
          } else if (section != null && line.contains("=") && !line.startsWith(";")) {
            section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return settings;
  }

  static String settingsAsJson() {
    return GSON.toJson(settings());
  }

  /** The mode of a configured namespace, or null. */
  static Integer namespaceMode(String name) {
    String mode = settings().getOrDefault("namespaces", new LinkedHashMap<>()).get(name);
    return mode == null ? null : Integer.valueOf(mode);
  }

  private static File metaFile(Loc loc) {
    return new File(new File(root(), loc.scheme), "." + loc.space + ".meta");
  }

  static Map<String, Meta> loadMeta(Loc loc) {
    File file = metaFile(loc);
    if (!file.exists()) {
      return new TreeMap<>();
    }
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      Map<String, Meta> all = GSON.fromJson(reader, new TypeToken<TreeMap<String, Meta>>() {}.getType());
      return all == null ? new TreeMap<>() : all;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static void saveMeta(Loc loc, Map<String, Meta> all) {
    File file = metaFile(loc);
    file.getParentFile().mkdirs();
    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      GSON.toJson(all, writer);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The metadata of a path; a path that has none, such as the root of a space, belongs to the
   * user running the store.
   */
  static Meta meta(Loc loc) {
    return meta(loc, loadMeta(loc));
  }

  /** The metadata of a path, taken from all, the metadata of its space. */
  static Meta meta(Loc loc, Map<String, Meta> all) {
    Meta meta = all.get(loc.key);
    if (meta == null) {
      meta = new Meta();
      meta.owner = System.getProperty("user.name");
      meta.group = meta.owner;
      meta.permission = (short) (loc.file().isDirectory() ? 0755 : 0644);
    }
    return meta;
  }

  static void putMeta(Loc loc, Meta meta) {
    Map<String, Meta> all = loadMeta(loc);
    all.put(loc.key, meta);
    saveMeta(loc, all);
  }

  /** Drops the metadata of a path and everything below it, or moves it under a new path. */
  static void moveMeta(Loc from, Loc to) {
    Map<String, Meta> all = loadMeta(from);
    Map<String, Meta> moved = new TreeMap<>();
    all.entrySet().removeIf(e -> {
      boolean under = e.getKey().equals(from.key) || from.key.isEmpty() || e.getKey().startsWith(from.key + "/");
      if (under && to != null) {
        moved.put(to.key + e.getKey().substring(from.key.length()), e.getValue());
      }
      return under;
    });
    saveMeta(from, all);
    if (!moved.isEmpty()) {
      Map<String, Meta> target = loadMeta(to);
      target.putAll(moved);
      saveMeta(to, target);
    }
  }

  /** Metadata of a path made by the caller named in header. */
  static Meta newMeta(RequestHeader header, short permission) {
    Meta meta = new Meta();
    meta.owner = header.userName();
    meta.group = header.groupNamesLength() > 0 ? header.groupNames(0) : header.userName();
    meta.permission = permission;
    return meta;
  }

  /** Fails with "not found" unless the path exists; the root of a space always does. */
  static Loc checkExists(Loc loc) throws IOException {
    if (loc.key.isEmpty()) {
      loc.file().mkdirs();
    }
    if (!loc.file().exists()) {
      throw new java.io.FileNotFoundException(loc.uri());
    }
    return loc;
  }

  /** Entries below a directory, or below it at any depth, in name order. */
  static List<Loc> children(Loc dir, boolean recursive) {
    List<Loc> result = new ArrayList<>();
    String[] names = dir.file().list();
    if (names == null) {
      return result;
    }
    Arrays.sort(names);
    for (String name : names) {
      Loc child = dir.child(name);
      result.add(child);
      if (recursive && child.file().isDirectory()) {
        result.addAll(children(child, true));
      }
    }
    return result;
  }

  static String fileId(Loc loc) {
    try {
      return String.valueOf(Files.getAttribute(loc.file().toPath(), "unix:ino"));
    } catch (IOException | UnsupportedOperationException e) {
      return Integer.toHexString(loc.file().getAbsolutePath().hashCode());
    }
  }

  static String etag(File file) {
    return Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified());
  }

  /** A finished InodeStatus of an existing path; all is the metadata of its space. */
  static ByteBuffer inode(Loc loc, Map<String, Meta> all) {
    File file = loc.file();
    Meta meta = meta(loc, all);
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int fileId = builder.createString(fileId(loc));
    int fileName = builder.createString(loc.uri());
    int owner = builder.createString(meta.owner);
    int group = builder.createString(meta.group);
    int etag = builder.createString(etag(file));
    InodeStatus.startInodeStatus(builder);
    InodeStatus.addFileType(builder, (byte) (file.isDirectory() ? 0 : 1));
    InodeStatus.addFileId(builder, fileId);
    InodeStatus.addFileName(builder, fileName);
    InodeStatus.addFileSize(builder, file.isDirectory() ? 0 : file.length());
    InodeStatus.addPermission(builder, meta.permission);
    InodeStatus.addOwner(builder, owner);
    InodeStatus.addOwnerGroup(builder, group);
    InodeStatus.addMtime(builder, file.lastModified());
    InodeStatus.addAtime(builder, file.lastModified());
    InodeStatus.addState(builder, meta.state);
    InodeStatus.addStoragePolicy(builder, meta.policy);
    InodeStatus.addEtag(builder, etag);
    builder.finish(InodeStatus.endInodeStatus(builder));
    return builder.dataBuffer();
  }

  /**
   * Adds a FileletStatus of an existing path to builder; locations may be null, all is the
   * metadata of the path's space.
   */
  static int fileletStatus(FlatBufferBuilder builder, Loc loc, ByteBuffer locations, Map<String, Meta> all) {
    int inode = builder.createString(inode(loc, all));
    int locationsOffset = locations == null ? 0 : builder.createString(locations);
    FileletStatus.startFileletStatus(builder);
    FileletStatus.addLocations(builder, locationsOffset);
    FileletStatus.addInode(builder, inode);
    return FileletStatus.endFileletStatus(builder);
  }

  static ByteBuffer fileletStatusReply(Loc loc) {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    builder.finish(fileletStatus(builder, loc, null, loadMeta(loc)));
    return reply(builder);
  }

  /** An empty table, the reply of calls whose reply carries nothing. */
  static ByteBuffer emptyReply() {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    builder.startObject(0);
    builder.finish(builder.endObject());
    return reply(builder);
  }

  /** Copies a finished buffer into a direct reply buffer whose root offset is at index 0. */
  static ByteBuffer reply(FlatBufferBuilder builder) {
    ByteBuffer data = builder.dataBuffer();
    ByteBuffer reply = JbootBufferFactory.allocateBuffer(data.remaining());
    reply.put(data);
    reply.flip();
    return reply;
  }

  /**
   * Whether the caller named in header has the rwx bits of access on a path: as owner, as a
   * member of its group, or as anyone else.
   */
  static boolean permits(Meta meta, RequestHeader header, int access) {
    int bits = meta.permission;
    if (meta.owner.equals(header.userName())) {
      bits >>= 6;
    } else {
      for (int i = 0; i < header.groupNamesLength(); i++) {
        if (meta.group.equals(header.groupNames(i))) {
          bits >>= 3;
          break;
        }
      }
    }
    return (bits & access & 7) == (access & 7);
  }
}
