package shade.com.aliyun.emr.task;

import java.util.concurrent.CompletableFuture;

/**
 * Future of one scheduled Joblet, completed with the job itself when all its tasks are done.
 */
public class JobletFuture extends CompletableFuture<Joblet> {
  private final Joblet theJob;

  public JobletFuture(Joblet job) {
    this.theJob = job;
  }

  public Joblet getTheJob() {
    return theJob;
  }

  public void handleResult(Joblet job) {
    // Only the first call completes the future; later results are ignored.
    complete(job);
  }
}
