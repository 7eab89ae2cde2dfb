/*
 * Copies one blocklet of a remote file into a cache writer. The constructor picks the file system
 * class from the configuration by the path's scheme, opens the file and starts a stopwatch.
 * write() then takes the writer's read lock and, within a configured timeout, reads the blocklet's
 * bytes into a pooled buffer and hands them to the writer. Once the buffer is allocated, each exit
 * returns it, closes the stream and file system, and releases the lock through close().
 */
package shade.com.aliyun.emr.fs.proxy.task;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;
import shade.com.aliyun.emr.fs.hdfs.task.TasksUtils;
import shade.com.aliyun.emr.fs.proxy.JindoCacheUtils;
import shade.com.aliyun.emr.fs.proxy.JindoInputStream;
import shade.com.aliyun.emr.fs.proxy.JindoStreamCacheConfigKeys;

/**
 * Reads one blocklet of a remote file and writes it into the cache writer. The writer's read lock
 * is held by the thread that runs it, from the start of write() until close(), so
 * CloseStreamTask's write lock waits for in-flight writes.
 */
public class WriteBlockletTask implements Runnable {
  public static final Logger LOG = LoggerFactory.getLogger(WriteBlockletTask.class);
  private Path path;
  private long cacheBlockletId;
  private int cacheBlockletSize;
  private JbootBlockletWriter writer;
  final FileSystem fs;
  final FSDataInputStream in;
  final long timeoutInMS;
  final StopWatch sw;

  /**
   * Set once the read lock has been released. It keeps write()'s finally block and finalize() from
   * unlocking twice.
   */
  private AtomicBoolean closed = new AtomicBoolean(false);


  public WriteBlockletTask(String src, JbootBlockletWriter writer, long cacheBlockletId, int cacheBlockletSize,
                           Configuration conf) throws IOException, URISyntaxException {
    this.writer = writer;
    this.path = new Path(src);
    this.cacheBlockletId = cacheBlockletId;
    this.cacheBlockletSize = cacheBlockletSize;
    this.timeoutInMS = conf.getLong(
            JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY,
            JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT);

    URI uri = path.toUri();
    String fsImplConf = String.format("fs.jindo.%s.impl", uri.getScheme());
    Class<?> clazz = conf.getClass(fsImplConf, null);
    if (clazz == null) {
      throw new UnsupportedFileSystemException(String.format("%s=null: %s: %s",
              fsImplConf,
              "No FileSystem configured for scheme",
              uri.getScheme()));
    }

    this.fs = (FileSystem) ReflectionUtils.newInstance(clazz, conf);
    this.fs.initialize(uri, conf);
    // If opening fails, the new file system is closed before rethrowing, so a failed constructor
    // leaves nothing open.
    try {
      this.in = fs.open(path);
    } catch (IOException e) {
      JindoCacheUtils.closeQuietly(fs);
      throw e;
    }
    // Started at construction, so the logged times also include any wait between creating the task
    // and running it.
    sw = new StopWatch().start();
  }

  public void close() {
    try {
      if (!closed.get()) {
        writer.getWriterLock().readLock().unlock();
        closed.set(true);
      }
    } catch (Exception e) {
      // The elapsed time is divided by the nanoseconds in one millisecond to log it in
      // milliseconds.
      LOG.info("Failed to close writer lock cache {}, cache_size:{}, idx:{}, {}, {}ms", path, cacheBlockletSize,
              cacheBlockletId, e.getMessage(), sw.stop().now() / TimeUnit.MILLISECONDS.toNanos(1));
    }
  }

  public void write() {
    // The lock is taken before the isClose check. This way CloseStreamTask's write lock cannot
    // finalize the writer between the check and the write.
    writer.getWriterLock().readLock().lock();
    if (writer.isClose()) {
      JindoCacheUtils.closeQuietly(in);
      JindoCacheUtils.closeQuietly(fs);
      close();
      LOG.info("Failed to write remote cache {}, cache_size:{}, idx:{}, {}", path, cacheBlockletSize,
              cacheBlockletId, "Writer is already closed");
      return;
    }
    final ByteBuffer writeBuffer = JbootBufferFactory.allocateBuffer(cacheBlockletSize);
    try {
      TasksUtils.runWithTimeout(new Runnable() {
        @Override
        public void run() {
          try {
            byte[] tempBuffer = new byte[512];
            // The blocklet starts at its id times CACHE_BLOCK_SIZE. For example, id 2 reads from 2
            // × CACHE_BLOCK_SIZE onward.
            long pos = cacheBlockletId * JindoInputStream.CACHE_BLOCK_SIZE;
            int readed = 0;
            while (cacheBlockletSize > readed) {
              // Each positional read asks for at most 512 bytes. For a 1300-byte blocklet the
              // reads ask for 512, 512, then 276.
              int ret = in.read(pos + readed,
                      tempBuffer,
                      0,
                      (cacheBlockletSize - readed) > tempBuffer.length ? tempBuffer.length :
                              (cacheBlockletSize - readed));

              if (ret == -1) {
                // End of file before the full size was read means nothing is written to the cache.
                // The outer finally block still runs.
                return;
              }
              readed += ret;
              writeBuffer.put(tempBuffer, 0, ret);
            }
            writeBuffer.flip();
            // block with size less than default should write into ram
            boolean isLastBlock = cacheBlockletId > 0 && cacheBlockletSize < JindoInputStream.CACHE_BLOCK_SIZE;
            writeCache(cacheBlockletId, writeBuffer, isLastBlock);
            LOG.info("Succeed to write remote cache {}, cache_size:{}, idx:{}, {}ms", path, cacheBlockletSize,
                    cacheBlockletId,
                    sw.stop().now() / TimeUnit.MILLISECONDS.toNanos(1));
          } catch (Exception e) {
            // Wrapped because Runnable.run cannot throw checked exceptions such as the IOException
            // from writeCache.
            throw new RuntimeException(e);
          }
        }
      }, timeoutInMS, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // A timeout is logged with the elapsed milliseconds, and any other failure with its message.
      LOG.info("Failed to write remote cache {}, cache_size:{}, idx:{}, {}", path, cacheBlockletSize,
              cacheBlockletId, e instanceof TimeoutException ? "timeout " + sw.stop().now() /
                      TimeUnit.MILLISECONDS.toNanos(1) + "ms" : e.getMessage());
    } finally {
      JbootBufferFactory.returnBuffer(writeBuffer);
      JindoCacheUtils.closeQuietly(in);
      JindoCacheUtils.closeQuietly(fs);
      close();
    }
  }

  public boolean isClosed() {
    return closed.get();
  }

  private void writeCache(long blockId, ByteBuffer writeBuffer, boolean writeRam) throws IOException {
    writer.writeDirect(writeBuffer, blockId, writeRam);
  }

  @Override
  public void run() {
    write();
  }

  @Override
  protected void finalize() throws Throwable {
    // A last-chance release of the read lock if write() never ran. The closed flag makes it a
    // no-op after a normal write.
    close();
    super.finalize();
  }
}
