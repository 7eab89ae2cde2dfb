/*
 * Hadoop data input stream over an FSFilterInputStream, which the proxy file system's open returns
 * when it wraps a stream.
 */
package shade.com.aliyun.emr.fs.proxy;

import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSFilterInputStream;
import org.apache.hadoop.fs.FSInputStream;

/**
 * Wrap JindoInputStream.
 */
public class JindoDataInputStream extends FSDataInputStream {
    public JindoDataInputStream(FSFilterInputStream ffis) {
        super(ffis);
    }

    private FSInputStream getFSInputStream() {
        if (in instanceof FSFilterInputStream) {
            return ((FSFilterInputStream) in).getWrappedStream();
        }
        return (FSInputStream) in;
    }

    /**
     * Returns the direct inner stream without unwrapping it further.
     */
    @Override
    public InputStream getWrappedStream() {
        return in;
    }
}
