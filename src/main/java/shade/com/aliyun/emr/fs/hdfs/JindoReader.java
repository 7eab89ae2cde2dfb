package shade.com.aliyun.emr.fs.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads file data through a cache organised in blocklets, numbered by index.
 */
public interface JindoReader extends Closeable {

  /**
   * Judge whether there is cache content in this blocklet
   * @return whether the blocklet was read from the cache
   */
  boolean readBlockletBuffer(long idx);

  /**
   * Read the content at the given offset from the local or remote cache
   */
  boolean readBufferFromPosition(long offset, ByteBuffer readBuffer);

  void readBlockletAndCache(long idx) throws IOException;

  void cachePositionBlocklet(long bufferId) throws IOException;

  @Override
  void close();
}
