package shade.com.aliyun.emr.fs.internal.oss;

import com.alibaba.jfs.OssFileletSystem;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

import shade.com.aliyun.emr.task.SimpleTaskEngine;

/**
 * Holds mutable public fields that the OSS ops and streams share: the filelet system client,
 * object key, statistics, configuration and three task engines.
 */
public class OssOpContext {

  public OssFileletSystem ossFileletSystem;

  public String key;

  public FileSystem.Statistics stats;

  public Configuration conf;

  public SimpleTaskEngine taskEngine;

  public SimpleTaskEngine ioTaskEngine;

  public SimpleTaskEngine readTaskEngine;
}
