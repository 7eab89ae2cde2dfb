package shade.com.aliyun.emr.fs.hdfs;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;

/**
 * Hook run before stream reads and writes; being Configurable, it gets its settings through
 * setConf.
 */
public interface JindoHdfsStreamHook extends Configurable {

  /**
   * Called before read a file
   * @param context hdfs stream context
   * @param requestSize read data size
   */
  void doBeforeRead(HdfsFileContext context, long requestSize) throws IOException;

  /**
   * Call before write a file
   * @param context hdfs stream context
   * @param requestSize write data size
   */
  void doBeforeWrite(HdfsFileContext context, long requestSize) throws IOException;

  /**
   * Called when close a file
   */
  void close();
}
