/*
 * Deletes a path through the context's OssFileletSystem and turns a missing path into a false
 * result instead of an exception.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssDeleteOp {
  static final Logger LOG = LoggerFactory.getLogger(OssDeleteOp.class);
  private final OssOpContext context;
  private final FileSystem fs;

  public OssDeleteOp(OssOpContext context, FileSystem fs) {
    this.context = context;
    this.fs = fs;
  }

  /**
   * The single-argument form deletes recursively.
   */
  public boolean delete(Path f) throws IOException {
    return delete(f, true);
  }

  /**
   * Only FileNotFoundException becomes false; any other IOException from the filelet system
   * reaches the caller.
   */
  public boolean delete(Path f, boolean recurse) throws IOException {
    try {
      context.ossFileletSystem.delete(f.toString(), recurse);
      return true;
    } catch (FileNotFoundException e) {
      return false;
    }
  }
}
