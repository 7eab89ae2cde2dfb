/*
 * Exposes JindoOssFileSystem through Hadoop's AbstractFileSystem API by delegating calls to one
 * instance created per OSS object, registered for the "oss" scheme with no authority required.
 */
package shade.com.aliyun.emr.fs.oss;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.FileSystem;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;

/**
 * A client-side representation of Alibaba cloud bucket.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class OSS extends DelegateToFileSystem {

  public OSS(URI theUri, Configuration conf) throws IOException, URISyntaxException {
    super(theUri, new JindoOssFileSystem(), conf, "oss", false);
    // Hands this AbstractFileSystem's statistics object to the wrapped filesystem, so both count
    // into one place.
    setStatistics(getStatistics());
  }

  /**
   * The cast holds because the constructor always passes a JindoOssFileSystem as fsImpl.
   */
  void setStatistics(FileSystem.Statistics statistics) {
    ((AbstractJindoFileSystem) fsImpl).setStatistics(statistics);
  }

  @Override
  public int getUriDefaultPort() {
    return Constants.OSS_DEFAULT_PORT;
  }

}
