package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;

/**
 * Magic paths of MapReduce task attempts, in the layout JindoOssMagicCommitter commits:
 * {@code <dest>/__magic/<job id>/<task attempt id>/__base/<relative path>}.
 */
public final class CommitUtilsWithMR {

  private CommitUtilsWithMR() {
  }

  /**
   * {@code <dest>/__magic/<job id>}: the job's task attempts write below it and its committed
   * tasks leave their records in it.
   */
  public static Path getMagicJobAttemptPath(JobContext context, Path dest) {
    // Keyed by the job id alone, so every attempt of the job shares this folder.
    return new Path(dest, MagicCommitPaths.MAGIC + "/" + context.getJobID());
  }

  /**
   * {@code <dest>/__magic/<job id>/<task attempt id>}; what the attempt writes below its __base
   * goes to the same place below dest.
   */
  public static Path getMagicTaskAttemptPath(TaskAttemptContext context, Path dest) {
    return new Path(getMagicJobAttemptPath(context, dest), context.getTaskAttemptID().toString());
  }

  /**
   * The magic path this task attempt writes to for tmpPath, a file below destDir: the file keeps
   * its name and its folders below destDir, and appears at tmpPath when a JindoOssMagicCommitter
   * on destDir commits the job. tmpPath itself when the destination has no magic commit or tmpPath
   * is not below destDir.
   */
  public static Path toCopyMagicPath(Path tmpPath, Path destDir, TaskAttemptContext context)
      throws IOException {
    FileSystem fs = destDir.getFileSystem(context.getConfiguration());
    // On any other file system, or one without magic commit, the copy writes tmpPath directly.
    if (!(fs instanceof AbstractJindoFileSystem)
        || !((AbstractJindoFileSystem) fs).isMagicCommitEnabled()) {
      return tmpPath;
    }
    // Only the path parts are compared; the scheme and authority of tmpPath are not checked
    // against destDir.
    String dest = destDir.toUri().getPath();
    // The trailing slash keeps /out2/x from counting as below /out. For example, destDir /out and
    // tmpPath /out/a/b.gz give <task attempt path>/__base/a/b.gz.
    String prefix = dest.endsWith("/") ? dest : dest + "/";
    String path = tmpPath.toUri().getPath();
    if (!path.startsWith(prefix)) {
      return tmpPath;
    }
    return new Path(getMagicTaskAttemptPath(context, destDir),
        MagicCommitPaths.BASE + "/" + path.substring(prefix.length()));
  }
}
