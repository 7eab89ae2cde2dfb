package shade.com.aliyun.emr.fs.hdfs;

import org.apache.hadoop.hdfs.HdfsFilterInputStream;

import shade.com.aliyun.emr.fs.proxy.JindoDataInputStream;

/**
 * Wrap JindoHdfsInputStream: the proxy's JindoDataInputStream over an HdfsFilterInputStream.
 */
public class JindoHdfsDataInputStream extends JindoDataInputStream {

    /**
     * Adds no behaviour; hfis is handed unchanged to JindoDataInputStream.
     */
    public JindoHdfsDataInputStream(HdfsFilterInputStream hfis) {
        super(hfis);
    }
}
