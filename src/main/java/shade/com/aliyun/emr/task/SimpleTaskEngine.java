package shade.com.aliyun.emr.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.compatibility.StopWatch;

/**
 * A simple task engine to schedule tasks
 *
 */
public class SimpleTaskEngine  {
  static final Logger LOG = LoggerFactory.getLogger(SimpleTaskEngine.class);

  /**
   * Thread pool executor
   */
  private ThreadPoolExecutor executor;

  class LoggedCallerRunPolicy implements RejectedExecutionHandler {
    public LoggedCallerRunPolicy() { }

    /**
     * Runs the rejected task on the submitting thread unless the pool is shut down; in that case
     * the task is silently dropped.
     */
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
      StopWatch sw = new StopWatch().start();
      LOG.info("Thread pool is full, will trigger back off to execute in user thread");
      if (!e.isShutdown()) {
        r.run();
      }
      LOG.info("User thread back off finished, time-in-ms={}",
              sw.stop().now(TimeUnit.MILLISECONDS));
    }
  }
    /**
     * Construct an instance.
     *
     * @param maxThreadNum How many threads can stay in the thread pool
     */
  public SimpleTaskEngine(String name, int maxThreadNum, int queueSize, boolean blocking) {
    ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
    ThreadFactory threadFactory = builder.setDaemon(true).setNameFormat(name + "-task-engine-%d").build();

    // Core threads are capped at 20. The pool grows above core only once the bounded queue is
    // full.
    int corePoolSize = maxThreadNum > 20 ? 20 : maxThreadNum;
    executor = new ThreadPoolExecutor(corePoolSize, maxThreadNum, 20, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(queueSize));
    executor.setThreadFactory(threadFactory);
    // Without blocking, the default policy throws RejectedExecutionException when both pool and
    // queue are full.
    if (blocking) {
      executor.setRejectedExecutionHandler(new LoggedCallerRunPolicy());
    }

    LOG.debug("SimpleTaskEngine started: " + this.hashCode());
  }

  /**
   * Submit each task of a task group which is a collection of CallableTasklets.
   *
   * @param taskGroup a group of tasks.
   */
  public void submit(TaskletGroup taskGroup) {
    for (CallableTasklet tasklet : taskGroup.getTasks()) {
      submit(tasklet);
    }
  }

  /**
   * Submit a task, return the corresponding future, which will be used to retrieve the execution
   * result of this task.
   */
  public Future<TaskletResult> submit(CallableTasklet task) {
    if (task == null) {
      throw new IllegalArgumentException();
    }
    Future<TaskletResult> result = executor.submit(task);
    task.setFutureResult(result);
    return result;
  }

  /**
   * Submit a runnable task.
   */
  public Future<?> submit(Runnable task) {
    if (task == null) {
      throw new IllegalArgumentException();
    }
    return executor.submit(task);
  }

  /**
   * Submit a runnable task; the returned future yields the passed in result.
   */
  public <T> Future<T> submit(Runnable task, T result) {
    if (task == null) {
      throw new IllegalArgumentException();
    }
    return executor.submit(task, result);
  }

  public void shutdown() {
    LOG.trace("SimpleTaskEngine started to shut down: " + this.hashCode());

    executor.shutdownNow();
    // Waits for the interrupted tasks to end, unless the calling thread is interrupted.
    while (!executor.isTerminated()) {
      try {
        executor.awaitTermination(500, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        executor.shutdownNow();
        Thread.currentThread().interrupt();
        break;
      }
    }

    LOG.debug("SimpleTaskEngine ended to shut down: " + this.hashCode());
  }
}
