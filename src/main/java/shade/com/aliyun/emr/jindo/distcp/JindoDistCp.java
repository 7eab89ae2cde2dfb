/*
 * Everything the options decide goes into the Configuration first, because listFiles and the job
 * classes read their settings from it rather than from arguments. So parse must run before
 * listFiles, which reads the group pattern, and run takes --src and --dest back from the
 * Configuration in the qualified form parse stored. run then writes the plan into a work folder
 * named by a random UUID and sets up one of two job shapes: reducers over a sequence file, or
 * map-only over info files. A finally block deletes the work folder whatever the job's outcome.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

import shade.com.aliyun.emr.jindo.distcp.option.OptionConstants;

/**
 * The copy tool. Turns its options into the settings the job classes read, lists the files below
 * --src, writes the plan into a work folder below hadoop.tmp.dir and runs the copy as a MapReduce
 * job: by default and with --groupBy a sequence file of (key, FileInfo) copied by CopyFilesReducer,
 * the key being the file's path below --src or its group; with --enableBalancePlan the files spread
 * over --parallelism buckets of about equal size, one reducer each; with --enableDynamicPlan one
 * info file per source, claimed by --parallelism map tasks (JindoRecordReader, JindoMapper).
 */
public class JindoDistCp extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(JindoDistCp.class);

    /**
     * Configuration keys are case-sensitive, so these exact mixed spellings are the ones any
     * reader has to use.
     */
    private static final String PARALLELISM = "jindodistcp.copyfiles.parallelism";
    private static final String OUTPUT_CODEC = "jindoDistCp.copyfiles.reducer.outputCodec";
    private static final String GROUP_BY = "jindoDistCp.listfiles.groupByPattern";
    private static final String TARGET_SIZE = "jindoDistCp.copyfiles.reducer.targetSize";
    private static final String BALANCE_PLAN = "jindoDistCp.type.balancePlan";
    private static final String POLICY = "jindodistcp.copyfiles.policy";
    private static final String BANDWIDTH = "jindoDistCp.job.bandwidth";

    /**
     * Accepted after lowercasing, so an option value of GZ is taken as gz.
     */
    private static final List<String> CODECS = Arrays.asList(
            "keep", "none", "gz", "gzip", "snappy", "lzo", "lzop");

    /** Options that turn a boolean setting on, with that setting. */
    private static final String[][] FLAGS = {
            {"appendToLastFile", "jindoDistCp.copyFiles.appendToLastFile",
                    "append to an existing destination file (not on OSS)"},
            {"numberFiles", "jindoDistCp.copyfiles.reducer.numberFiles",
                    "put the file number before each output name"},
            {"deleteOnSuccess", "jindoDistCp.copyFiles.deleteFilesOnSuccess",
                    "delete each source file once it is copied"},
            {"enableBalancePlan", BALANCE_PLAN,
                    "spread the files over --parallelism reducers by size"}};

    private static final Options OPTIONS = new Options();

    static {
        // Every option has only a long name; the short name is null.
        addOption("src", "dir", "source folder or file (required)");
        addOption("dest", "dir", "destination folder (required)");
        addOption("parallelism", "n", "number of copying tasks (default 2)");
        addOption("outputCodec", "codec", "keep (default), none, gz, gzip, snappy, lzo or lzop");
        addOption("groupBy", "regex", "concatenate the files whose path matches, one output per "
                + "value of the pattern's groups");
        addOption("targetSize", "MiB", "with --groupBy, start a new output file past this size");
        addOption("policy", "class", "OSS storage class of the output (default standard)");
        addOption("bandwidth", "MB/s", "read at most this many MB per second in each task");
        // Flags take no argument; the third element of each entry is the help text, and the second
        // is used only in parse.
        for (String[] flag : FLAGS) {
            OPTIONS.addOption(new Option(null, flag[0], false, flag[2]));
        }
        // Not in FLAGS because it sets no boolean; parse returns it and run uses it to pick the
        // job shape.
        OPTIONS.addOption(new Option(null, "enableDynamicPlan", false,
                "map tasks take the files one by one from a shared queue"));
    }

    private static void addOption(String name, String argName, String description) {
        Option option = new Option(null, name, true, description);
        option.setArgName(argName);
        OPTIONS.addOption(option);
    }

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        boolean dynamicPlan;
        try {
            dynamicPlan = parse(args, conf);
        } catch (ParseException | IllegalArgumentException e) {
            System.err.println("JindoDistCp: " + e.getMessage());
            PrintWriter out = new PrintWriter(System.err);
            new HelpFormatter().printHelp(out, 100,
                    "Main --src <dir> --dest <dir> [options]", "", OPTIONS, 2, 2, "");
            out.flush();
            return 1;
        }

        Path src = new Path(conf.get(OptionConstants.SOURCE_DIR));
        Path dest = new Path(conf.get(OptionConstants.DEST_DIR));
        List<InputTuple> files = listFiles(conf, src, dest);
        LOG.info("Copying " + files.size() + " files from " + src + " to " + dest);

        // The work folder lives on the default file system, which may differ from both the source
        // and the destination.
        FileSystem workFs = FileSystem.get(conf);
        // The random UUID keeps concurrent runs from sharing a work folder.
        Path workDir = workFs.makeQualified(
                new Path(conf.get("hadoop.tmp.dir"), "jindodistcp-" + UUID.randomUUID()));
        try {
            Path input = new Path(workDir, "input");
            if (dynamicPlan) {
                // Each file gets its own info file; the claimed folder is set alongside it under a
                // separate key for the dynamic-plan job classes.
                writeInfoFiles(workFs, input, files);
                Path claimed = new Path(workDir, "claimed");
                workFs.mkdirs(claimed);
                conf.set("jindodistcp.copyfiles.dynamicInputPath", input.toString());
                conf.set("jindodistcp.copyfiles.renameInputPath", claimed.toString());
            } else {
                writePlan(conf, new Path(input, "plan.seq"), files);
            }

            Job job = Job.getInstance(conf, "JindoDistCp " + src + " to " + dest);
            job.setJarByClass(JindoDistCp.class);
            // A second attempt of a task would write the same destination files.
            job.setMapSpeculativeExecution(false);
            job.setReduceSpeculativeExecution(false);
            // No _SUCCESS marker among the copied files.
            job.getConfiguration().setBoolean(FileOutputCommitter.SUCCESSFUL_JOB_OUTPUT_DIR_MARKER, false);
            job.setMapOutputKeyClass(Text.class);
            job.setMapOutputValueClass(FileInfo.class);
            job.setOutputKeyClass(Text.class);
            job.setOutputValueClass(Text.class);
            job.setOutputFormatClass(CopyOutputFormat.class);
            // The job's formal output folder sits inside the work folder and is deleted with it.
            FileOutputFormat.setOutputPath(job, new Path(workDir, "output"));
            if (dynamicPlan) {
                job.setInputFormatClass(JindoFileInputFormat.class);
                job.setMapperClass(JindoMapper.class);
                // Map-only: the map tasks copy the files, so no shuffle takes place.
                job.setNumReduceTasks(0);
            } else {
                job.setInputFormatClass(SequenceFileInputFormat.class);
                FileInputFormat.setInputPaths(job, input);
                // The identity Mapper passes the plan's (key, FileInfo) pairs through, so all
                // files sharing a key reach one reduce call.
                job.setMapperClass(Mapper.class);
                job.setReducerClass(CopyFilesReducer.class);
                // Reducer count comes from --parallelism, default 2; in the balance plan the keys
                // 0 to count-1 are bucket numbers sized to this same count.
                job.setNumReduceTasks(conf.getInt(PARALLELISM, 2));
                if (conf.getBoolean(BALANCE_PLAN, false)) {
                    job.setPartitionerClass(UniformPlanPartitioner.class);
                }
            }
            // Exit code 0 on success, 1 otherwise; the finally block still removes the work
            // folder.
            return job.waitForCompletion(true) ? 0 : 1;
        } finally {
            workFs.delete(workDir, true);
        }
    }

    /**
     * Sets the job settings from the options; true for the dynamic plan. Throws on a wrong or
     * missing option.
     */
    private boolean parse(String[] args, Configuration conf) throws ParseException, IOException {
        CommandLine cmd = new GnuParser().parse(OPTIONS, args);
        // Any text that is not an option, such as a stray path, is rejected.
        if (cmd.getArgs().length > 0) {
            throw new IllegalArgumentException("Unexpected argument: " + cmd.getArgs()[0]);
        }
        if (!cmd.hasOption("src") || !cmd.hasOption("dest")) {
            throw new IllegalArgumentException("--src and --dest are required");
        }
        boolean groupBy = cmd.hasOption("groupBy");
        boolean dynamicPlan = cmd.hasOption("enableDynamicPlan");
        // Counts the chosen modes; for example, --groupBy together with --enableBalancePlan counts
        // 2 and is rejected.
        if ((groupBy ? 1 : 0) + (dynamicPlan ? 1 : 0) + (cmd.hasOption("enableBalancePlan") ? 1 : 0) > 1) {
            throw new IllegalArgumentException(
                    "--groupBy, --enableBalancePlan and --enableDynamicPlan exclude each other");
        }
        if (cmd.hasOption("targetSize") && !groupBy) {
            throw new IllegalArgumentException("--targetSize needs --groupBy");
        }

        String codec = cmd.getOptionValue("outputCodec", "keep").toLowerCase();
        if (!CODECS.contains(codec)) {
            throw new IllegalArgumentException("Unknown --outputCodec " + codec);
        }
        conf.set(OUTPUT_CODEC, codec);
        if (cmd.hasOption("parallelism")) {
            // The cast cannot overflow, because positive accepts at most nine digits.
            conf.setInt(PARALLELISM, (int) positive(cmd, "parallelism"));
        }
        if (groupBy) {
            // Compiling first rejects a bad pattern here, before any file is listed.
            conf.set(GROUP_BY, Pattern.compile(cmd.getOptionValue("groupBy")).pattern());
        }
        if (cmd.hasOption("targetSize")) {
            // Converts MiB to bytes: 64 becomes 67,108,864. Nine digits times 1,048,576 still fits
            // in a long.
            conf.setLong(TARGET_SIZE, positive(cmd, "targetSize") * 1024 * 1024);
        }
        if (cmd.hasOption("bandwidth")) {
            conf.setInt(BANDWIDTH, (int) positive(cmd, "bandwidth"));
        }
        for (String[] flag : FLAGS) {
            if (cmd.hasOption(flag[0])) {
                conf.setBoolean(flag[1], true);
            }
        }

        Path dest = new Path(cmd.getOptionValue("dest"));
        boolean oss = Utils.isOssSchema(dest.toUri().getScheme());
        if (cmd.hasOption("policy")) {
            if (!oss) {
                throw new IllegalArgumentException("--policy needs an oss:// destination");
            }
            conf.set(POLICY, cmd.getOptionValue("policy"));
        }
        // OSS output goes through magic paths and becomes visible at job commit.
        conf.setBoolean("jindoDistCp.destdir.osspath", oss);
        if (oss) {
            conf.setBoolean("fs.oss.committer.magic.enabled", true);
        }
        // Qualifying adds the destination file system's scheme and authority, and listFiles builds
        // each output path from this value.
        conf.set(OptionConstants.DEST_DIR, dest.getFileSystem(conf).makeQualified(dest).toString());

        Path src = new Path(cmd.getOptionValue("src"));
        FileSystem srcFs = src.getFileSystem(conf);
        // Only the source must exist; the destination may be new.
        if (!srcFs.exists(src)) {
            throw new IllegalArgumentException("--src " + src + " does not exist");
        }
        conf.set(OptionConstants.SOURCE_DIR, srcFs.makeQualified(src).toString());
        return dynamicPlan;
    }

    private static long positive(CommandLine cmd, String name) {
        String value = cmd.getOptionValue(name);
        // Allows one to nine digits, so signs, blanks and values above 999,999,999 fail; 0 and 000
        // fail the zero test, while 007 passes as 7.
        if (!value.matches("[0-9]{1,9}") || Long.parseLong(value) == 0) {
            throw new IllegalArgumentException("--" + name + " needs a positive number, not " + value);
        }
        return Long.parseLong(value);
    }

    /**
     * The files below src in path order, numbered from 1, each going to the same path below
     * dest. With a group pattern only the matching files, keyed by their group and going to it.
     */
    private static List<InputTuple> listFiles(Configuration conf, Path src, Path dest) throws IOException {
        FileSystem fs = src.getFileSystem(conf);
        List<FileStatus> statuses = new ArrayList<>();
        RemoteIterator<LocatedFileStatus> it = fs.listFiles(src, true);
        while (it.hasNext()) {
            statuses.add(it.next());
        }
        // Sorting by path fixes the order, and with it the UIDs numbered from 1 below.
        statuses.sort(Comparator.comparing(FileStatus::getPath));

        String groupBy = conf.get(GROUP_BY);
        Pattern pattern = groupBy == null ? null : Pattern.compile(groupBy);
        String base = src.toUri().getPath();
        List<InputTuple> files = new ArrayList<>();
        for (FileStatus status : statuses) {
            String path = status.getPath().toUri().getPath();
            // When --src is a single file, its path equals base and the key is its name; otherwise
            // the path below base, e.g. /data/a/b.txt under /data gives a/b.txt, and under the
            // root / gives data/a/b.txt.
            String key = path.equals(base) ? status.getPath().getName()
                    : path.substring(base.endsWith("/") ? base.length() : base.length() + 1);
            if (pattern != null) {
                // matches() must cover the whole URI string, scheme and authority included, so a
                // pattern usually starts with .* to cover them.
                Matcher matcher = pattern.matcher(status.getPath().toString());
                if (!matcher.matches()) {
                    continue;
                }
                // Files that share a group share a key, so one reduce call concatenates them into
                // one output.
                key = groupOf(matcher);
            }
            // The UID counts only the files kept, so UIDs stay consecutive even when the pattern
            // skips files.
            files.add(new InputTuple(files.size() + 1, key, status.getPath().toString(),
                    new Path(dest, Utils.cleanupColonsAndSlashes(key)).toString(), status.getLen()));
        }
        return files;
    }

    /**
     * The pattern's groups joined, or the whole match if it has none.
     */
    private static String groupOf(Matcher matcher) {
        if (matcher.groupCount() == 0) {
            return matcher.group();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                sb.append(matcher.group(i));
            }
        }
        return sb.toString();
    }

    /**
     * One info file per source for JindoRecordReader: UID, source, destination and size, a line
     * each.
     */
    private static void writeInfoFiles(FileSystem fs, Path dir, List<InputTuple> files) throws IOException {
        fs.mkdirs(dir);
        for (InputTuple file : files) {
            // Each info file is named by its UID, so the names in the input folder are unique.
            try (FSDataOutputStream out = fs.create(new Path(dir, String.valueOf(file.fileUID)))) {
                out.write((file.fileUID + "\n" + file.inputFileName + "\n" + file.outputFileName + "\n"
                        + file.fileSize + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The reducer input: each file under its key, or under its bucket number in the balance plan.
     */
    private static void writePlan(Configuration conf, Path plan, List<InputTuple> files) throws IOException {
        try (SequenceFile.Writer writer = SequenceFile.createWriter(conf, SequenceFile.Writer.file(plan),
                SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(FileInfo.class))) {
            if (conf.getBoolean(BALANCE_PLAN, false)) {
                // The bucket number, written as text, is the key, so each bucket's files share one
                // reduce call.
                for (UniformBucket bucket : balance(files, conf.getInt(PARALLELISM, 2))) {
                    for (InputTuple file : bucket.getFiles()) {
                        writer.append(new Text(String.valueOf(bucket.getBucketNum())), file.toFileInfo());
                    }
                }
            } else {
                for (InputTuple file : files) {
                    writer.append(new Text(file.key), file.toFileInfo());
                }
            }
        }
    }

    /**
     * Largest file first into the bucket with the fewest bytes so far.
     */
    private static PriorityQueue<UniformBucket> balance(List<InputTuple> files, int count) {
        PriorityQueue<UniformBucket> buckets = new PriorityQueue<>();
        for (int i = 0; i < count; i++) {
            buckets.add(new UniformBucket(i, 0));
        }
        List<InputTuple> bySize = new ArrayList<>(files);
        // Largest first; the sort is stable, so equal sizes keep their path order.
        bySize.sort(Comparator.comparingLong((InputTuple file) -> file.fileSize).reversed());
        for (InputTuple file : bySize) {
            // For sizes 9, 7, 5 and 3 across two buckets, 9 and 7 go to separate buckets, 5 joins
            // the bucket holding 7 (total 12), and 3 joins the bucket holding 9 (total 12).
            UniformBucket bucket = buckets.poll();
            bucket.getFiles().add(file);
            bucket.addFilesize(file.fileSize);
            buckets.add(bucket);
        }
        return buckets;
    }
}
