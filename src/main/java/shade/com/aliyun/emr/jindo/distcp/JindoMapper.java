/*
 * Copies one source file per map call to a destination named after the source, optionally
 * re-encoding it between gzip, snappy and lzo. map first loads the job settings into fields that
 * copyFiles, the stream decorators and openOutputStream then read, so those methods depend on map
 * having run. It builds the destination name from the output file's parent directory and the
 * source name. When the destination is OSS it redirects the write to a magic commit path. It then
 * streams the data through codecs chosen by file suffix, counts bytes and files in job counters,
 * and can delete sources after a clean copy.
 */
package shade.com.aliyun.emr.jindo.distcp;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.apache.hadoop.mapreduce.Mapper;

import shade.com.aliyun.emr.fs.oss.JindoOssFileSystem;
import shade.com.aliyun.emr.fs.oss.commit.magic.CommitUtilsWithMR;

public class JindoMapper extends Mapper<Text, FileInfo, Text, FileInfo> {
    private static final Log LOG = LogFactory.getLog(JindoMapper.class);

    private Configuration conf;
    private Path destDir;
    private String outputCodec;
    /**
     * Counter group and names reported through the task context; BytesExpected sums the recorded
     * source sizes while BytesCopied sums bytes handed to the destination stream.
     */
    public static String DistCp_COUNTER = "Distcp Counters";
    public static String BytesCopied = "Bytes Destination Copied";
    public static String BytesExpected = "Bytes Source Read";
    public static String FilesCopied = "Files Copied";
    private Context context;
    /**
     * Copy buffer size: 1024 * 1024 = 1048576 bytes per read.
     */
    private int bufferSize = 1024 * 1024;
    /**
     * Lower-case codec names; a source suffix outside this list is treated as plain data, and a
     * destination base name ending in one of them has that suffix replaced rather than appended
     * to.
     */
    private static final List<String> VALID_CODECS = Lists.newArrayList(
            "snappy", "gz", "lzo", "lzop", "gzip");
    private String outputSuffix;
    private boolean numberFiles;
    private boolean isDestOssPath;
    private boolean deleteOnSuccess;
    private int numTransferRetries;
    private String policy = "standard";
    private int bandwidth = -1; // megabytes, -1 means unthrottled

    @Override
    public void map(Text key, FileInfo value, Context context)
            throws IOException, InterruptedException {

        // Settings are re-read on every call and kept in fields because the helper methods below
        // read the fields, not the configuration; the outputCodec key has no default, so the job
        // has to set it.
        conf = context.getConfiguration();
        destDir = new Path(conf.get("jindodistcp.copyfiles.destDir"));
        outputCodec = conf.get("jindoDistCp.copyfiles.reducer.outputCodec").toLowerCase();
        // false
        numberFiles =
                conf.getBoolean("jindoDistCp.copyfiles.reducer.numberFiles", false);
        // true
        isDestOssPath = conf.getBoolean("jindoDistCp.destdir.osspath", true);
        // false
        deleteOnSuccess =
                conf.getBoolean("jindoDistCp.copyFiles.deleteFilesOnSuccess", false);
        // 10
        numTransferRetries =
                conf.getInt("jindoDistCp.copyfiles.mapper.numRetries", 10);
        // standard
        policy = conf.get("jindodistcp.copyfiles.policy", "standard");
        // -1
        bandwidth = conf.getInt("jindoDistCp.job.bandwidth", -1);

        this.context = context;
        // Expected bytes come from the size recorded in FileInfo, not from the file system.
        context.getCounter(DistCp_COUNTER, BytesExpected).increment(value.fileSize.get());
        context.getCounter(DistCp_COUNTER, FilesCopied).increment(1L);
        String path = new Path(value.inputFileName.toString()).toUri().getPath();
        // A plain string prefix test: with destDir "/out", a source "/out/a/b.gz" becomes
        // "/a/b.gz" before it is turned into a group id.
        if (path.startsWith(destDir.toString())){
            path = path.substring(destDir.toString().length());
        }
        String groupId = Utils.cleanupColonsAndSlashes(path);

        // groupNum stays 0 here, so getGroupIndex yields an empty index and no number is added to
        // the name.
        int groupNum = 0;
        Path finalPath = null;
        Path tmpPath;
        outputSuffix = determineOutputSuffix(value);
        Path parentDir = new Path(value.outputFileName.toString()).getParent();
        // The destination sits in the parent directory of outputFileName and carries the name
        // built by makeFinalPath.
        tmpPath = new Path(makeFinalPath(value.fileUID.get(), parentDir.toString(), groupId, getGroupIndex(groupNum)));
        // On OSS the data goes to the magic path that CommitUtilsWithMR derives from tmpPath and
        // destDir; other file systems write tmpPath directly.
        if (isDestOssPath) {
            finalPath = CommitUtilsWithMR.toCopyMagicPath(tmpPath, destDir, context);
        } else {
            finalPath = tmpPath;
        }

        // Empty sources are written straight to tmpPath, bypassing the magic path even on OSS.
        if (value.fileSize.get() == 0) {
            copyFiles(Lists.newArrayList(value), tmpPath);
        } else {
            copyFiles(Lists.newArrayList(value), finalPath);
        }
    }

    /**
     * Same loop as copyStream, but reading through the ThrottledInputStream built in copyFiles;
     * progress is reported per buffer and any failure, runtime ones included, comes back as an
     * IOException with the cause attached.
     */
    private long copyThrottledStream(ThrottledInputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesCopied = 0;
        try {
            byte[] buffer = new byte[getBufferSize()];
            int len;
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
     * The destination stream is opened and encoded once, then every input in the list is decoded
     * and copied into it in order; map passes a single-element list, so one source yields one
     * destination. Closing the encoding stream at the end of the try block finishes the compressed
     * output.
     */
    private void copyFiles(List<FileInfo> inputFiles, Path outputFile) throws IOException {
        try (OutputStream outputStream = decorateOutputStream(openOutputStream(outputFile), outputFile)) {
            for (FileInfo inputFile : inputFiles) {
                Path inputFilePath = new Path(inputFile.inputFileName.toString());
                try (InputStream rawStream = openInputStream(inputFilePath);
                     InputStream inputStream = decorateInputStream(rawStream, inputFilePath)) {
                    LOG.info("Starting download of " + inputFile.inputFileName + " to " + outputFile);
                    long bytesCopied = 0;
                    if (bandwidth != -1) {
                        LOG.info("Throttled InputStream " + bandwidth);
                        // bandwidth is in megabytes per second here, e.g. 10 gives 10 * 1024 *
                        // 1024 = 10485760 bytes.
                        bytesCopied = copyThrottledStream(new ThrottledInputStream(
                                inputStream, bandwidth * 1024L * 1024), outputStream);
                    } else {
                        LOG.info("normal InputStream");
                        bytesCopied = copyStream(inputStream, outputStream);
                    }

                    // bytesCopied counts bytes written to the encoding stream, so for a gz source
                    // copied as snappy it is the decompressed length, not the destination file
                    // size.
                    context.getCounter(DistCp_COUNTER, BytesCopied).increment(bytesCopied);
                    LOG.info("Copied " + bytesCopied + " bytes");
                }
                LOG.info("Finished downloading " + inputFile.inputFileName);
            }
        }

        // Reached only when every copy and the output close finished without an exception.
        if (shouldDeleteOnSuccess())
            deleteOnSuccess(inputFiles);
    }

    /**
     * A failed delete is logged and skipped, so the task still succeeds while that source remains.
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
     * Makes up to numTransferRetries attempts: with 10, the tenth IOException is rethrown; with 0
     * or less the first one is. A false result from delete is returned at once without a retry.
     */
    private boolean deleteWithRetries(Path file, boolean recursive) throws IOException {
        int retriesRemaining = getNumTransferRetries();
        while (true) {
            try {
                FileSystem outFs = file.getFileSystem(getConf());
                return outFs.delete(file, recursive);
            } catch (IOException e) {
                --retriesRemaining;
                LOG.warn("Exception raised while attempting to delete=" + file + " numRetriesRemaining=" +
                        retriesRemaining, e);
                if (retriesRemaining <= 0) {
                    throw e;
                }
            }
        }
    }

    public int getNumTransferRetries() {
        return numTransferRetries;
    }

    public boolean shouldDeleteOnSuccess() {
        return deleteOnSuccess;
    }

    /**
     * Index 0 gives an empty string, any other number its decimal text, e.g. 2 gives "2".
     */
    private String getGroupIndex(int groupNum) {
        if (groupNum == 0) {
            return "";
        }
        return Integer.toString(groupNum);
    }

    /**
     * Takes the last "/"-separated segment of groupId as the base name, prefixes fileUid when
     * numberFiles is set, and builds the suffix as groupIndex plus "." plus outputSuffix, or
     * groupIndex alone when there is no outputSuffix. Example: fileUid 7, numberFiles true,
     * groupId "a/log.gz", outputSuffix "snappy" gives base "7log.gz" and suffix ".snappy", which
     * goes to replaceSuffix because "gz" is listed; a base "7log.txt" would have it appended
     * instead.
     */
    private String makeFinalPath(long fileUid, String finalDir, String groupId, String groupIndex) {
        String[] groupIds = groupId.split("/");
        groupId = groupIds[groupIds.length - 1];
        if (numberFiles) {
            groupId = fileUid + groupId;
        }
        String suffix;
        if (!Strings.isNullOrEmpty(outputSuffix))
            suffix = groupIndex + "." + outputSuffix;
        else
            suffix = groupIndex;
        String groupIdSuffix = Utils.getSuffix(groupId);
        if (!Strings.isNullOrEmpty(groupIdSuffix) && VALID_CODECS.contains(groupIdSuffix)) {
            return finalDir + "/" + Utils.replaceSuffix(groupId, suffix);
        } else {
            return finalDir + "/" + Utils.appendSuffix(groupId, suffix);
        }
    }

    /**
     * "keep" reuses the source's own lower-cased suffix when it is a listed codec and otherwise
     * none, "none" gives no suffix, and any other setting becomes the suffix as it stands, e.g.
     * "gzip" gives "gzip", without a check against VALID_CODECS.
     */
    private String determineOutputSuffix(FileInfo fileInfo) {
        if ("keep".equalsIgnoreCase(outputCodec)) {
            String currentSuffix = Utils.getSuffix(fileInfo.inputFileName.toString()).toLowerCase();
            if (!VALID_CODECS.contains(currentSuffix)) {
                return null;
            }
            return currentSuffix;
        } else if ("none".equalsIgnoreCase(outputCodec)) {
            return null;
        } else {
            return outputCodec.toLowerCase();
        }
    }

    public void progress() {
        context.progress();
    }

    public Configuration getConf() {
        return conf;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Copies buffer by buffer until read returns 0 or -1, calling progress after each write so the
     * framework sees the task as active during long copies; any exception is rethrown as an
     * IOException.
     */
    private long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesCopied = 0;
        try {
            byte[] buffer = new byte[getBufferSize()];
            int len;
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
     * The decoder is chosen from the source file's own suffix. With "keep" the bytes pass through
     * untouched, and decorateOutputStream then writes them untouched as well; otherwise a gz,
     * snappy or lzo source is decompressed and anything else passes through raw.
     */
    public InputStream decorateInputStream(InputStream inputStream, Path inputFilePath) throws IOException {
        String suffix = Utils.getSuffix(inputFilePath.getName()).toLowerCase();
        if ("keep".equals(outputCodec)) {
            return inputStream;
        } else if ("gz".equals(suffix) || "gzip".equals(suffix)) {
            // The gzip branch wraps the raw stream in ByteCounterInputStream, given the source
            // length from getFileStatus, which costs one extra metadata call per gz file.
            FileSystem inputFs = inputFilePath.getFileSystem(conf);
            return new GZIPInputStream(new ByteCounterInputStream(inputStream, inputFs.getFileStatus(inputFilePath).getLen()));
        } else if ("snappy".equals(suffix)) {
            SnappyCodec codec = new SnappyCodec();
            codec.setConf(getConf());
            return codec.createInputStream(inputStream);
        } else if ("lzop".equals(suffix) || "lzo".equals(suffix)) {
            LzopCodec codec = new LzopCodec();
            codec.setConf(getConf());
            return codec.createInputStream(inputStream);
        } else {
            return inputStream;
        }
    }

    public InputStream openInputStream(Path inputFilePath) throws IOException {
        FileSystem inputFs = inputFilePath.getFileSystem(conf);
        return inputFs.open(inputFilePath);
    }

    /**
     * The encoder is chosen from the destination name, whose suffix makeFinalPath derived from
     * outputSuffix; a name with no listed suffix is written uncompressed.
     */
    public OutputStream decorateOutputStream(OutputStream outputStream, Path outputFilePath) throws IOException {
        String suffix = Utils.getSuffix(outputFilePath.getName()).toLowerCase();
        if ("keep".equals(outputCodec)) {
            return outputStream;
        } else if ("gz".equals(suffix) || "gzip".equals(suffix)) {
            return new GZIPOutputStream(outputStream);
        } else if ("lzo".equals(suffix) || "lzop".equals(suffix)) {
            LzopCodec codec = new LzopCodec();
            codec.setConf(getConf());
            return codec.createOutputStream(outputStream);
        } else if ("snappy".equals(suffix)) {
            SnappyCodec codec = new SnappyCodec();
            codec.setConf(getConf());
            return codec.createOutputStream(outputStream);
        } else {
            return outputStream;
        }
    }

    /**
     * Hadoop's create(Path) overwrites an existing file; any policy other than "standard" requires
     * the destination file system to be a JindoOssFileSystem, or the cast fails.
     */
    public OutputStream openOutputStream(Path outputFilePath) throws IOException {
        OutputStream outputStream;
        FileSystem outputFs = outputFilePath.getFileSystem(conf);
        if (!Utils.isOssSchema(outputFilePath.getFileSystem(conf).getUri().getScheme()) && outputFs.exists(outputFilePath)) {
        }
        if (!"standard".equals(policy)) {
            LOG.info("using policy " + policy);
            JindoOssFileSystem jindoFileSystem = (JindoOssFileSystem) outputFs;
            outputStream = jindoFileSystem.create(outputFilePath, policy);
        } else {
            outputStream = outputFs.create(outputFilePath);
        }
        return outputStream;
    }
}
