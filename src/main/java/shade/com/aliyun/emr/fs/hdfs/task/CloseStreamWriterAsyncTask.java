package shade.com.aliyun.emr.fs.hdfs.task;

import com.alibaba.jboot.JbootBlockletWriter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.hdfs.CacheUtils;

public class CloseStreamWriterAsyncTask implements Runnable{
  public static final Logger LOG = LoggerFactory.getLogger(CloseStreamWriterAsyncTask.class);
  private JbootBlockletWriter writer;
  private String path;
  /**
   * The value is passed to tryLock as milliseconds.
   */
  private long timeoutInMs;

  public CloseStreamWriterAsyncTask(JbootBlockletWriter writer, String path, long timeoutInMs) {
    this.path = path;
    this.writer = writer;
    this.timeoutInMs = timeoutInMs;
  }

  @Override
  public void run() {
    closeWriter(timeoutInMs);
  }

  /**
   * Waits up to timeoutInMs milliseconds for the write lock, so readers in
   * HdfsBlockletAsyncTask finish first, then finalizes and closes the writer.
   */
  public void closeWriter(long timeoutInMs) {
    boolean locked = false;
    try {
      // Without the lock, on a timeout or an interrupt, a reader may still be writing: the writer
      // is then closed without being finalized, and the lock is not released.
      locked = writer.getWriterLock().writeLock().tryLock(timeoutInMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      if (timeoutInMs > 0) {
        LOG.debug("Close cache stream {} wait too long, would close stream.", path);
      }
    }

    try {
      if (locked) {
        writer.finalizeFile();
      }
    } catch (Exception e) {
      LOG.debug("Failed to finalize file." + e.getMessage(), e);
    } finally {
      CacheUtils.closeQuietly(writer);
      if (locked) {
        writer.getWriterLock().writeLock().unlock();
      }
    }
  }
}
