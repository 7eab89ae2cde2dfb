package shade.com.aliyun.emr.fs.oss.commit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.NamedCommitterFactory;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;
import shade.com.aliyun.emr.fs.internal.oss.OssStore;
import shade.com.aliyun.emr.fs.oss.commit.magic.JindoOssMagicOutputStream;
import shade.com.aliyun.emr.fs.oss.commit.magic.OssDirectClient;

/**
 * A MapReduce job on LocalJobRunner writing to oss:// through JindoOssCommitter with magic commit.
 */
public class JindoOssCommitterTest {
  static final String ROOT = "oss://bucket/" + JindoOssCommitterTest.class.getSimpleName() + "/";
  /**
   * Static because the framework builds the committer by class name; synchronized because the job
   * runs on the runner's threads, not on the test thread.
   */
  static final List<String> visibleBeforeCommit = Collections.synchronizedList(new ArrayList<>());

  /**
   * A fresh folder per test, so each call to job() can create a.txt and b.txt without clashing.
   */
  @Rule
  public TemporaryFolder input = new TemporaryFolder();

  /** Notes what the output holds when job commit starts. */
  public static class WatchedCommitter extends JindoOssCommitter {
    private final Path output;

    /**
     * NamedCommitterFactory constructs the committer by reflection through this (Path,
     * TaskAttemptContext) constructor.
     */
    public WatchedCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
      super(outputPath, context);
      output = outputPath;
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
      // Listed before super.commitJob, so it records what is visible before the output is made
      // final.
      for (FileStatus status : output.getFileSystem(context.getConfiguration()).listStatus(output)) {
        visibleBeforeCommit.add(status.getPath().getName());
      }
      super.commitJob(context);
    }
  }

  public static class FailingMapper extends Mapper<LongWritable, Text, LongWritable, Text> {
    @Override
    protected void cleanup(Context context) throws IOException {
      // Throwing in cleanup lets map() write its records first, so the task fails with output
      // already pending and the job must abort it.
      throw new IOException("task fails after writing");
    }
  }

  @BeforeClass
  public static void clean() throws Exception {
    FileSystem.get(URI.create(ROOT), new Configuration()).delete(new Path(ROOT), true);
  }

  /**
   * Three input lines in two files; with no reducers the default identity mapper writes part files
   * straight to the output path.
   */
  private Job job(String output) throws Exception {
    Files.write(input.newFile("a.txt").toPath(), "alpha\nbeta\n".getBytes(StandardCharsets.UTF_8));
    Files.write(input.newFile("b.txt").toPath(), "gamma\n".getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration();
    conf.set("mapreduce.framework.name", "local");
    conf.setBoolean("fs.oss.committer.magic.enabled", true);
    // Every getFileSystem call for oss builds its own instance instead of taking a cached one.
    conf.setBoolean("fs.oss.impl.disable.cache", true);
    conf.set("mapreduce.outputcommitter.factory.scheme.oss", NamedCommitterFactory.class.getName());
    conf.set("mapreduce.outputcommitter.named.classname", WatchedCommitter.class.getName());
    Job job = Job.getInstance(conf);
    job.setNumReduceTasks(0);
    FileInputFormat.addInputPath(job, new Path(input.getRoot().toURI()));
    FileOutputFormat.setOutputPath(job, new Path(output));
    return job;
  }

  /**
   * Reaches the store's OssFileletSystem; the casts throw ClassCastException unless fs is a Jindo
   * file system backed by OssStore.
   */
  private static OssDirectClient client(FileSystem fs) {
    return new OssDirectClient(((OssStore) ((AbstractJindoFileSystem) fs).getStore()).getOssFileletSystem());
  }

  @Test
  public void outputAppearsAtJobCommit() throws Exception {
    Job job = job(ROOT + "out");
    assertTrue(job.waitForCompletion(false));
    // Before commit, only the __magic directory is visible in the output and no part files are.
    assertEquals(Collections.singletonList("__magic"), visibleBeforeCommit);

    FileSystem fs = new Path(ROOT).getFileSystem(job.getConfiguration());
    List<String> lines = new ArrayList<>();
    for (FileStatus part : fs.listStatus(new Path(ROOT + "out"), p -> p.getName().startsWith("part-"))) {
      try (FSDataInputStream in = fs.open(part.getPath())) {
        for (String line : IOUtils.toString(in, StandardCharsets.UTF_8).split("\n")) {
          // Each output line is offset, tab, text, e.g. "0\talpha"; dropping everything up to the
          // tab leaves "alpha".
          lines.add(line.substring(line.indexOf('\t') + 1));
        }
      }
    }
    // Sorted because the line order depends on which part file each map task wrote.
    Collections.sort(lines);
    assertEquals(Arrays.asList("alpha", "beta", "gamma"), lines);
    assertTrue(fs.exists(new Path(ROOT + "out/_SUCCESS")));
    assertFalse(fs.exists(new Path(ROOT + "out/__magic")));
    // An empty list shows that every upload the tasks started was completed.
    assertTrue(client(fs).listPendingUploadUnderPath(ROOT + "out").isEmpty());
  }

  @Test
  public void abortedJobLeavesNothing() throws Exception {
    Job job = job(ROOT + "failed");
    job.setMapperClass(FailingMapper.class);
    assertFalse(job.waitForCompletion(false));
    FileSystem fs = new Path(ROOT).getFileSystem(job.getConfiguration());
    // The output directory may not exist; if it does, nothing but __magic may be left in it.
    assertArrayEquals(new FileStatus[0], fs.exists(new Path(ROOT + "failed"))
        ? fs.listStatus(new Path(ROOT + "failed"), p -> !p.getName().equals("__magic")) : new FileStatus[0]);
    assertTrue(client(fs).listPendingUploadUnderPath(ROOT + "failed").isEmpty());
  }

  /** A write whose full chunk cannot be handed on leaves the stream closed, failing later calls as I/O errors. */
  @Test
  public void failedDrainClosesTheMagicStream() throws Exception {
    JindoOssMagicOutputStream.OssMagicWriteContext context = new JindoOssMagicOutputStream.OssMagicWriteContext();
    context.ossFileletSystem = new OssFileletSystem();
    context.path = ROOT + "never-created";
    // A 4-byte buffer with a 10-byte write fills a chunk at once, forcing the stream to hand it
    // on.
    context.bufferSize = 4;
    // not handed to create, so writing the first full chunk fails
    context.jbootWriter = new JbootBlockletWriter(context.ossFileletSystem.getUgi(), context.path);
    JindoOssMagicOutputStream out = new JindoOssMagicOutputStream(context);
    assertThrows(IOException.class, () -> out.write(new byte[10]));
    // After the first failure the stream is closed, so even a single-byte write throws an
    // IOException.
    assertThrows(IOException.class, () -> out.write(1));
    // close() after the failure must not throw, or the test fails here.
    out.close();
  }
}
