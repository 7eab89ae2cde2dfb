package shade.com.aliyun.emr.jindo.distcp;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;

public class UniformPlanPartitioner extends HashPartitioner<Text, FileInfo> {
    @Override
    public int getPartition(Text key, FileInfo fileInfo, int numReduceTasks) {
        // The key, a bucket number of the balance plan, must parse as an int; a negative key
        // yields a negative partition.
        return Integer.valueOf(key.toString()) % numReduceTasks;
    }
}
