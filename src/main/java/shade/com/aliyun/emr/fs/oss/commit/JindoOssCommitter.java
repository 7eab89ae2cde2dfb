/*
 * Chooses, at construction, between the magic committer and Hadoop's plain FileOutputCommitter,
 * then forwards every overridden commit-protocol call to the chosen one. The choice depends on the
 * filesystem that resolves the output path: only a Jindo filesystem reporting magic commit as
 * enabled gets the magic committer. The superclass state built by super(...) is still present, so
 * members not overridden here, such as getOutputPath, answer from that state rather than from the
 * wrapped committer.
 */
package shade.com.aliyun.emr.fs.oss.commit;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;
import shade.com.aliyun.emr.fs.oss.commit.magic.JindoOssMagicCommitter;

public class JindoOssCommitter extends FileOutputCommitter {

  private static final Logger LOG = LoggerFactory.getLogger(JindoOssCommitter.class);

  /**
   * Fixed at construction; all job and task lifecycle calls below go to it, so the setup, commit
   * and abort of one attempt stay within a single committer.
   */
  private final FileOutputCommitter wrapped;

  public JindoOssCommitter(Path outputPath,
      TaskAttemptContext context) throws IOException {
    // Java requires the superclass constructor to run first, so FileOutputCommitter's own fields
    // are set up even though lifecycle calls go to wrapped.
    super(outputPath, context);

    boolean useMagicCommitter = useMagicCommitter(outputPath, context.getConfiguration());
    if (useMagicCommitter) {
      wrapped = new JindoOssMagicCommitter(outputPath, context);
      LOG.info("Using JindoOssMagicCommitter as Job Committer.");
    } else {
      wrapped = new FileOutputCommitter(outputPath, context);
      LOG.info("Using FileOutputCommitter as Job Committer.");
    }
  }

  /**
   * Same selection as the task-attempt constructor, for callers that only have a JobContext.
   */
  public JindoOssCommitter(Path outputPath,
      JobContext context) throws IOException {
    super(outputPath, context);

    boolean useMagicCommitter = useMagicCommitter(outputPath, context.getConfiguration());
    if (useMagicCommitter) {
      wrapped = new JindoOssMagicCommitter(outputPath, context);
      LOG.info("Using JindoOssMagicCommitter as Job Committer.");
    } else {
      wrapped = new FileOutputCommitter(outputPath, context);
      LOG.info("Using FileOutputCommitter as Job Committer.");
    }
  }

  @Override
  public void setupJob(JobContext jobContext) throws IOException {
    wrapped.setupJob(jobContext);
  }

  @Override
  public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
    wrapped.abortJob(jobContext, state);
  }

  @Override
  public void cleanupJob(JobContext jobContext) throws IOException {
    wrapped.cleanupJob(jobContext);
  }

  @Override
  public void commitJob(JobContext jobContext) throws IOException {
    wrapped.commitJob(jobContext);
  }

  @Override
  public void setupTask(TaskAttemptContext taskAttemptContext) throws IOException {
    wrapped.setupTask(taskAttemptContext);
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext taskAttemptContext) throws IOException {
    return wrapped.needsTaskCommit(taskAttemptContext);
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext taskAttemptContext, Path taskAttemptPath)
      throws IOException {
    return wrapped.needsTaskCommit(taskAttemptContext, taskAttemptPath);
  }

  @Override
  public void commitTask(TaskAttemptContext taskAttemptContext) throws IOException {
    wrapped.commitTask(taskAttemptContext);
  }

  @Override
  public void commitTask(TaskAttemptContext taskAttemptContext, Path taskAttemptPath)
      throws IOException {
    wrapped.commitTask(taskAttemptContext, taskAttemptPath);
  }

  @Override
  public void abortTask(TaskAttemptContext taskAttemptContext) throws IOException {
    wrapped.abortTask(taskAttemptContext);
  }

  @Override
  public void abortTask(TaskAttemptContext taskAttemptContext, Path taskAttemptPath)
      throws IOException {
    wrapped.abortTask(taskAttemptContext, taskAttemptPath);
  }

  @Override
  public void recoverTask(TaskAttemptContext taskContext) throws IOException {
    wrapped.recoverTask(taskContext);
  }

  @Override
  public boolean isRecoverySupported() {
    return wrapped.isRecoverySupported();
  }

  @Override
  public boolean isRecoverySupported(JobContext jobContext) throws IOException {
    return wrapped.isRecoverySupported(jobContext);
  }

  @Override
  public boolean isCommitJobRepeatable(JobContext jobContext) throws IOException {
    return wrapped.isCommitJobRepeatable(jobContext);
  }

  /**
   * Returns the wrapped committer's work path, so task output is written where the chosen
   * committer expects it.
   */
  @Override
  public Path getWorkPath() throws IOException {
    return wrapped.getWorkPath();
  }

  /**
   * Resolves the filesystem from the output path and configuration. Any filesystem that is not an
   * AbstractJindoFileSystem yields false, and a resolution failure propagates as an IOException.
   */
  private boolean useMagicCommitter(Path outputPath, Configuration conf) throws IOException {
    FileSystem fs = outputPath.getFileSystem(conf);
    if (fs instanceof AbstractJindoFileSystem) {
      return ((AbstractJindoFileSystem)fs).isMagicCommitEnabled();
    }
    return false;
  }
}
