/*
 * Each task opens its own DistributedFileSystem and input stream on the source path in its
 * constructor. It owns both and closes them on every path out of write. write takes the writer's
 * read lock and skips the work if the writer is already closed. Otherwise it reads the blocklet's
 * byte range from HDFS in 512-byte chunks into a pooled buffer, under a time limit, and hands the
 * result to writer.writeDirect. close releases the read lock and sets the closed flag so that a
 * later close does nothing.
 */
package shade.com.aliyun.emr.fs.hdfs.task;

import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsInputStream.CACHE_BLOCK_SIZE;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT;
import static shade.com.aliyun.emr.fs.hdfs.JindoHdfsStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.hdfs.CacheUtils;

/**
 * Reads one blocklet from HDFS and writes it into the cache writer. Holds the writer's read lock
 * on the thread that runs it, from the start of write until close, which keeps
 * CloseStreamWriterAsyncTask from finishing in the meantime.
 */
public class HdfsBlockletAsyncTask implements Runnable {
  public static final Logger LOG = LoggerFactory.getLogger(HdfsBlockletAsyncTask.class);
  private Path path;
  private long cacheBlockletId;
  private int cacheBlockletSize;
  private JbootBlockletWriter writer;
  final DistributedFileSystem dfs;
  final FSDataInputStream in;
  /**
   * Read in the constructor from the write-cache timeout key, defaulting to 30,000 ms. It bounds
   * the whole read-and-write step.
   */
  final long timeoutInMS;

  /**
   * Started in the constructor, so the logged times include any wait before run.
   */
  final StopWatch sw;

  /**
   * Once this is true, close will not unlock again, for example when finalize calls close after
   * write already did.
   */
  private AtomicBoolean closed = new AtomicBoolean(false);

  public HdfsBlockletAsyncTask(String src, JbootBlockletWriter writer,
       long cacheBlockletId, int cacheBlockletSize, Configuration conf) throws IOException {
    this.writer = writer;
    this.path = new Path(src);
    this.cacheBlockletId = cacheBlockletId;
    this.cacheBlockletSize = cacheBlockletSize;
    this.timeoutInMS = conf.getLong(CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY,
         CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT);
    // A separate instance for each task, initialized with the path's URI.
    dfs = new DistributedFileSystem();
    dfs.initialize(path.toUri(), conf);
    // If open fails, dfs is closed before the exception is rethrown, so a failed constructor
    // leaves nothing open.
    try {
      in = dfs.open(path);
    } catch (IOException e) {
      CacheUtils.closeQuietly(dfs);
      throw e;
    }
    sw = new StopWatch().start();

  }


  public void close() {
    try {
      // The flag is set only after unlock returns. If unlock throws, the exception is logged at
      // debug level and closed stays false.
      if (!closed.get()) {
        this.writer.getWriterLock().readLock().unlock();
        this.closed.set(true);
      }
    } catch (Exception e) {
      LOG.debug("Failed to close writer lock cache {}, cache_size:{}, idx:{}, {}, {}ms",
          this.path,
          cacheBlockletSize, cacheBlockletId, e.getMessage(),
          sw.stop().now()/1_000_000);
    }
  }

  public void write() {
      // The read lock is taken before the isClose check, so the close task cannot take the write
      // lock between the check and the write.
      this.writer.getWriterLock().readLock().lock();
      if (this.writer.isClose()) {
        // Nothing to write: the stream and the file system are closed and the lock released, as
        // in the finally block below.
        CacheUtils.closeQuietly(in);
        CacheUtils.closeQuietly(dfs);
        close();
        LOG.debug("Failed to write remote cache {}, cache_size:{}, idx:{}, {}",
          this.path,
          cacheBlockletSize, cacheBlockletId, "Writer is already closed");
        return;
      }

      // Sized to exactly one blocklet. The finally block returns it to the pool unless the step
      // timed out.
      ByteBuffer writeBuffer = JbootBufferFactory.allocateBuffer(cacheBlockletSize);
      boolean timedOut = false;

      try {
        TasksUtils.runWithTimeout(new Runnable() {
          @Override
          public void run() {
            try {
              byte[] tempBuffer = new byte[512];
              // blocklets are 8 MiB each
              long pos = cacheBlockletId * CACHE_BLOCK_SIZE;
              int readed = 0;
              while (cacheBlockletSize > readed) {
                // A positional read that asks for at most 512 bytes per call; 1,300 remaining
                // bytes are read as 512, 512, then 276.
                int ret = in.read(pos + readed,
                  tempBuffer, 0, (cacheBlockletSize - readed) > 512 ? 512 : (cacheBlockletSize - readed));
                // At end of file before the blocklet is full, nothing is written to the cache. The
                // buffer still goes back to the pool.
                if (ret == -1) {
                  return;
                }
                readed += ret;
                writeBuffer.put(tempBuffer, 0, ret);
              }

              // flip sets the limit to the bytes put and the position to 0, so writeDirect reads
              // the buffer from its start.
              writeBuffer.flip();

              // True only for a short blocklet after the first. For example, blocklet 2 of 3 MiB
              // gives true, a short blocklet 0 gives false, and a full 8 MiB blocklet gives false.
              boolean isLastBlock = (cacheBlockletId > 0 && cacheBlockletSize < CACHE_BLOCK_SIZE);
              writeCache(cacheBlockletId, writeBuffer, isLastBlock);

              LOG.debug("Succeed to write remote cache {}, cache_size:{}, idx:{}, {}ms",
                path,
                cacheBlockletSize, cacheBlockletId,  sw.stop().now()/1_000_000);
            } catch (Exception e) {
              // Checked exceptions are wrapped because Runnable.run cannot throw them. The outer
              // catch logs them.
              throw new RuntimeException(e);
            }
          }
        }, timeoutInMS, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        // Only a TimeoutException counts as a timeout. Any other failure, including a wrapped read
        // error, is logged with its message.
        timedOut = e instanceof TimeoutException;
        LOG.info("Failed to write remote cache {}, cache_size:{}, idx:{}, {}",
          path,
          cacheBlockletSize, cacheBlockletId, e instanceof TimeoutException ? "timeout " + sw.stop().now() / 1_000_000 + "ms" : e.getMessage());
      } finally {
        // Runs after a timeout too; the buffer then stays out of the pool, since the timed-out
        // reader may still be using it. Closing the stream ends that reader.
        if (!timedOut) {
          JbootBufferFactory.returnBuffer(writeBuffer);
        }
        CacheUtils.closeQuietly(in);
        CacheUtils.closeQuietly(dfs);
        close();
      }
  }


  public boolean isClosed() {
    return closed.get();
  }

  private void writeCache(long blockId, ByteBuffer writeBuffer, boolean writeRam) throws IOException {
      // writeRam carries the isLastBlock value computed in write.
      writer.writeDirect(writeBuffer, blockId, writeRam);
  }

  @Override
  public void run() {
        write();
  }

  @Override
  protected void finalize() throws Throwable {
    // Calls close, which does nothing once the closed flag is set.
    close();
    super.finalize();
  }

}
