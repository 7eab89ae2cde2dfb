/*
 * Static helpers for the magic committer: guards that throw PathCommitException unless the
 * filesystem has magic commit enabled or runs in cache mode and the path is a magic-commit path,
 * plus length-prefixed byte and string encoding on data streams, where each read method undoes its
 * matching write.
 */
package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;

public final class CommitUtils {
  private static final Logger LOG =
    LoggerFactory.getLogger(CommitUtils.class);

  private CommitUtils() {
  }

  public static void verifyIsMagicCommitPath(AbstractJindoFileSystem fs, Path path) throws PathCommitException {
    // The filesystem check runs first, so a disabled filesystem fails before the path is
    // inspected.
    verifyIsMagicCommitFS(fs);
    if (!MagicCommitPaths.isMagicCommitPath(path)) {
      throw new PathCommitException(path, "Path does not represent a magic-commit path");
    }
  }

  public static void verifyIsMagicCommitFS(AbstractJindoFileSystem fs) throws PathCommitException {
    if (!fs.isMagicCommitEnabled()) {
      String fsUri = fs.getUri().toString();
      LOG.error("{}: {}:\n{}", "Filesystem does not have support for 'magic' committer enabled in configuration option fs.oss.committer.magic.enabled", fsUri, fs);
      throw new PathCommitException(fsUri, "Filesystem does not have support for 'magic' committer enabled in configuration option fs.oss.committer.magic.enabled");
    }
  }

  public static void verifyIsCacheModeFS(FileSystem fs,Path path) throws PathCommitException {
    // Any other FileSystem, or a Jindo one not in cache mode, falls through to the exception.
    if (fs instanceof  AbstractJindoFileSystem && ((AbstractJindoFileSystem)fs).isCacheMode()) {
      return;
    }
    throw new PathCommitException(path,"Output path is not on an OSS Filesystem");
  }

  public static void validateCollectionClass(Iterable it, Class classname) throws ValidationFailure {
    for (Object o : it) {
      // Exact class equality, so subclass instances fail; a null element throws
      // NullPointerException.
      ValidationFailure.verify(o.getClass().equals(classname), "Collection element is not a %s: %s", classname, o.getClass());
    }
  }

  public static void writeStringToOutputStream(DataOutputStream dataOutputStream, String data) throws IOException {
    // Uses the platform default charset, as does the matching read, so both ends need the same
    // default.
    writeBytesToOutputStream(dataOutputStream,data.getBytes());
  }

  public static String readStringFromInputStream(DataInputStream dataInputStream) throws IOException{
    return new String(readBytesFromInputStream(dataInputStream));
  }

  public static void writeBytesToOutputStream(DataOutputStream dataOutputStream,byte[] bytes) throws IOException {
    // A 4-byte big-endian length precedes the bytes, e.g. "abc" becomes 00 00 00 03 then three
    // bytes.
    dataOutputStream.writeInt(bytes.length);
    dataOutputStream.write(bytes);
  }

  public static byte[] readBytesFromInputStream(DataInputStream dataInputStream) throws IOException {
    int byteLength = dataInputStream.readInt();
    byte[] bytes = new byte[byteLength];
    // Throws EOFException if the stream ends before all bytes arrive.
    dataInputStream.readFully(bytes);
    return bytes;
  }
}
