/*
 * Runs any number of joblets on one polling loop. scheduleJob queues a JobletFuture and returns
 * it. The loop, started by start() on SmartTaskEngine, takes queued jobs, registers their tasks
 * and one JobChecker per job id, then repeatedly posts ready tasks of every job and collects
 * completed ones through the shared completedTaskChecker. When a job's root completes, finishJob
 * removes its checker and passes the job to the future. Nothing else reads the job queue, so no
 * job advances until start() has been called.
 */
package shade.com.aliyun.emr.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllJobletScheduleService extends AbstractJobletScheduleService {
    static final Logger LOG = LoggerFactory.getLogger(AllJobletScheduleService.class);

    static class JobChecker {
        AllJobletScheduler scheduler;
        JobletFuture jobFuture;
        PendingTasksChecker pendingTasksChecker;

        public JobChecker(AllJobletScheduler scheduler, JobletFuture jobFuture) {
            this.scheduler = scheduler;
            this.jobFuture = jobFuture;
            pendingTasksChecker = new PendingTasksChecker(scheduler);
        }

        public void setPendingTasks(List<SchedulableTasklet> tasks) {
            pendingTasksChecker.setPendingTasks(tasks);
        }

        /**
         * Runs on the loop thread after the job's root task has completed.
         */
        void finishJob() {
            jobFuture.handleResult(jobFuture.getTheJob());
        }
    }

    static class AllJobletScheduler extends JobletScheduler {
        BlockingQueue<JobletFuture> pendingJobs;
        Map<Integer, JobChecker> jobCheckers;
        Boolean processing;

        public AllJobletScheduler() {
            pendingJobs = new LinkedBlockingQueue<>();
            jobCheckers = new HashMap<>();
            processing = true;
        }

        public JobletFuture scheduleJob(Joblet job) {
            JobletFuture future = new JobletFuture(job);
            pendingJobs.add(future);
            return future;
        }

        /**
         * The job's task list itself becomes the pending list, and its tasks enter tasksMap so
         * completed ids can be looked up.
         */
        void handleJob(JobletFuture jobFuture) {
            Joblet job = jobFuture.getTheJob();
            List<SchedulableTasklet> tasks = job.getTasks();
            JobChecker checker = new JobChecker(this, jobFuture);
            jobCheckers.put(job.getJobId(), checker);

            checker.setPendingTasks(tasks);
            for (SchedulableTasklet task : tasks) {
                tasksMap.put(task.getTaskId(), task);
            }
        }

        @Override
        void finishJob(int jobId) {
            JobChecker checker = jobCheckers.remove(jobId);
            if (checker != null) {
                checker.finishJob();
            }
        }

        /**
         * Queued jobs come first: each pass absorbs one queued job before any task is posted, and
         * only with an empty queue does it check tasks or wait.
         */
        public void start() {
            while (true) {
                synchronized (processing) {
                    if (!processing) {
                        break;
                    }
                }
                // first try to absorb all pending jobs
                if (pendingJobs.size() > 0) {
                    JobletFuture jobFuture = pendingJobs.poll();
                    handleJob(jobFuture);
                } else if (!jobCheckers.isEmpty()) {
                    // looping for pending tasks
                    for (JobChecker checker : jobCheckers.values()) {
                        // Each checker posts at most 10 of its job's tasks per pass.
                        checker.pendingTasksChecker.checkTasks();
                    }
                    // A single checker serves all jobs, because each task id carries its job id in
                    // the high 32 bits.
                    completedTaskChecker.checkTasks();
                } else {
                    // no jobs at all, wait for the pending jobs in
                    try {
                        // Waiting up to 10 ms keeps the idle loop from spinning; on timeout it
                        // loops back and rechecks the flag.
                        JobletFuture jobFuture = pendingJobs.poll(10, TimeUnit.MILLISECONDS);
                        if (jobFuture == null) {
                            continue;
                        }
                        handleJob(jobFuture);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop.
                        break;
                    }
                }
            }
        }

        public void finish() {
            synchronized (processing) {
                // The loop exits at the top of its next pass; queued or unfinished jobs are left
                // as they are.
                processing = false;
            }
        }
    }

    private AllJobletScheduler scheduler;

    public AllJobletScheduleService() {
        super();
        scheduler = new AllJobletScheduler();
    }

    @Override
    public void scheduleAndRun(Joblet job) {
        Future<Joblet> future = scheduleAndRunAsync(job);
        try {
            // Blocks until the job's future completes; an interruption is kept in the thread's
            // status, any other failure is rethrown.
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Future<Joblet> scheduleAndRunAsync(Joblet job) {
        // Returns at once; the job is handled only by the loop that start() runs.
        return scheduler.scheduleJob(job);
    }

    @Override
    public void start() {
        // The loop runs on an engine thread, so start returns immediately.
        SmartTaskEngine.submit(() -> {
            scheduler.start();
        });
    }

    @Override
    public void stop() {
        scheduler.finish();
    }
}
