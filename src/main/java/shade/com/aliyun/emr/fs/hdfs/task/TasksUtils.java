package shade.com.aliyun.emr.fs.hdfs.task;

import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.TimeLimiter;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the cache-fill work of the hdfs and proxy tasks under a time limit.
 */
public final class TasksUtils {
  /**
   * One limiter is shared by all calls. The cached pool adds a thread per concurrent task, and its
   * daemon threads never keep the JVM alive.
   */
  private static final TimeLimiter LIMITER = SimpleTimeLimiter.create(Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("jindo-cache-fill-%d").build()));

  private TasksUtils() {
  }

  /**
   * Runs task on a thread of its own and waits at most timeout for it; past that the task is
   * interrupted and a TimeoutException thrown. A RuntimeException of the task comes back wrapped
   * in an UncheckedExecutionException.
   */
  public static void runWithTimeout(Runnable task, long timeout, TimeUnit unit) throws Exception {
    LIMITER.runWithTimeout(task, timeout, unit);
  }
}
