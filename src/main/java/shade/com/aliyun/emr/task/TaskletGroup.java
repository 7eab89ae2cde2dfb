/*
 * Collects CallableTasklets for SmartTaskEngine.submit(TaskletGroup), which attaches a future to
 * each; results are then gathered in insertion order.
 */
package shade.com.aliyun.emr.task;

import java.util.ArrayList;
import java.util.List;

public class TaskletGroup {
  private List<CallableTasklet> tasks = new ArrayList<>(4);

  public void addTask(CallableTasklet task) {
    tasks.add(task);
  }

  public List<CallableTasklet> getTasks() {
    return tasks;
  }

  public List<TaskletResult> getAllResults() throws Exception {
    List<TaskletResult> results = new ArrayList<>(tasks.size());
    for (CallableTasklet task: tasks) {
      // get blocks until that task ends and wraps its failure in an ExecutionException, so one
      // failing task aborts the whole collection.
      results.add(task.getFutureResult().get());
    }
    return results;
  }

  public boolean isAllSuccessful() throws Exception {
    List<TaskletResult> results = getAllResults();
    for (TaskletResult result: results) {
      // Returns false at the first failed result.
      if (!result.isSuccess()) return false;
    }
    return true;
  }
}
