/*
 * Copies the files named by incoming FileInfo records to destination files, decompressing each
 * input by its suffix and compressing the output by the output name's suffix. setup loads all
 * settings and must run before reduce, which keeps the context that progress and the byte counter
 * use. reduce picks a layout: one output per file named from the input path (balance plan),
 * size-bounded batches per group key (group pattern), or one output per file named from the group
 * key. For an OSS destination, non-empty outputs go to the path from
 * CommitUtilsWithMR.toCopyMagicPath. determineOutputSuffix sets the shared outputSuffix field,
 * which makeFinalPath then reads.
 */
package shade.com.aliyun.emr.jindo.distcp;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapreduce.Reducer;

import shade.com.aliyun.emr.fs.oss.JindoOssFileSystem;
import shade.com.aliyun.emr.fs.oss.commit.magic.CommitUtilsWithMR;

public class CopyFilesReducer extends Reducer<Text, FileInfo, Text, Text> {
  private static final Log LOG = LogFactory.getLog(CopyFilesReducer.class);
  /**
   * Codec names recognized as file suffixes, both when keeping the input's codec and when
   * makeFinalPath decides whether to replace or append a suffix; the check is case-sensitive.
   */
  private static final List<String> validCodecs = Lists.newArrayList(
      "snappy", "gz", "lzo", "lzop", "gzip");

  private Reducer<Text, FileInfo, Text, Text>.Context context;

  private int bufferSize;
  private Configuration conf;
  private Path destDir;
  private boolean deleteOnSuccess;
  private int numTransferRetries;
  /**
   * Lower-cased in setup, so the exact comparisons with "keep" below match any case; it holds
   * "keep", "none" or a codec name that becomes the output suffix.
   */
  private String outputCodec;
  private String outputSuffix;
  private boolean appendToLastFile;
  private boolean group;
  private boolean numberFiles;
  private long targetSize;
  private boolean isDestOssPath;
  private boolean enableBalancePlan = false;
  private String policy = "standard";

  public static  String DistCp_COUNTER = "Distcp Counters";
  public static  String BytesCopied = "Bytes Destination Copied";

  /**
   * -1 means unthrottled; any other value is a rate in MB/s.
   */
  private int bandwidth = -1;

  public boolean shouldDeleteOnSuccess() {
    return this.deleteOnSuccess;
  }

  @Override
  protected void setup(Reducer<Text, FileInfo, Text, Text>.Context context)
      throws IOException, InterruptedException {
    this.conf = context.getConfiguration();
    this.destDir = new Path(conf.get("jindodistcp.copyfiles.destDir"));

    this.bufferSize = conf.getInt("jindoDistCp.copyfiles.mapper.bufferSize", 1048576);
    this.deleteOnSuccess = (conf.getBoolean("jindoDistCp.copyFiles.deleteFilesOnSuccess", false));
    this.numTransferRetries = conf.getInt("jindoDistCp.copyfiles.mapper.numRetries", 10);
    // The codec key is required: without it, toLowerCase runs on null and setup throws.
    this.outputCodec = conf.get("jindoDistCp.copyfiles.reducer.outputCodec").toLowerCase();
    this.appendToLastFile = conf.getBoolean("jindoDistCp.copyFiles.appendToLastFile", false);
    this.numberFiles = conf.getBoolean("jindoDistCp.copyfiles.reducer.numberFiles", false);
    // Only the presence of a group pattern matters here; it switches reduce to size-bounded
    // batching.
    this.group = conf.get("jindoDistCp.listfiles.groupByPattern", null) != null;
    // The default of Long.MAX_VALUE puts all files of a group key into one batch.
    this.targetSize = conf.getLong("jindoDistCp.copyfiles.reducer.targetSize", Long.MAX_VALUE);
    this.isDestOssPath = conf.getBoolean("jindoDistCp.destdir.osspath", true);
    this.enableBalancePlan = conf.getBoolean("jindoDistCp.type.balancePlan", false);
    this.policy = conf.get("jindodistcp.copyfiles.policy", "standard");
    this.bandwidth = conf.getInt("jindoDistCp.job.bandwidth", -1);
  }

  @Override
  protected void reduce(Text groupKey, Iterable<FileInfo> fileInfos,
      Reducer<Text, FileInfo, Text, Text>.Context context) throws IOException, InterruptedException {
    // Kept for progress() and the byte counter in copyFiles, which run during this call.
    this.context = context;
    if (enableBalancePlan) {
      for (FileInfo fileInfo : fileInfos) {
          Path  finalPath = null;
          String path = new Path(fileInfo.inputFileName.toString()).toUri().getPath();
          // strip the destination dir prefix if present
          if (path.startsWith(destDir.toString())) {
            path = path.substring(destDir.toString().length());
          }
          String groupId = Utils.cleanupColonsAndSlashes(path);
          // Stays 0, so getGroupIndex adds no index to the name.
          int groupNum = 0;
          // Must be set before makeFinalPath, which reads outputSuffix to build the file name.
          this.outputSuffix = determineOutputSuffix(fileInfo);

          // The output goes in the same directory as the record's output path, under a name built
          // from the group id.
          Path parentDir = new Path(fileInfo.outputFileName.toString()).getParent();
          Path tmpPath = new Path(makeFinalPath(fileInfo.fileUID.get(),
                  parentDir.toString(), groupId, getGroupIndex(groupNum)));
          // convert to tmp path
          if (isDestOssPath) {
            finalPath = CommitUtilsWithMR.toCopyMagicPath(tmpPath, destDir, context);
          } else {
            finalPath = tmpPath;
          }
          // For empty file, copy directly into destination
          if (fileInfo.fileSize.get() == 0) {
            copyFiles(Lists.newArrayList(fileInfo), tmpPath);
          } else {
            copyFiles(Lists.newArrayList(fileInfo), finalPath);
          }
      }
    } else {
      // All files of this key share the group id; makeFinalPath keeps only the text after its last
      // slash.
      String groupId = Utils.cleanupColonsAndSlashes(groupKey.toString());
      int groupNum = 0;
      long curSize = 0L;
      List<FileInfo> curFiles = new ArrayList<>();
      // With a group pattern, files of a group are batched by target size
      if (group) {
        // Path of the current batch; it is set when a batch's first file arrives and used when
        // that batch is flushed.
        Path  finalPath = null;
        for (FileInfo fileInfo : fileInfos) {
          curSize += fileInfo.fileSize.get();
          // A file that pushes a non-empty batch over targetSize flushes it and starts the next
          // batch. Example: target 100, sizes 60, 50, 30: [60], then [50, 30].
          if (curSize > this.targetSize && !curFiles.isEmpty()) {
            // The flush must happen before the new file is added, so it still uses the previous
            // batch's path.
            copyFiles(curFiles, finalPath);
            curSize = fileInfo.fileSize.get();
            curFiles = new ArrayList<>();
          }
          // The framework refills the same value object, so a copy is kept.
          curFiles.add(fileInfo.clone());
          // Only a batch's first file computes the path; later files join that file's output.
          if (curFiles.size() > 1) {
            continue;
          }
          // Incremented before use, so batch indexes start at 1; each batch gets a new path.
          groupNum++;
          this.outputSuffix = determineOutputSuffix(fileInfo);
          Path parentDir = new Path(fileInfo.outputFileName.toString()).getParent();
          Path tmpPath = new Path(makeFinalPath(fileInfo.fileUID.get(),
                  parentDir.toString(), groupId, getGroupIndex(groupNum)));
          // convert to tmp path
          if (isDestOssPath) {
            finalPath = CommitUtilsWithMR.toCopyMagicPath(tmpPath, destDir, context);
          } else {
            finalPath = tmpPath;
          }
        }
        // Flushes the last batch, which the loop leaves unwritten.
        if (!curFiles.isEmpty()) {
          copyFiles(curFiles, finalPath);
        }
      } else{
        // Without a group pattern each file is copied to its own output, named from the group key
        // with groupNum 0, so no index.
        for (FileInfo fileInfo : fileInfos) {

          Path  finalPath = null;
          this.outputSuffix = determineOutputSuffix(fileInfo);
          Path parentDir = new Path(fileInfo.outputFileName.toString()).getParent();
          Path tmpPath = new Path(makeFinalPath(fileInfo.fileUID.get(),
                  parentDir.toString(), groupId, getGroupIndex(groupNum)));
          // convert to tmp path
          if (isDestOssPath) {
            finalPath = CommitUtilsWithMR.toCopyMagicPath(tmpPath, destDir, context);
          } else {
            finalPath = tmpPath;
          }

         // For empty file, copy directly into destination
          if (fileInfo.fileSize.get() == 0) {
            copyFiles(Lists.newArrayList(fileInfo), tmpPath);
          } else {
            copyFiles(Lists.newArrayList(fileInfo), finalPath);
          }
        }
    }
  }
    // Logged once per reduce call, after all of its files are copied.
    LOG.info("dest dir is oss " +  isDestOssPath);
  }

  public Configuration getConf() {
    return this.conf;
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  public void progress() {
    this.context.progress();
  }

  public int getNumTransferRetries() {
    return this.numTransferRetries;
  }

  /**
   * 0 gives an empty index, so only group-pattern batches, which count from 1, carry a number in
   * the name.
   */
  private String getGroupIndex(int groupNum) {
    if (groupNum == 0) {
      return "";
    }
    return Integer.toString(groupNum);
  }

  /**
   * Returns the number of bytes read from the decorated input, which for a compressed source is
   * the decompressed size. Calling progress() for each chunk reports liveness to the framework
   * during long copies; any failure is rethrown as an IOException.
   */
  private long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    long bytesCopied = 0;
    try {
      int len = 0;
      byte[] buffer = new byte[getBufferSize()];

      while ((len = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, len);
        progress();
        bytesCopied += len;
      }
    } catch (Exception e) {
      throw new IOException("Exception raised while copying data file", e);
    }
    return bytesCopied;
  }

  /**
   * Same loop and byte count as copyStream, reading through the ThrottledInputStream built in
   * copyFiles.
   */
  private long copyThrottledStream(ThrottledInputStream inputStream, OutputStream outputStream) throws IOException {
    long bytesCopied = 0;
    try {
      int len = 0;
      byte[] buffer = new byte[getBufferSize()];

      while ((len = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, len);
        progress();
        bytesCopied += len;
      }
    } catch (Exception e) {
      throw new IOException("Exception raised while copying data file", e);
    }
    return bytesCopied;
  }

  /**
   * Concatenates all inputFiles in order into one output file, opening and closing each input in
   * turn. The output is closed before any deletion, so sources are removed only after the whole
   * batch was written and closed without an exception; the counter grows by each file's copied
   * byte count.
   */
  private void copyFiles(List<FileInfo> inputFiles,  Path outputFile) throws IOException {
    try (OutputStream outputStream = decorateOutputStream(openOutputStream(outputFile), outputFile)) {
      for (FileInfo inputFile : inputFiles) {
        Path inputFilePath = new Path(inputFile.inputFileName.toString());
        try (InputStream rawStream = openInputStream(inputFilePath);
            InputStream inputStream = decorateInputStream(rawStream, inputFilePath)) {
          LOG.info("Starting download of " + inputFile.inputFileName + " to " + outputFile);
          long bytesCopied = 0;
          if (bandwidth != -1) {
            LOG.info("Throttled InputStream " + bandwidth);
            // bandwidth is in MB/s; for example, 10 gives 10*1024*1024 = 10485760 bytes/s.
            ThrottledInputStream throttledStream = new ThrottledInputStream(inputStream, bandwidth * 1024L * 1024);
            bytesCopied = copyThrottledStream(throttledStream, outputStream);
          } else {
            LOG.info("normal InputStream");
            bytesCopied = copyStream(inputStream, outputStream);
          }
          context.getCounter(DistCp_COUNTER, BytesCopied).increment(bytesCopied);
          LOG.info("Copied " + bytesCopied + " bytes");
        }
        LOG.info("Finished downloading " + inputFile.inputFileName);
      }
    }

    if (shouldDeleteOnSuccess()) {
      deleteOnSuccess(inputFiles);
    }
  }

  /**
   * A failed delete is logged and skipped, so it does not fail the task after a successful copy.
   */
  private void deleteOnSuccess(List<FileInfo> inputFiles) {
    for (FileInfo inputFile : inputFiles) {
      LOG.info("Deleting " + inputFile.inputFileName);
      Path inPath = new Path(inputFile.inputFileName.toString());
      try {
        deleteWithRetries(inPath, false);
      } catch (IOException e) {
        LOG.error("Failed to delete file " + inputFile.inputFileName + ". Skipping.", e);
      }
    }
  }

  /**
   * Makes up to numTransferRetries attempts and returns the delete result; with 10, the tenth
   * IOException is rethrown. With a setting of 0 or less, the first failure is rethrown.
   */
  private boolean deleteWithRetries(Path file, boolean recursive) throws IOException {
    int retriesRemaining = getNumTransferRetries();
    do {
      try {
        FileSystem outFs = file.getFileSystem(getConf());
        return outFs.delete(file, recursive);
      } catch (IOException e) {
        retriesRemaining--;
        LOG.warn("Exception raised while attempting to delete=" + file + " numRetriesRemaining="
            + retriesRemaining, e);
        if (retriesRemaining <= 0) {
          throw e;
        }
      }
    } while (true);
  }

  /**
   * Example: with "keep", input "a.GZ" gives "gz" and "a.txt" gives null; "none" gives null; any
   * other setting is returned as is, without checking it against validCodecs.
   */
  private String determineOutputSuffix(FileInfo fileInfo) {
    if ("keep".equalsIgnoreCase(outputCodec)) {
      String currentSuffix = Utils.getSuffix(fileInfo.inputFileName.toString()).toLowerCase();
      if (!validCodecs.contains(currentSuffix)) {
        return null;
      }
      return currentSuffix;
    }
    if ("none".equalsIgnoreCase(outputCodec)) {
      return null;
    }
    return this.outputCodec.toLowerCase();
  }

  /**
   * Builds finalDir/name from the group id's last segment, prefixed by fileUid when numberFiles is
   * set, then groupIndex, followed by "." and outputSuffix when there is one. For groupIndex "2"
   * and outputSuffix "gz" the suffix passed on is "2.gz"; when the name already ends in a codec
   * from validCodecs that suffix is replaced, otherwise it is appended.
   */
  private String makeFinalPath(long fileUid, String finalDir, String groupId,
      String groupIndex) {
    // groupId may contain /, keep only the last segment
    String[] groupIds = groupId.split("/");
    groupId = groupIds[groupIds.length -1];
    if (this.numberFiles) {
      groupId = fileUid + groupId;
    }

    String suffix;
    if (!Strings.isNullOrEmpty(this.outputSuffix)) {
      suffix = groupIndex + "." + this.outputSuffix;
    } else {
      suffix = groupIndex;
    }
    String groupIdSuffix = Utils.getSuffix(groupId);
    if (!Strings.isNullOrEmpty(groupIdSuffix) && validCodecs.contains(groupIdSuffix)) {
      return finalDir + "/" + Utils.replaceSuffix(groupId, suffix);
    }
    return finalDir + "/" + Utils.appendSuffix(groupId, suffix);
  }

  /**
   * Decompresses by the input file's suffix, so a compressed source is read decompressed and then
   * recompressed by decorateOutputStream; with "keep" the raw bytes pass through unchanged. An
   * input with any other suffix is returned unwrapped.
   */
  public InputStream decorateInputStream(InputStream inputStream, Path inputFilePath)
      throws IOException {
    Configuration conf = getConf();
    String suffix = Utils.getSuffix(inputFilePath.getName()).toLowerCase();

    if (outputCodec.equals("keep")) {
      return inputStream;
    }

    if ("gz".equals(suffix) || "gzip".equals(suffix)) {
      // use byte counter here or GZIPInputStream would read data into buffer
      // read bytesCopied > tmpFile.len
      FileSystem inputFs = inputFilePath.getFileSystem(conf);
      return new GZIPInputStream(new ByteCounterInputStream(inputStream, inputFs.getFileStatus(
          inputFilePath).getLen()));
    } else if ("snappy".equals(suffix)) {
      SnappyCodec codec = new SnappyCodec();
      codec.setConf(getConf());
      return codec.createInputStream(inputStream);
    } else if ("lzop".equals(suffix) || "lzo".equals(suffix)) {
      LzopCodec codec = new LzopCodec();
      codec.setConf(getConf());
      return codec.createInputStream(inputStream);
    }
    return inputStream;
  }

  public InputStream openInputStream(Path inputFilePath) throws IOException {
    FileSystem inputFs = inputFilePath.getFileSystem(conf);
    return inputFs.open(inputFilePath);
  }

  /**
   * Compresses by the output file name's suffix, which makeFinalPath derived from outputSuffix;
   * with "keep", or an unknown suffix, bytes are written as they arrive.
   */
  public OutputStream decorateOutputStream(OutputStream outputStream, Path outputFilePath)
      throws IOException {
    Configuration conf = getConf();
    String suffix = Utils.getSuffix(outputFilePath.getName()).toLowerCase();

    if ("keep".equals(outputCodec)) {
      return outputStream;
    }

    if ("gz".equals(suffix) || "gzip".equals(suffix)) {
      return new GZIPOutputStream(outputStream);
    } else if ("lzo".equals(suffix) || "lzop".equals(suffix)) {
      LzopCodec codec = new LzopCodec();
      codec.setConf(conf);
      return codec.createOutputStream(outputStream);
    } else if ("snappy".equals(suffix)) {
      SnappyCodec codec = new SnappyCodec();
      codec.setConf(conf);
      return codec.createOutputStream(outputStream);
    }
    return outputStream;
  }

  /**
   * Appends only when the destination is not OSS, the file already exists and appendToLastFile is
   * set. A policy other than "standard" requires the output file system to be a
   * JindoOssFileSystem, since it is cast without a check; otherwise a plain create is used, which
   * overwrites an existing file.
   */
  public OutputStream openOutputStream(Path outputFilePath) throws IOException {
    FileSystem outputFs = outputFilePath.getFileSystem(conf);
    OutputStream outputStream;
    if (!Utils.isOssSchema(outputFilePath.getFileSystem(conf).getUri().getScheme())
            && outputFs.exists(outputFilePath) && appendToLastFile) {
      outputStream = outputFs.append(outputFilePath);
    } else if (!"standard".equals(policy)) {
      LOG.info("using policy " + policy);
      JindoOssFileSystem jindoFileSystem = (JindoOssFileSystem) outputFs;
      outputStream = jindoFileSystem.create(outputFilePath, policy);
    } else {
      outputStream = outputFs.create(outputFilePath);
    }
    return outputStream;
  }
}
