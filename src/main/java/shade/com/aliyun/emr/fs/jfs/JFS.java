/*
 * Exposes JindoFileSystem through Hadoop's AbstractFileSystem API. DelegateToFileSystem forwards
 * calls to a JindoFileSystem created for each instance under the jfs scheme, and the constructor
 * then hands this layer's statistics to that delegate.
 */
package shade.com.aliyun.emr.fs.jfs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.FileSystem;

import shade.com.aliyun.emr.fs.common.AbstractJindoFileSystem;

@InterfaceAudience.Public
@InterfaceStability.Evolving
/**
 * JFS implementation in AbstractFileSystem.
 * This impl delegates to the JFS {@link JindoFileSystem}
 */
public class JFS extends DelegateToFileSystem {

  public JFS(URI theUri, Configuration conf)
      throws IOException, URISyntaxException {
    // The final false tells DelegateToFileSystem that a jfs URI needs no authority at this layer.
    super(theUri, new JindoFileSystem(), conf, Constants.FS_JFS, false);
    // This must come after super, which sets up fsImpl and the statistics that are passed on here.
    this.setStatistics(this.getStatistics());
  }

  void setStatistics(FileSystem.Statistics statistics) {
    ((AbstractJindoFileSystem)this.fsImpl)
        .setStatistics(statistics);
  }

  @Override
  public int getUriDefaultPort() {
    return Constants.FS_JFS_DEFAULT_PORT;
  }
}
