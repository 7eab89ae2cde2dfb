/*
 * Hands out copy tasks by pulling info files from a shared directory rather than from the split.
 * initialize resolves the pending directory, the claimed directory and their file system. Each
 * nextKeyValue lists the pending directory, claims one info file by renaming it into the claimed
 * directory, and loads its four lines into the key and value. Several readers can draw from the
 * same directory, and a reader stops once it can claim no file.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class JindoRecordReader extends RecordReader<Text, FileInfo> {
    private JindoSplit split;
    private Text key = new Text();
    private FileInfo value = new FileInfo();
    private static final Log log = LogFactory.getLog(JindoRecordReader.class);
    private Path hdfsPath;
    private Path renamePath;
    private FileSystem fileSystem;
    private Long fileUID;
    private String inputFileName;
    private String outputFileName;
    private Long fileSize;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
            throws IOException, InterruptedException {
        // The split is stored, but records come from the directory named by
        // jindodistcp.copyfiles.dynamicInputPath.
        this.split = (JindoSplit) split;
        hdfsPath = new Path(context.getConfiguration().get("jindodistcp.copyfiles.dynamicInputPath"));
        renamePath = new Path(context.getConfiguration().get("jindodistcp.copyfiles.renameInputPath"));
        // renamePath is renamed into through this same file system, which is resolved from the
        // pending directory.
        fileSystem = FileSystem.get(hdfsPath.toUri(), context.getConfiguration());
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // The directory is listed afresh on every call, so files claimed by other readers in
        // between drop out; if every rename fails the loop ends and the call returns false.
        FileStatus[] fileStatus = fileSystem.listStatus(hdfsPath);
        if (fileStatus.length != 0) {
            for (FileStatus file : fileStatus) {
                Path filePath =  file.getPath();
                // claim the info file by moving it; only one reader's rename succeeds
                if (fileSystem.rename(filePath, renamePath)) {
                    String[] array = filePath.getName().split("/");
                    // Renaming into renamePath leaves the file at renamePath/<base name>, which is
                    // where it is then read from.
                    Path tmpPath = new Path(renamePath.toString() + "/" + array[array.length - 1]);

                    loadPath(tmpPath);

                    // The key is the file UID as text; JindoMapper copies from the value alone and
                    // the job has no reducers.
                    key.set(fileUID.toString());
                    // A new FileInfo is built per record, so a value returned earlier is not
                    // changed by later calls, whereas key is the same Text reset each time.
                    value = new FileInfo(fileUID, inputFileName, outputFileName, fileSize.longValue());

                    return true;
                }
            }
        }
        log.info("list file is empty");
        return false;
    }

    /**
     * Reads the file UID, input name, output name and size, one per line, from an info file.
     */
    public void loadPath(Path path) throws IOException {
        log.info("loadPath with " + path);
        FSDataInputStream in = fileSystem.open(path);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        // Lines are read as UID, input name, output name, size; a missing or non-numeric UID or
        // size line throws NumberFormatException.
        fileUID = Long.valueOf(br.readLine());
        inputFileName = br.readLine();
        outputFileName = br.readLine();
        fileSize = Long.valueOf(br.readLine());

        br.close();
    }

    @Override
    public Text getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public FileInfo getCurrentValue() throws IOException, InterruptedException {
        return value;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        return 0.0f;
    }

    @Override
    public void close() throws IOException {

    }
}
