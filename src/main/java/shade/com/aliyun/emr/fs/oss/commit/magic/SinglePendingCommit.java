package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import shade.com.aliyun.emr.fs.internal.oss.OssPartInfo;

/**
 * One uploaded but not yet completed multipart upload: where it goes, its upload id and parts.
 *
 * toBytes layout (strings and parts framed by CommitUtils, i.e. a 4-byte length then the bytes):
 * int VERSION, long created, string uri, string destinationKey, string bucket, string uploadId,
 * string text, long length, int part count, then each part as OssPartInfo.toBytes.
 */
public class SinglePendingCommit extends PersistentCommitData {

  /** Time the record was made, in milliseconds. */
  private long created;

  /** Path the task wrote to (the magic path). */
  private String uri;

  /** Full path of the final object, as handed to the native upload calls. */
  private String destinationKey;

  private String bucket;

  private String uploadId;

  /**
   * Starts empty rather than null, because validate does not check it before it is serialized.
   */
  private String text = "";

  private List<OssPartInfo> partInfoList;

  /** Sum of the part sizes. */
  private long length;

  public SinglePendingCommit() {
  }

  /**
   * Nothing else sets created; a record that is never touched stores 0.
   */
  public void touch(long millis) {
    created = millis;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getDestinationKey() {
    return destinationKey;
  }

  public void setDestinationKey(String destinationKey) {
    this.destinationKey = destinationKey;
  }

  public String getBucket() {
    return bucket;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setUploadId(String uploadId) {
    this.uploadId = uploadId;
  }

  public void setText(String text) {
    this.text = text;
  }

  public List<OssPartInfo> getPartInfoList() {
    return partInfoList;
  }

  public long getLength() {
    return length;
  }

  /**
   * Sets the parts of the upload; the length becomes the sum of their sizes.
   */
  public void bindCommitData(List<OssPartInfo> parts) {
    // The caller's list itself is kept. length is recomputed from it; for example, parts of 5 MiB,
    // 5 MiB and 1 MiB give 11 MiB.
    partInfoList = parts;
    length = 0;
    for (OssPartInfo part : parts) {
      length += part.getSize();
    }
  }

  @Override
  public void validate() throws ValidationFailure {
    ValidationFailure.verify(StringUtils.isNotEmpty(uri), "Empty uri");
    ValidationFailure.verify(StringUtils.isNotEmpty(destinationKey), "Empty destination");
    ValidationFailure.verify(StringUtils.isNotEmpty(bucket), "Empty bucket");
    ValidationFailure.verify(StringUtils.isNotEmpty(uploadId), "Empty uploadId");
    ValidationFailure.verify(partInfoList != null, "No part list");
    CommitUtils.validateCollectionClass(partInfoList, OssPartInfo.class);
    for (OssPartInfo part : partInfoList) {
      ValidationFailure.verify(StringUtils.isNotEmpty(part.getEtag()), "Empty etag of part %s",
          part.getPartNum());
    }
  }

  /**
   * Validates, then serializes in the layout given in the class comment.
   */
  @Override
  public byte[] toBytes() throws IOException {
    // Validation comes first, so an incomplete record is never serialized or saved.
    validate();
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try (DataOutputStream dataOutputStream = new DataOutputStream(outputStream)) {
      dataOutputStream.writeInt(VERSION);
      dataOutputStream.writeLong(created);
      CommitUtils.writeStringToOutputStream(dataOutputStream, uri);
      CommitUtils.writeStringToOutputStream(dataOutputStream, destinationKey);
      CommitUtils.writeStringToOutputStream(dataOutputStream, bucket);
      CommitUtils.writeStringToOutputStream(dataOutputStream, uploadId);
      CommitUtils.writeStringToOutputStream(dataOutputStream, text);
      dataOutputStream.writeLong(length);
      // The count must be followed by exactly that many framed parts for fromBytes to read them
      // back.
      dataOutputStream.writeInt(partInfoList.size());
      for (OssPartInfo part : partInfoList) {
        CommitUtils.writeBytesToOutputStream(dataOutputStream, part.toBytes());
      }
    }
    return outputStream.toByteArray();
  }

  /**
   * Reads a record written by toBytes.
   */
  public static SinglePendingCommit fromBytes(byte[] bytes) throws IOException {
    SinglePendingCommit commit = new SinglePendingCommit();
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      // The version is checked before any field is read. A record of another version fails with a
      // ValidationFailure.
      ValidationFailure.verify(in.readInt() == VERSION, "Unknown version of a pending commit");
      commit.created = in.readLong();
      commit.uri = CommitUtils.readStringFromInputStream(in);
      commit.destinationKey = CommitUtils.readStringFromInputStream(in);
      commit.bucket = CommitUtils.readStringFromInputStream(in);
      commit.uploadId = CommitUtils.readStringFromInputStream(in);
      commit.text = CommitUtils.readStringFromInputStream(in);
      // length is taken as stored, not recomputed from the parts.
      commit.length = in.readLong();
      int parts = in.readInt();
      commit.partInfoList = new ArrayList<>(parts);
      for (int i = 0; i < parts; i++) {
        commit.partInfoList.add(OssPartInfo.fromBytes(CommitUtils.readBytesFromInputStream(in)));
      }
    }
    // A record read back must pass the same checks as one being written.
    commit.validate();
    return commit;
  }

  @Override
  public void save(FileSystem fs, Path path, boolean overwrite) throws IOException {
    // Serialized before create, so a record that fails validation leaves no file. With overwrite
    // false, an existing path makes create fail.
    byte[] bytes = toBytes();
    try (FSDataOutputStream outputStream = fs.create(path, overwrite)) {
      outputStream.write(bytes);
    }
  }
}
