/*
 * Serializes a record by walking getFields in order for both write and readFields, so subclasses
 * must return the same fields in the same order each time for data to read back correctly.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

abstract class WritableStruct implements Writable {

    abstract public Writable[] getFields();

    @Override
    public void readFields(DataInput dataInput) throws IOException {
        for (Writable f : getFields()) {
            f.readFields(dataInput);
        }
    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        for (Writable f : getFields()) {
            f.write(dataOutput);
        }
    }
}
