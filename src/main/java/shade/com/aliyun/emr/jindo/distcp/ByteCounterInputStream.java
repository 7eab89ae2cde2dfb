package shade.com.aliyun.emr.jindo.distcp;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.hadoop.util.LimitInputStream;

/**
 * Ends the stream after length bytes and reports only what is left of them as available, so a
 * GZIPInputStream on top never reads past the file.
 */
class ByteCounterInputStream extends FilterInputStream {

    ByteCounterInputStream(InputStream in, long length) {
        // All limiting is done by the wrapped LimitInputStream; nothing here overrides its reads.
        super(new LimitInputStream(in, length));
    }
}
