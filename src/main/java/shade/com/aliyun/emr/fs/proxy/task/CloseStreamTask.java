/*
 * Closes a cache blocklet writer, which blocklet-writing tasks hold the read side of while they
 * write. It first waits up to a given time for the writer's write lock, so that writes still
 * running can finish. It then finalizes the file and closes the writer, whether or not the lock
 * was won.
 */
package shade.com.aliyun.emr.fs.proxy.task;

import com.alibaba.jboot.JbootBlockletWriter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.proxy.JindoCacheUtils;

public class CloseStreamTask implements Runnable {
  public static final Logger LOG = LoggerFactory.getLogger(CloseStreamTask.class);
  private JbootBlockletWriter writer;
  private String path;
  private long timeoutInMS;

  public CloseStreamTask(JbootBlockletWriter writer, String path, long timeoutInMS) {
    this.path = path;
    this.writer = writer;
    this.timeoutInMS = timeoutInMS;
  }

  @Override
  public void run() {
    closeWriter(timeoutInMS);
  }

  public void closeWriter(long timeoutInMS) {
    boolean locked = false;
    try {
      // If the wait times out or is interrupted, locked stays false and the writer is still
      // finalized and closed, just without holding the lock.
      locked = writer.getWriterLock().writeLock().tryLock(timeoutInMS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ie) {
      if (timeoutInMS > 0) {
        LOG.debug("Close cache stream {} wait too long, would close stream.", path);
      }
    }
    try {
      writer.finalizeFile();
    } catch (Exception e) {
      LOG.debug("Failed to finalize file." + e.getMessage(), e);
    } finally {
      JindoCacheUtils.closeQuietly(writer);
      // only release the write lock if it was actually acquired
      if (locked) {
        writer.getWriterLock().writeLock().unlock();
      }
    }
  }
}
