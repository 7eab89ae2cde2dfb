package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Base class for persisted commit data of uploads yet to be committed.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public abstract class PersistentCommitData implements Serializable {

  /**
   * Supported version value: {@value}.
   */
  public static final int VERSION = 1;

  /**
   * Validate the data: those fields which must be non empty, must be set.
   *
   * @throws ValidationFailure if the data is invalid
   */
  public abstract void validate() throws ValidationFailure;

  /**
   * Serialize this instance.
   *
   * @return this instance as bytes.
   * @throws IOException      failure to convert
   */
  public abstract byte[] toBytes() throws IOException;

  /**
   * Save to a dest under a filesystem.
   * @param fs dest fs
   * @param path path
   * @param overwrite should overwrite?
   * @throws IOException IOE
   */
  public abstract void save(FileSystem fs, Path path, boolean overwrite) throws IOException;
}
