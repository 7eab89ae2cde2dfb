/*
 * Writes one info-level log line per file-system operation with command, source, destination,
 * size, free-form parameter, elapsed time and release string. The Path form formats paths through
 * OssUtils.printOssPath, while the String form logs them as given.
 */
package shade.com.aliyun.emr.fs.common;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.internal.oss.OssUtils;

public class FsStats {
    private static final Logger LOG = LoggerFactory.getLogger(FsStats.class);

    public static void logStats(String cmd,
                                Path src,
                                Path dst,
                                long size,
                                String parameter,
                                long timeInNs,
                                String version) {
        // Nanoseconds are divided by 1,000,000 with integer truncation, so 2,999,999 ns logs as 2
        // ms.
        LOG.info("cmd={}, src={}, dst={}, size={}, parameter={}, time-in-ms={}, version={}",
                cmd,
                OssUtils.printOssPath(src),
                OssUtils.printOssPath(dst),
                size,
                parameter,
                timeInNs / 1000000,
                version);
    }

    public static void logStats(String cmd,
                                String src,
                                String dst,
                                long size,
                                String parameter,
                                long timeInNs,
                                String version) {
        LOG.info("cmd={}, src={}, dst={}, size={}, parameter={}, time-in-ms={}, version={}",
                cmd,
                src,
                dst,
                size,
                parameter,
                timeInNs / 1000000,
                version);
    }
}
