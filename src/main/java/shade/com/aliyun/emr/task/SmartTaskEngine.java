/*
 * Runs work for callers through a lazily built singleton engine with two halves: a cached daemon
 * thread pool for plain Runnable, Callable and tasklet submissions, and a joblet/tasklet half made
 * of a SmartWorkerPool plus a schedule service. The enum constructor builds only the thread pool;
 * the joblet/tasklet half is built on the first runSync or runAsync call or on start. A Hadoop
 * shutdown hook calls shutdown, which tears down both halves and clears their flags, so the
 * matching checkAndStart method can build them again later. Both flags and all teardown run under
 * the enum instance's lock.
 */
package shade.com.aliyun.emr.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.util.ShutdownHookManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartTaskEngine {
  static final Logger LOG = LoggerFactory.getLogger(SmartTaskEngine.class);

  static {
    // Hadoop's ShutdownHookManager runs hooks in order of descending priority, so this one runs
    // before hooks registered with a lower number.
    final int SHUTDOWN_HOOK_PRIORITY = 31;
    ShutdownHookManager.get().addShutdownHook(() -> {
      shutdown();
    }, SHUTDOWN_HOOK_PRIORITY);
  }

  /**
   * The JVM builds INSTANCE once, on first use of the enum, so the constructor and its thread pool
   * setup run once per class loader.
   */
  enum EngineInternal {
    INSTANCE;

    private ExecutorService taskExecutor;
    private SmartWorkerPool taskletExecutor;
    private JobletScheduleService jobScheduling;

    /**
     * Volatile, so the unlocked first check in each checkAndStart method sees writes made under
     * the lock by another thread.
     */
    volatile boolean started4task = false;
    volatile boolean started4tasklet = false;

    EngineInternal() {
      checkAndStart4task();
    }

    /**
     * jobScheduling is null until checkAndStart4tasklet has run; the static wrappers call it
     * first.
     */
    void runSync(Joblet job) {
      jobScheduling.scheduleAndRun(job);
    }

    Future<Joblet> runAsync(Joblet job) {
      return jobScheduling.scheduleAndRunAsync(job);
    }

    /**
     * Does not start the tasklet half itself, so taskletExecutor must already exist from an
     * earlier start or runSync/runAsync call.
     */
    public void schedule(SchedulableTasklet task) {
      taskletExecutor.schedule(task);
    }

    public Future<?> submit(Runnable task) {
      if (task == null) throw new IllegalArgumentException();
      return taskExecutor.submit(task);
    }

    public <T> Future<T> submit(Runnable task, T result) {
      if (task == null) throw new IllegalArgumentException();
      return taskExecutor.submit(task, result);
    }

    public <T> Future<T> submit(Callable<T> task) {
      if (task == null) throw new IllegalArgumentException();
      return taskExecutor.submit(task);
    }

    void checkAndStart4task() {
      if (!started4task) {
        synchronized (this) {
          LOG.debug("SmartTaskEngine started for normal task execution");
          ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
          ThreadFactory threadFactory = builder.setDaemon(true)
                  .setNameFormat("smart-task-engine-%d")
                  .build();
          // The cached pool creates threads on demand and reuses idle ones; daemon threads do not
          // keep the JVM alive at exit.
          taskExecutor = Executors.newCachedThreadPool(threadFactory);
          started4task = true;
          LOG.debug("SmartTaskEngine ended to start for task execution");
        }
      }
    }

    void checkAndStart4tasklet() {
      if (!started4tasklet) {
        synchronized (this) {
          // another thread may have started it while we waited for the lock
          if (started4tasklet) {
            return;
          }
          // the scheduler below runs on the task pool, which a shutdown has dropped
          checkAndStart4task();
          LOG.info("SmartTaskEngine started for joblet/tasklet execution");
          // One worker per processor; with 8 processors the pool gets 8 queues, and a tasklet with
          // id 19 lands on queue 19 % 8 = 3.
          int processors = Runtime.getRuntime().availableProcessors();
          taskletExecutor = new SmartWorkerPool(processors);
          taskletExecutor.start();
          jobScheduling = new AllJobletScheduleService();
          jobScheduling.start();
          started4tasklet = true;
          LOG.info("SmartTaskEngine ended to start for joblet/tasklet execution");
        }
      }
    }

    synchronized void start() {
      LOG.info("SmartTaskEngine started");
      checkAndStart4task();
      checkAndStart4tasklet();
    }

    synchronized void shutdown() {
      LOG.info("SmartTaskEngine started to shut down");

      // The null check and the flag together let shutdown run twice, or before anything started,
      // without touching a missing pool.
      if (started4task && taskExecutor != null) {
        // shutdownNow interrupts running tasks; the loop below waits for them to end.
        taskExecutor.shutdownNow();
        // Interrupts are swallowed so shutdown keeps waiting, one second per attempt, until every
        // interrupted task has returned.
        while (!taskExecutor.isTerminated()) {
          try {
            taskExecutor.awaitTermination(1, TimeUnit.SECONDS);
          } catch (InterruptedException iex) {
            // do nothing
          }
        }
        // Clearing both the pool and the flag lets a later checkAndStart4task build a fresh pool.
        taskExecutor = null;
        started4task = false;
      }

      // Stops the schedule service first, then shuts the worker pool down and clears the flag so
      // checkAndStart4tasklet can rebuild both.
      if (started4tasklet && taskletExecutor != null) {
        jobScheduling.stop();
        jobScheduling = null;
        taskletExecutor.shutdown();
        taskletExecutor = null;
        started4tasklet = false;
      }

      LOG.info("SmartTaskEngine ended to shut down");
    }
  }

  // static methods
  public static void runSync(Joblet job) {
    // Builds the joblet/tasklet half on first use, since runSync needs jobScheduling.
    EngineInternal.INSTANCE.checkAndStart4tasklet();
    EngineInternal.INSTANCE.runSync(job);
  }

  public static Future<Joblet> runAsync(Joblet job) {
    EngineInternal.INSTANCE.checkAndStart4tasklet();
    return EngineInternal.INSTANCE.runAsync(job);
  }

  /**
   * Package-private and does not start the tasklet half; callers rely on it being started already.
   */
  static void schedule(SchedulableTasklet task) {
    EngineInternal.INSTANCE.schedule(task);
  }

  public static <T> Future<T> submit(Callable<T> callable) {
    return EngineInternal.INSTANCE.submit(callable);
  }

  public static Future<?> submit(Runnable runnable) {
    return EngineInternal.INSTANCE.submit(runnable);
  }

  /**
   * Each tasklet goes to the pool on its own, and its future is stored on it so
   * TaskletGroup.getAllResults can wait for them.
   */
  public static void submit(TaskletGroup taskGroup) {
    for (CallableTasklet task: taskGroup.getTasks()) {
      submit(task);
    }
  }

  public static Future<TaskletResult> submit(CallableTasklet task) {
    Future<TaskletResult> result = EngineInternal.INSTANCE.submit(task);
    // Keeps the future on the tasklet itself so callers holding only the tasklet, such as a
    // TaskletGroup, can wait for its result.
    task.setFutureResult(result);
    return result;
  }

  /**
   * Locks the class and then, inside, the enum instance, so static start and shutdown calls do not
   * overlap.
   */
  public static synchronized void start() {
    EngineInternal.INSTANCE.start();
  }

  public static synchronized void shutdown() {
    EngineInternal.INSTANCE.shutdown();
  }
}
