/*
 * Holds a path key, name service URI and buffer size for stream hooks.
 */
package shade.com.aliyun.emr.fs.proxy;

import java.net.URI;

public class FileContext {
    public String pathKey = null;
    public URI nameService = null;
    public long bufferSize = 0;
}
