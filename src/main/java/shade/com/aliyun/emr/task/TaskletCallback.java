package shade.com.aliyun.emr.task;

/**
 * Callbacks run on the worker thread, so they should return fast
 * to avoid blocking the tasks.
 */
public interface TaskletCallback<V> {
  /**
   * Called with the tasklet id on success.
   */
  void onSuccess(V taskId);
  void onFailure(Throwable e);
}
