package shade.com.aliyun.emr.fs.oss.commit.magic;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIOException;

/**
 * A commit precondition failed for a path (or a file system URI).
 */
public class PathCommitException extends PathIOException {

  public PathCommitException(String path, String error) {
    super(path, error);
  }

  /**
   * The message carries the path's full string, scheme and authority included.
   */
  public PathCommitException(Path path, String error) {
    super(path.toString(), error);
  }
}
