package shade.com.aliyun.emr.jindo.distcp;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * One file of the copy plan: its UID, source path, destination name and size, serialized in that
 * order.
 */
public class FileInfo extends WritableStruct implements Cloneable {
    LongWritable fileUID = new LongWritable();
    Text inputFileName = new Text();
    Text outputFileName = new Text();
    LongWritable fileSize = new LongWritable();

    /**
     * The framework builds empty instances with this constructor, then fills them by reading.
     */
    public FileInfo() {
    }

    public FileInfo(long fileUID, String inputFileName, String outputFileName, long fileSize) {
        this.fileUID.set(fileUID);
        this.inputFileName.set(inputFileName);
        this.outputFileName.set(outputFileName);
        this.fileSize.set(fileSize);
    }

    @Override
    public Writable[] getFields() {
        // This order is the serialized order. Writing and reading both go through it, so it must
        // not change.
        return new Writable[]{fileUID, inputFileName, outputFileName, fileSize};
    }

    /**
     * A copy that keeps its values when the framework refills this instance with the next record.
     */
    @Override
    public FileInfo clone() {
        return new FileInfo(fileUID.get(), inputFileName.toString(), outputFileName.toString(),
                fileSize.get());
    }
}
