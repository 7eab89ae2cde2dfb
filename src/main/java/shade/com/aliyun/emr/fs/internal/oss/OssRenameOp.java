/*
 * Renames by passing the two key strings and their flags to the context's OSS filelet system,
 * together with the maxSimpleCopySize and atomicRename values held in the context. The context
 * must be filled in before rename is called.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

public class OssRenameOp {
  private final OssRenameContext context;

  public static class OssRenameContext extends OssOpContext {
    public Path path;
    public Long maxSimpleCopySize;
    public boolean atomicRename;
  }

  public OssRenameOp(OssRenameContext context) {
    this.context = context;
  }

  public boolean rename(String srcPath, String dstPath,
                     boolean appendName, boolean ignoreHidden) throws IOException {
    return context.ossFileletSystem.rename(
        srcPath, dstPath, context.maxSimpleCopySize, context.atomicRename,
        appendName, ignoreHidden);
  }
}
