/*
 * Shared machinery for running a joblet's task tree. PendingTasksChecker posts tasks that are
 * leaves or whose children have all completed. postTask gives each posted task its children's
 * outputs and the completed-task callback, then hands it to SmartTaskEngine. CompletedTaskChecker
 * takes task ids from onSuccess through a concurrent queue, stores each task's output and marks
 * the parent's flags, so the parent becomes postable on a later pass. When a task with no parent
 * completes, finishJob receives the job id taken from the high 32 bits of that task id.
 */
package shade.com.aliyun.emr.task;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJobletScheduleService implements JobletScheduleService {
    static final Logger LOG = LoggerFactory.getLogger(AbstractJobletScheduleService.class);

    static class PendingTasksChecker {
        JobletScheduler scheduler;
        List<SchedulableTasklet> pendingTasks;

        public PendingTasksChecker(JobletScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public void setPendingTasks(List<SchedulableTasklet> tasks) {
            this.pendingTasks = tasks;
        }

        /**
         * Examines at most 10 tasks from the front of the list per call and returns how many were
         * posted. For example, with 25 ready leaves and every post succeeding, it returns 10 and
         * leaves 15 for later calls.
         */
        public int checkTasks() {
            int got = 0;
            ListIterator<SchedulableTasklet> iter = pendingTasks.listIterator();
            int count = 10;
            while (count-- > 0 && iter.hasNext()) {
                SchedulableTasklet task = iter.next();
                if (task.hasNoChild() || task.allChildTasksCompleted()) {
                    if (scheduler.postTask(task)) {
                        // Removes the task from the very list given to setPendingTasks, so a
                        // Joblet's own task list shrinks as tasks are posted; a failed post leaves
                        // the task in place for the next call.
                        iter.remove();
                        ++got;
                    }
                }
            }
            return got;
        }
    }

    static class CompletedTaskChecker implements TaskletCallback<Long> {
        JobletScheduler scheduler;
        ConcurrentLinkedQueue<Long> completedTasks = new ConcurrentLinkedQueue<>();

        public CompletedTaskChecker(JobletScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void onSuccess(Long taskId) {
            completedTasks.add(taskId);
        }

        @Override
        public void onFailure(Throwable t) {
            LOG.warn(t.getMessage(), t);
            System.out.println("Failed: " + t.getMessage());
        }

        /**
         * Drains only as many ids as were queued when the size was read; ids that arrive during
         * the loop wait for the next call. Ids missing from tasksMap are skipped but still counted
         * in the result.
         */
        int checkTasks() {
            if (completedTasks.isEmpty()) {
                return 0;
            }
            int done = completedTasks.size();
            for (int i = 0; i < done; ++i) {
                Long taskId = completedTasks.poll();
                SchedulableTasklet task = scheduler.tasksMap.get(taskId);
                if (task != null) {
                    // Stored under the child's id so prepareChildTaskOutputs can hand it to the
                    // parent when the parent is posted.
                    scheduler.taskOutputs.put(taskId, task.getTaskOutput());
                    task.clearChildTasks();
                    SchedulableTasklet parent = task.getParentTask();
                    if (parent != null) {
                        // The parent keeps the cookie of whichever child completes last,
                        // overwriting earlier ones.
                        parent.setCookie(task.getCookie());
                        // Relies on each child's taskIndex being its position among the parent's
                        // children; once every bit is set, allChildTasksCompleted lets
                        // PendingTasksChecker post the parent.
                        parent.setCompletionFlag(task.getTaskIndex(), true);
                        parent.setSuccessFlag(task.getTaskIndex(), task.isSuccessful());
                    } else {
                        // no parent, all done, clean it up
                        scheduler.finishJob(JobTaskId.convertJobId(taskId));
                    }
                }
            }
            return done;
        }
    }

    static abstract class JobletScheduler {
        Map<Long, SchedulableTasklet> tasksMap;
        Map<Long, TaskletOutput> taskOutputs;
        CompletedTaskChecker completedTaskChecker;

        public JobletScheduler() {
            tasksMap = new HashMap<>();
            taskOutputs = new HashMap<>();
            completedTaskChecker = new CompletedTaskChecker(this);
        }

        /**
         * Returns false, and logs the exception, if preparing outputs or scheduling fails,
         * leaving the task pending for a retry.
         */
        boolean postTask(SchedulableTasklet task) {
            try {
                // Outputs and callback must be set before schedule, because the task may run and
                // complete as soon as it is handed over.
                prepareChildTaskOutputs(task);
                task.setCallback(completedTaskChecker);
                SmartTaskEngine.schedule(task);
                return true;
            } catch (Exception e) {
                LOG.warn("Failed to post task " + task.toStr() + ", will retry", e);
            }
            return false;
        }

        void prepareChildTaskOutputs(SchedulableTasklet task) {
            SchedulableTasklet[] childTasks = task.getChildTasks();
            TaskletOutput [] childOutputs = new TaskletOutput[childTasks.length];
            for (int i = 0; i < childTasks.length; ++i) {
                // Yields null for a child with no stored output.
                childOutputs[i] = taskOutputs.get(childTasks[i].getTaskId());
            }
            task.setChildTaskOutputs(childOutputs);
        }

        /**
         * Called by CompletedTaskChecker when a task without a parent, the root, completes.
         */
        abstract void finishJob(int jobId);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
