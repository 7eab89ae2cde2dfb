/*
 * Builds a job from a root task: it takes the next job id, has the tree find its children, and
 * collects the root and every descendant into one list whose order and ids the schedulers depend
 * on.
 */
package shade.com.aliyun.emr.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Joblet {
    static AtomicInteger nextId = new AtomicInteger(0);

    private int jobId;
    private SchedulableTasklet rootTask;
    private List<SchedulableTasklet> tasks;

    public Joblet(SchedulableTasklet rootTask) {
        this.rootTask = rootTask;
        jobId = genId();
        buildTasks();
    }

    /**
     * Keeps ids positive: when the counter wraps past Integer.MAX_VALUE to MIN_VALUE, it is reset
     * so the next id is 1.
     */
    int genId() {
        int value = nextId.incrementAndGet();
        if (value == Integer.MIN_VALUE) {
            nextId.set(0);
            value = nextId.incrementAndGet();
        }
        return value;
    }

    public int getJobId() {
        return jobId;
    }

    public SchedulableTasklet getRootTask() {
        return rootTask;
    }

    private void buildTasks() {
        int count = rootTask.findChildTasks();

        List<SchedulableTasklet> tmpTasks = new ArrayList<>(count);
        tmpTasks.add(rootTask);
        rootTask.getAllChildTasks(tmpTasks);

        // compareTo sorts by descending orderId, and a descendant's id extends its ancestor's with
        // "-n", so children such as "1-19" and "1-18" come before root "1" and leaves reach the
        // front.
        Collections.sort(tmpTasks);
        for (SchedulableTasklet task : tmpTasks) {
            // Lets convertJobId recover this job from any completed task id.
            task.updateTaskIdWith(jobId);
        }
        // A LinkedList makes the iterator removals done by PendingTasksChecker cheap at any
        // position.
        tasks = new LinkedList<>(tmpTasks);
    }

    /**
     * Prints the ids of all tasks.
     */
    void dumpTasks() {
        for (SchedulableTasklet task : tasks) {
            System.out.println("TaskId : " + task.getTaskId());
        }
    }

    List<SchedulableTasklet> getTasks() {
        return tasks;
    }
}
