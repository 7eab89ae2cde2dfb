package shade.com.aliyun.emr.fs.hdfs;

import java.net.URI;

/**
 * Per-stream cache context handed to the stream hook. bufferSize stays 0 until
 * JindoHdfsInputStream.init or JindoHdfsOutputStream.init sets it.
 */
public class HdfsFileContext {
    URI nameService;
    String pathKey;

    long bufferSize = 0l;
}
