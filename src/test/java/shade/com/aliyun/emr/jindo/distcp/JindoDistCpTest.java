/*
 * Runs the copy tool end to end through ToolRunner against a local folder, a jfs store and an oss
 * bucket, and checks that each plan, codec and grouping option reproduces the source tree. clean
 * runs once before all tests: it wipes the three destination roots, then writes a fixed source
 * tree under SRC with three logs in logs and a small CSV plus an empty file in data. Every test
 * copies from SRC, or from its own earlier copy of it, into a destination folder no other test
 * uses. The results are compared through files, read and assertSameTree, which list recursively,
 * sort the paths and decompress .gz files on reading.
 */
package shade.com.aliyun.emr.jindo.distcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The copy tool as Main runs it, with MapReduce in the test JVM.
 */
public class JindoDistCpTest {
  /**
   * Absolute file URI under target, named after the class and ending in a slash, so relative names
   * can be appended directly.
   */
  static final String LOCAL =
      "file:" + new java.io.File("target/" + JindoDistCpTest.class.getSimpleName()).getAbsolutePath() + "/";
  static final String JFS = "jfs://test/" + JindoDistCpTest.class.getSimpleName() + "/";
  static final String OSS = "oss://distcp-test/" + JindoDistCpTest.class.getSimpleName() + "/";
  static final String SRC = LOCAL + "src";

  @BeforeClass
  public static void clean() throws Exception {
    Configuration conf = new Configuration();
    // Recursive deletes before any writing, so each test's destination folder starts out absent
    // and leftovers from a previous run cannot satisfy or break an assertion.
    FileSystem.get(URI.create(LOCAL), conf).delete(new Path(LOCAL), true);
    FileSystem.get(URI.create(JFS), conf).delete(new Path(JFS), true);
    // not the cached instance, which the copy opens with magic commit on
    try (FileSystem oss = FileSystem.newInstance(URI.create(OSS), conf)) {
      oss.delete(new Path(OSS), true);
    }
    // two folders; the three logs make one group of 300 KiB, 500 KiB and 400 KiB
    write(SRC + "/logs/app-1.log", lines("one", 300));
    write(SRC + "/logs/app-2.log", lines("two", 500));
    write(SRC + "/logs/app-3.log", lines("three", 400));
    // About 3 KiB, far smaller than the logs, with a distinct line prefix.
    write(SRC + "/data/table.csv", lines("row", 3));
    // A zero-length file, so copies and codecs are also checked on empty input.
    write(SRC + "/data/empty", new byte[0]);
  }

  /** About kib KiB of numbered lines starting with name. */
  static byte[] lines(String name, int kib) {
    StringBuilder sb = new StringBuilder();
    // The length is checked before each append, so the result reaches at least kib KiB and
    // overshoots by less than one line; for "one" each line is 14 bytes, so 300 KiB (307200 bytes)
    // takes 21943 lines, or 307202 bytes. The counter makes every line unique within a file and
    // the name prefix across files, which groupedByPattern relies on.
    for (int i = 0; sb.length() < kib * 1024; i++) {
      sb.append(String.format("%s %09d\n", name, i));
    }
    return sb.toString().getBytes();
  }

  static void write(String path, byte[] data) throws IOException {
    try (FSDataOutputStream out = new Path(path).getFileSystem(new Configuration()).create(new Path(path))) {
      out.write(data);
    }
  }

  static byte[] read(Path path) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = path.getFileSystem(new Configuration()).open(path);
    // Only .gz is decompressed here; snappy and lzo outputs would be read raw, which is why
    // codecRoundTrip copies them back with no codec before comparing.
    if (path.getName().endsWith(".gz")) {
      in = new GZIPInputStream(in);
    }
    // With close set to true, copyBytes closes both streams when it finishes.
    IOUtils.copyBytes(in, out, 4096, true);
    return out.toByteArray();
  }

  static List<Path> files(String dir) throws IOException {
    List<Path> files = new ArrayList<>();
    // The recursive listing yields files only, so empty directories take no part in the
    // comparisons.
    RemoteIterator<LocatedFileStatus> it = new Path(dir).getFileSystem(new Configuration()).listFiles(new Path(dir), true);
    while (it.hasNext()) {
      files.add(it.next().getPath());
    }
    // Sorted by path so that the two lists line up entry by entry when their relative names match.
    Collections.sort(files);
    return files;
  }

  static int distCp(String... args) throws Exception {
    // The tool's exit code comes back instead of an exception, so tests assert on 0 or non-zero.
    return ToolRunner.run(new Configuration(), new JindoDistCp(), args);
  }

  /** Same relative names and bytes below both folders. */
  static void assertSameTree(String expected, String actual) throws IOException {
    List<Path> want = files(expected);
    List<Path> got = files(actual);
    assertEquals(want.size(), got.size());
    for (int i = 0; i < want.size(); i++) {
      // Strips each root's path to compare relative names; for SRC + "/data/empty" this leaves
      // "/data/empty".
      assertEquals(want.get(i).toUri().getPath().substring(new Path(expected).toUri().getPath().length()),
          got.get(i).toUri().getPath().substring(new Path(actual).toUri().getPath().length()));
      assertArrayEquals(want.get(i).toString(), read(want.get(i)), read(got.get(i)));
    }
  }

  @Test
  public void reducerPlanToJfs() throws Exception {
    // No plan flag, so the tool's default plan is exercised.
    assertEquals(0, distCp("--src", SRC, "--dest", JFS + "copy"));
    assertSameTree(SRC, JFS + "copy");
  }

  /** To OSS the files are pending uploads until the job commits them. */
  @Test
  public void balancePlanToOss() throws Exception {
    assertEquals(0, distCp("--src", SRC, "--dest", OSS + "balanced", "--enableBalancePlan", "--parallelism", "3"));
    assertSameTree(SRC, OSS + "balanced");
  }

  @Test
  public void dynamicPlan() throws Exception {
    assertEquals(0, distCp("--src", SRC, "--dest", LOCAL + "queued", "--enableDynamicPlan"));
    assertSameTree(SRC, LOCAL + "queued");
  }

  @Test
  public void codecRoundTrip() throws Exception {
    for (String codec : new String[]{"gz", "snappy", "lzo"}) {
      assertEquals(0, distCp("--src", SRC, "--dest", LOCAL + codec, "--outputCodec", codec));
      // In the sorted listing the empty file sorts before table.csv, so index 1 is the CSV, which
      // must carry the codec's name as a suffix.
      assertEquals(LOCAL + codec + "/data/table.csv." + codec, files(LOCAL + codec).get(1).toString());
      // Copying back with codec none must restore the original bytes under the original names.
      assertEquals(0, distCp("--src", LOCAL + codec, "--dest", LOCAL + codec + "-back", "--outputCodec", "none"));
      assertSameTree(SRC, LOCAL + codec + "-back");
    }
  }

  /** Files of one group are concatenated up to the target size, each byte exactly once. */
  @Test
  public void groupedByPattern() throws Exception {
    // The capture group in the pattern names the group, and only the three logs match; with about
    // 1200 KiB of logs and target size 1, the expected outputs are exactly app1.gz and app2.gz, so
    // the unmatched data files do not appear at all.
    assertEquals(0, distCp("--src", SRC, "--dest", LOCAL + "grouped", "--groupBy", ".*/(app)-[0-9]\\.log",
        "--targetSize", "1", "--outputCodec", "gz"));
    List<Path> outputs = files(LOCAL + "grouped");
    assertEquals(Arrays.asList(new Path(LOCAL + "grouped/app1.gz"), new Path(LOCAL + "grouped/app2.gz")), outputs);
    List<String> got = new ArrayList<>();
    for (Path output : outputs) {
      // The lines are compared after sorting, so their order across outputs does not matter, but
      // since every line is unique, a dropped or duplicated line fails.
      got.addAll(Arrays.asList(new String(read(output)).split("\n")));
    }
    List<String> want = new ArrayList<>();
    for (String log : new String[]{"app-1.log", "app-2.log", "app-3.log"}) {
      want.addAll(Arrays.asList(new String(read(new Path(SRC + "/logs/" + log))).split("\n")));
    }
    Collections.sort(got);
    Collections.sort(want);
    assertEquals(want, got);
  }

  @Test
  public void badCommandLines() throws Exception {
    // Missing --dest.
    assertNotEquals(0, distCp("--src", SRC));
    // Unknown codec name.
    assertNotEquals(0, distCp("--src", SRC, "--dest", LOCAL + "bad", "--outputCodec", "zip"));
    // Parallelism must be positive.
    assertNotEquals(0, distCp("--src", SRC, "--dest", LOCAL + "bad", "--parallelism", "0"));
    // Unknown option.
    assertNotEquals(0, distCp("--src", SRC, "--dest", LOCAL + "bad", "--unknown"));
    // None of the rejected command lines may have created the destination folder.
    assertFalse(new java.io.File(new Path(LOCAL + "bad").toUri()).exists());
  }
}
