/*
 * Holds an object's key, length, modification time and eTag, given directly or copied from the
 * inode inside a FileletStatus, and never changes them afterwards.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.FileletStatus;

public class OssFileMeta {

  private final String key;
  private final long length;
  private final long lastModified;
  private final String eTag;

  public OssFileMeta(String key, long length, long lastModified, String eTag) {
    this.key = key;
    this.length = length;
    this.lastModified = lastModified;
    this.eTag = eTag;
  }

  /**
   * All four fields come from the status's inode, so no other part of the FileletStatus is kept.
   */
  public OssFileMeta(FileletStatus status) {
    this.key = status.inodeAsInodeStatus().fileName();
    this.length = status.inodeAsInodeStatus().fileSize();
    this.lastModified = status.inodeAsInodeStatus().mtime();
    this.eTag = status.inodeAsInodeStatus().etag();
  }

  public String getKey() {
    return this.key;
  }

  public long getLength() {
    return this.length;
  }

  public long getLastModified() {
    return this.lastModified;
  }

  public String geteTag() {
    return this.eTag;
  }

  @Override
  public String toString() {
    return "OssFileMeta[" + key + ", " + length + ", " + lastModified + ", " + eTag + "]";
  }
}
