/*
 * Keeps all commit bookkeeping as files under the output's __magic folder rather than in memory.
 * setupJob and setupTask create the job and task folders. needsTaskCommit, commitTask and
 * abortTask read the .pending records below one attempt. commitJob reads the .pendingset files
 * that committed tasks left and hands each record to the OssDirectClient. The file system and
 * client fixed at construction serve every step, and cleanup runs in commitJob, abortJob and
 * cleanupJob.
 */
package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;
import shade.com.aliyun.emr.fs.internal.oss.OssStore;

/**
 * Commits MapReduce output to an object store without renames. A task writes under its magic
 * path, {@code <output>/__magic/<job id>/<task attempt id>/__base}, where every file becomes an
 * uncompleted multipart upload to its place under the output, recorded in a .pending file beside
 * it. Task commit gathers the task's records into {@code <output>/__magic/<job id>/<task attempt
 * id>.pendingset}; job commit completes the uploads those sets name, so output appears only then.
 * Abort and cleanup abort every upload still open under the output and remove __magic.
 */
public class JindoOssMagicCommitter extends FileOutputCommitter {
  private static final Logger LOG = LoggerFactory.getLogger(JindoOssMagicCommitter.class);

  /**
   * Qualified, so every magic path built from it carries the output file system's scheme and
   * authority.
   */
  private final Path outputPath;
  private final FileSystem fs;
  private final OssDirectClient client;
  /**
   * Only the task-attempt constructor sets this; a committer built from a JobContext alone returns
   * null from getWorkPath.
   */
  private Path workPath;

  public JindoOssMagicCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
    // The cast selects the JobContext constructor, which sets fs, outputPath and client before
    // workPath is derived from outputPath here.
    this(outputPath, (JobContext) context);
    workPath = new Path(taskAttemptPath(context), MagicCommitPaths.BASE);
  }

  public JindoOssMagicCommitter(Path outputPath, JobContext context) throws IOException {
    super(outputPath, context);
    this.fs = outputPath.getFileSystem(context.getConfiguration());
    this.outputPath = fs.makeQualified(outputPath);
    // Both checks run before the file system is cast to AbstractJindoFileSystem and its store to
    // OssStore to build the client.
    CommitUtils.verifyIsCacheModeFS(fs, outputPath);
    CommitUtils.verifyIsMagicCommitFS((AbstractJindoFileSystem) fs);
    this.client = new OssDirectClient(
        ((OssStore) ((AbstractJindoFileSystem) fs).getStore()).getOssFileletSystem());
  }

  private Path magicPath() {
    return new Path(outputPath, MagicCommitPaths.MAGIC);
  }

  private Path jobAttemptPath(JobContext context) {
    return CommitUtilsWithMR.getMagicJobAttemptPath(context, outputPath);
  }

  private Path taskAttemptPath(TaskAttemptContext context) {
    return CommitUtilsWithMR.getMagicTaskAttemptPath(context, outputPath);
  }

  @Override
  public Path getWorkPath() {
    return workPath;
  }

  @Override
  public void setupJob(JobContext context) throws IOException {
    // The job folder is where commitTask later writes each task's .pendingset.
    fs.mkdirs(jobAttemptPath(context));
  }

  @Override
  public void setupTask(TaskAttemptContext context) throws IOException {
    // Tasks write below __base, and MagicCommitPaths maps what lies there to the same relative
    // path under the output.
    fs.mkdirs(new Path(taskAttemptPath(context), MagicCommitPaths.BASE));
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
    return needsTaskCommit(context, taskAttemptPath(context));
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
    // An attempt that wrote no file has no .pending record, so the framework skips commitTask for
    // it.
    return !records(taskAttemptPath, MagicCommitPaths.PENDING_SUFFIX).isEmpty();
  }

  @Override
  public void commitTask(TaskAttemptContext context) throws IOException {
    commitTask(context, taskAttemptPath(context));
  }

  @Override
  public void commitTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
    List<SinglePendingCommit> commits = loadPending(taskAttemptPath);
    // The whole set is built in memory first: an int count, then each record framed by
    // CommitUtils, which is the shape commitJob reads back.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(commits.size());
      for (SinglePendingCommit commit : commits) {
        CommitUtils.writeBytesToOutputStream(out, commit.toBytes());
      }
    }
    // The set sits directly in the job folder and is named after the attempt, where commitJob's
    // listing finds it; overwriting means a repeated commit of the same attempt replaces its set.
    Path pendingSet = new Path(jobAttemptPath(context),
        context.getTaskAttemptID() + MagicCommitPaths.PENDINGSET_SUFFIX);
    try (FSDataOutputStream out = fs.create(pendingSet, true)) {
      out.write(bytes.toByteArray());
    }
    // Deleting the attempt folder removes its .pending records, so a later abortTask of this
    // attempt finds nothing to abort; the uploads are now named only by the pendingset.
    fs.delete(taskAttemptPath, true);
    LOG.info("Task {} committed {} pending uploads to {}", context.getTaskAttemptID(), commits.size(), pendingSet);
  }

  @Override
  public void abortTask(TaskAttemptContext context) throws IOException {
    abortTask(context, taskAttemptPath(context));
  }

  @Override
  public void abortTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
    // Aborts only the uploads this attempt recorded; uploads of other attempts are left to those
    // attempts or to cleanup.
    for (SinglePendingCommit commit : loadPending(taskAttemptPath)) {
      client.abortMultipartUpload(commit.getDestinationKey(), commit.getUploadId());
    }
    fs.delete(taskAttemptPath, true);
  }

  /**
   * Completes the uploads of every committed task, then removes what is left under __magic.
   */
  @Override
  public void commitJob(JobContext context) throws IOException {
    // The listing is recursive and also walks folders of attempts never committed, but their
    // .pending files do not end with .pendingset and are skipped.
    List<FileStatus> pendingSets = records(jobAttemptPath(context), MagicCommitPaths.PENDINGSET_SUFFIX);
    for (FileStatus pendingSet : pendingSets) {
      try (FSDataInputStream in = fs.open(pendingSet.getPath())) {
        DataInputStream data = new DataInputStream(in);
        // The leading int is the record count commitTask wrote; a set with zero records completes
        // nothing.
        for (int i = data.readInt(); i > 0; i--) {
          client.completeMultipartUpload(
              SinglePendingCommit.fromBytes(CommitUtils.readBytesFromInputStream(data)));
        }
      }
    }
    // Runs after every completion, so it aborts only uploads still open, such as those of
    // uncommitted attempts; run before the loop, it would also abort the uploads about to be
    // completed.
    cleanup();
    // The marker is written last and only when the setting is not false; JindoDistCp sets it to
    // false.
    if (context.getConfiguration().getBoolean(SUCCESSFUL_JOB_OUTPUT_DIR_MARKER, true)) {
      fs.create(new Path(outputPath, SUCCEEDED_FILE_NAME), true).close();
    }
    LOG.info("Job {} committed the uploads of {} tasks", context.getJobID(), pendingSets.size());
  }

  @Override
  public void abortJob(JobContext context, JobStatus.State state) throws IOException {
    cleanup();
  }

  @Override
  public void cleanupJob(JobContext context) throws IOException {
    cleanup();
  }

  @Override
  public boolean isRecoverySupported() {
    // Without recovery support, a restarted job reruns its tasks instead of reusing tasks already
    // committed.
    return false;
  }

  /**
   * Aborts every upload still open under the output and deletes __magic.
   */
  private void cleanup() throws IOException {
    // Each pair holds a destination key and an upload id, in the order abortMultipartUpload takes
    // them.
    for (Pair<String, String> upload : client.listPendingUploadUnderPath(outputPath.toString())) {
      client.abortMultipartUpload(upload.getFirst(), upload.getSecond());
    }
    // Removes the .pending and .pendingset records together with any task output left below
    // __base.
    fs.delete(magicPath(), true);
  }

  /**
   * Each .pending record is read whole, and fromBytes validates it, so a damaged record fails the
   * task commit or abort with an IOException.
   */
  private List<SinglePendingCommit> loadPending(Path taskAttemptPath) throws IOException {
    List<SinglePendingCommit> commits = new ArrayList<>();
    for (FileStatus record : records(taskAttemptPath, MagicCommitPaths.PENDING_SUFFIX)) {
      try (FSDataInputStream in = fs.open(record.getPath())) {
        commits.add(SinglePendingCommit.fromBytes(IOUtils.toByteArray(in)));
      }
    }
    return commits;
  }

  /** The files below dir whose names end with suffix; none when dir is missing. */
  private List<FileStatus> records(Path dir, String suffix) throws IOException {
    List<FileStatus> records = new ArrayList<>();
    // A missing folder, as for an attempt already committed, yields an empty list instead of an
    // error.
    if (!fs.exists(dir)) {
      return records;
    }
    RemoteIterator<LocatedFileStatus> files = fs.listFiles(dir, true);
    while (files.hasNext()) {
      FileStatus file = files.next();
      // Only the file name is matched, so the two record kinds never mix: a.pendingset does not
      // end with .pending.
      if (file.getPath().getName().endsWith(suffix)) {
        records.add(file);
      }
    }
    return records;
  }
}
