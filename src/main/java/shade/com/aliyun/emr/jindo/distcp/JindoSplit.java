package shade.com.aliyun.emr.jindo.distcp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * The slot [start, end) of one map task of the dynamic plan; the work itself comes from the shared
 * queue of info files, so the split carries no data location.
 */
public class JindoSplit extends InputSplit implements Writable {
    private long start;
    private long end;

    /**
     * The framework creates the split with this constructor and then fills it through readFields.
     */
    public JindoSplit() {
    }

    public JindoSplit(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public long getLength() {
        // This is the width of the slot, end minus start, not a byte count.
        return end - start;
    }

    @Override
    public String[] getLocations() {
        return new String[0];
    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        // readFields must read the fields in this same order: start, then end.
        dataOutput.writeLong(start);
        dataOutput.writeLong(end);
    }

    @Override
    public void readFields(DataInput dataInput) throws IOException {
        start = dataInput.readLong();
        end = dataInput.readLong();
    }
}
