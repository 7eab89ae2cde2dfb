/*
 * Runs tasklets on a fixed set of worker threads, each draining its own unbounded queue. schedule
 * picks a queue by task id modulo the worker count, or by the tasklet's cookie once it has run, so
 * repeat runs stay on one thread. Each worker takes a task, runs it, stores its own index as the
 * cookie and invokes the callback. start must be called before schedule, since the queues exist
 * only after it; shutdown flags every worker and interrupts it.
 */
package shade.com.aliyun.emr.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SmartWorkerPool {
  private final int nWorkers;
  private BlockingQueue<SchedulableTasklet>[] workerQueues;
  private SmartWorkerThread[] workers;
  private volatile boolean started;

  public SmartWorkerPool(int parallelism) {
    if (parallelism <= 0) throw new IllegalArgumentException("Bad nWorkers. Should be positive");

    nWorkers = parallelism;
    started = false;
  }

  int toWorkerIndex(SchedulableTasklet task) {
    // With 4 workers, task id 10 maps to 10 % 4 = 2.
    return (int) (task.getTaskId() % nWorkers);
  }

  public synchronized void start() {
    if (started) return;

    workerQueues = new BlockingQueue[nWorkers];
    workers = new SmartWorkerThread[nWorkers];

    for (int i = 0; i < nWorkers; i++) {
      workerQueues[i] = new LinkedBlockingQueue<>();
    }
    // All queues are filled before any thread starts, because runWorkerLoop reads its queue slot
    // once on entry.
    for (int i = 0; i < nWorkers; i++) {
      workers[i] = new SmartWorkerThread(this, i);
    }
    for (int i = 0; i < nWorkers; i++) {
      workers[i].start();
    }
    started = true;
  }

  public synchronized void shutdown() {
    if (started) {
      for (int i = 0; i < nWorkers; i++) {
        // terminate clears the loop flag, and the interrupt wakes a worker blocked in take so it
        // sees the flag.
        workers[i].terminate();
        workers[i].interrupt(); // make it shutdown fast
        workers[i] = null;
        workerQueues[i] = null;
      }
      started = false;
    }
  }

  public void schedule(SchedulableTasklet task) {
    if (task == null) throw new IllegalArgumentException();

    int workerIndex = toWorkerIndex(task);
    int cookie = task.getCookie();
    // a task that already ran sticks to the worker it ran on
    if (cookie != -1) workerIndex = cookie;

    // An unbounded LinkedBlockingQueue, so add does not block the caller.
    workerQueues[workerIndex].add(task);
  }

  final void runWorkerLoop(SmartWorkerThread worker) {
    int workerIndex = worker.getWorkerIndex();
    // Read once, so the worker keeps its queue even after shutdown nulls the array slot.
    BlockingQueue<SchedulableTasklet> myQueue = workerQueues[workerIndex];

    while (worker.isRunning()) {
      try {
        // Blocks until a task arrives; an interrupt here ends the worker, while other throwables
        // are dropped and the loop goes on.
        SchedulableTasklet task = myQueue.take();
        runTask(worker, task);
      } catch (Throwable e) {
        if (e instanceof InterruptedException) {
          worker.terminate();
        }
      }
    }
  }

  final void runTask(SmartWorkerThread worker, SchedulableTasklet task) {
    Throwable thrown = null;
    try {
      // Any throwable from the task is caught and handed to onFailure, so a failing task does not
      // kill the worker.
      task.call();
    } catch (Throwable e) {
      thrown = e;
    }

    // Set on success and failure alike, so a rescheduled tasklet returns to this worker.
    task.setCookie(worker.getWorkerIndex());

    TaskletCallback callback = task.getCallback();
    if (callback != null) {
      // do callback for finished tasks

      try {
        if (thrown != null) callback.onFailure(thrown);
        else callback.onSuccess(task.getTaskId());
      } catch (Throwable e) {
        thrown = e;
      }

      // An InterruptedException from the task or the callback stops this worker after the current
      // task.
      if (thrown != null && (thrown instanceof InterruptedException)) {
        worker.terminate(); // end the worker
      }
    }
  }
}
