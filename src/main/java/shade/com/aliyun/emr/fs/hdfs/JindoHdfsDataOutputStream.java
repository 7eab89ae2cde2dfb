package shade.com.aliyun.emr.fs.hdfs;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.HdfsFilterOutputStream;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;

/**
 * Unwraps the given filter stream and passes its inner stream to the parent. Writes made through
 * this object therefore go to that inner stream, not through the filter's own write methods.
 */
public class JindoHdfsDataOutputStream extends HdfsDataOutputStream {
    /**
     * Constructor.
     *
     * @param hfos the wrapped {@link HdfsFilterOutputStream}.
     * @param stats the file system statistics
     * @throws IOException if any error occurs
     */
    public JindoHdfsDataOutputStream(HdfsFilterOutputStream hfos, FileSystem.Statistics stats)
            throws IOException {
        super(hfos.getWrappedStream(), stats);
    }

    /**
     * Constructor.
     *
     * @param hfos the wrapped {@link HdfsFilterOutputStream}.
     * @param stats the file system statistics
     * @param startPosition the start position for write
     * @throws IOException if any error occurs
     */
    public JindoHdfsDataOutputStream(HdfsFilterOutputStream hfos, FileSystem.Statistics stats,
                                     long startPosition) throws IOException {
        super(hfos.getWrappedStream(), stats, startPosition);
    }
}
