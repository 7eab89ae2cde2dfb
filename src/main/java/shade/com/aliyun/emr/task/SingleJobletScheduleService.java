/*
 * Runs each joblet with its own SimpleJobletScheduler. Its schedule loop, on the calling thread,
 * posts ready tasks and collects completed ones until the root's completion calls finishJob and
 * clears the flag. scheduleAndRunAsync runs the same loop inside a ScheduleTask submitted to
 * SmartTaskEngine, and the returned future yields the job.
 */
package shade.com.aliyun.emr.task;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class SingleJobletScheduleService extends AbstractJobletScheduleService {

    public class ScheduleTask implements Callable<Joblet> {
        final Joblet job;

        ScheduleTask(Joblet job) {
            this.job = job;
        }

        @Override
        public Joblet call() {
            // A fresh scheduler per job keeps tasksMap and taskOutputs from mixing jobs.
            SimpleJobletScheduler scheduler = new SimpleJobletScheduler();
            scheduler.schedule(job);
            return job;
        }
    }

    static class SimpleJobletScheduler extends JobletScheduler {
        PendingTasksChecker pendingTasksChecker;

        boolean processing;

        public SimpleJobletScheduler() {
            pendingTasksChecker = new PendingTasksChecker(this);
            processing = true;
        }

        void setJob(Joblet job) {
            List<SchedulableTasklet> tasks = job.getTasks();
            for (SchedulableTasklet task : tasks) {
                tasksMap.put(task.getTaskId(), task);
            }
            // Tasks are registered before polling starts so every completed id is found in
            // tasksMap.
            pendingTasksChecker.setPendingTasks(tasks);
        }

        public void schedule(Joblet job) {
            setJob(job);
            // Busy-polls with no wait until the root task finishes.
            while (processing) {
                // looping for pending tasks
                pendingTasksChecker.checkTasks();
                // collect completed tasks
                completedTaskChecker.checkTasks();
            }
        }

        @Override
        void finishJob(int jobId) {
            // The job id is ignored because this scheduler only ever holds one job.
            processing = false;
        }
    }

    public SingleJobletScheduleService() {
        super();
    }

    @Override
    public void scheduleAndRun(Joblet job) {
        // Blocks the caller until the root task has completed.
        SimpleJobletScheduler scheduler = new SimpleJobletScheduler();
        scheduler.schedule(job);
    }

    @Override
    public Future<Joblet> scheduleAndRunAsync(Joblet job) {
        return SmartTaskEngine.submit(new ScheduleTask(job));
    }
}
