/*
 * Text output format whose committer is a CopyCommitter built from the job output path and task
 * context, so task and job commits go through it.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.IOException;

import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CopyOutputFormat extends TextOutputFormat {
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
    return new CopyCommitter(getOutputPath(context), context);
  }
}
