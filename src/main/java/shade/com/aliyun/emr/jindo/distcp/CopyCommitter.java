package shade.com.aliyun.emr.jindo.distcp;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

import shade.com.aliyun.emr.fs.oss.commit.magic.JindoOssMagicCommitter;

/**
 * Commits the job output as FileOutputCommitter does. For an OSS destination the copied files are
 * pending uploads below the destination's magic paths (CommitUtilsWithMR.toCopyMagicPath); a
 * JindoOssMagicCommitter on the destination gathers them at task commit, completes them at job
 * commit and aborts them when a task attempt or the job fails.
 */
public class CopyCommitter extends FileOutputCommitter {
    private final JindoOssMagicCommitter magicCommitter;

    public CopyCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
        super(outputPath, context);
        Configuration conf = context.getConfiguration();
        // Missing settings count as true. JindoDistCp sets this false for a destination that is
        // not OSS. The magic committer works on the copy destination, not on the job's output
        // path.
        magicCommitter = conf.getBoolean("jindoDistCp.destdir.osspath", true)
                ? new JindoOssMagicCommitter(new Path(conf.get("jindodistcp.copyfiles.destDir")), context)
                : null;
    }

    @Override
    public void setupJob(JobContext jobContext) throws IOException {
        // In every step the plain committer runs first and the magic one second. An exception from
        // the first skips the second.
        super.setupJob(jobContext);
        if (magicCommitter != null) {
            magicCommitter.setupJob(jobContext);
        }
    }

    @Override
    public void commitTask(TaskAttemptContext taskContext) throws IOException {
        super.commitTask(taskContext);
        if (magicCommitter != null) {
            magicCommitter.commitTask(taskContext);
        }
    }

    @Override
    public void abortTask(TaskAttemptContext taskContext) throws IOException {
        super.abortTask(taskContext);
        if (magicCommitter != null) {
            magicCommitter.abortTask(taskContext);
        }
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
        // If the plain job commit throws, the uploads are not completed here.
        super.commitJob(jobContext);
        if (magicCommitter != null) {
            magicCommitter.commitJob(jobContext);
        }
    }

    @Override
    public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
        // The magic abort removes the open uploads and __magic after the plain committer has
        // aborted.
        super.abortJob(jobContext, state);
        if (magicCommitter != null) {
            magicCommitter.abortJob(jobContext, state);
        }
    }
}
