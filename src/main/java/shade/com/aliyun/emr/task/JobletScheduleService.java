package shade.com.aliyun.emr.task;

import java.util.concurrent.Future;

/**
 * This JobletScheduleService is to schedule the tasks inside the task-tree
 * (of Joblet) for parallel processing.
 */
public interface JobletScheduleService {
    /**
     * Schedules a job synchronously, will return after the job done.
     */
    void scheduleAndRun(Joblet job);

    /**
     * Schedules a job asynchronously, will return a future for the job.
     */
    Future<Joblet> scheduleAndRunAsync(Joblet job);

    /**
     * Starts the service.
     */
    void start();

    /**
     * Stops the service.
     */
    void stop();
}
