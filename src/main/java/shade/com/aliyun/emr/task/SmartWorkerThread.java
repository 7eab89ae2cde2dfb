package shade.com.aliyun.emr.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread for one pool slot, named by its index; run marks it running and hands control to the
 * pool's loop, which repeats until terminate clears the volatile flag.
 */
public class SmartWorkerThread extends Thread {
  public static final Logger LOG = LoggerFactory.getLogger(SmartWorkerThread.class);

  private final SmartWorkerPool pool;
  private final int workerIndex;
  private volatile boolean running = false;

  protected SmartWorkerThread(SmartWorkerPool pool, int workerIndex) {
    super("aSmartWorkerPoolThread-" + workerIndex);
    this.pool = pool;
    this.workerIndex = workerIndex;
  }

  protected int getWorkerIndex() {
    return workerIndex;
  }

  @Override
  public void run() {
    running = true;
    pool.runWorkerLoop(this);
  }

  synchronized void terminate() {
    running = false;
  }

  boolean isRunning() {
    return running;
  }
}
