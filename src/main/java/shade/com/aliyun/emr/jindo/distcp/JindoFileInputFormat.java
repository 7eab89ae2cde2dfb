/*
 * Input format that ignores input files when splitting: getSplits makes a fixed number of
 * JindoSplit objects from the parallelism setting, and createRecordReader reads each split with a
 * JindoRecordReader.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoFileInputFormat extends FileInputFormat<Text, FileInfo> {

    private static final Logger LOG = LoggerFactory.getLogger(JindoFileInputFormat.class);

    //默认不能拆分
    @Override
    protected boolean isSplitable(JobContext context, Path filename) {
        return false;
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException {
        // Defaults to 2; 0 or a negative value yields no splits. Split i is built with i and i+1,
        // so 3 gives (0,1), (1,2) and (2,3).
        int mapperNum = context.getConfiguration().getInt("jindodistcp.copyfiles.parallelism", 2);
        LOG.info("jindodistcp fileInputFormat parallelism = " + mapperNum);
        ArrayList<InputSplit> splits = new ArrayList<>();
        // [i, i+1]
        for (int i = 0; i < mapperNum; i++) {
            splits.add(new JindoSplit(i, i+1));
        }
        return splits;
    }

    //返回一个reader
    @Override
    public RecordReader<Text, FileInfo> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // Initialized at creation, so the reader is ready before it is returned.
        JindoRecordReader recordReader = new JindoRecordReader();
        recordReader.initialize(split, context);
        return recordReader;
    }
}
