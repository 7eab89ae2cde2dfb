/*
 * Holds the outcome of one tasklet run: a success flag and an error, both volatile so that a write
 * on one thread is seen by readers on another, plus a concurrent map of named state values that
 * several threads may set and read.
 */
package shade.com.aliyun.emr.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Outcome of one CallableTasklet: success flag, error and named state set by the tasklet.
 */
public class TaskletResult {
  private volatile boolean success;
  private volatile Throwable error;
  private final Map<String, Object> states = new ConcurrentHashMap<>();

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setError(Throwable error) {
    this.error = error;
  }

  public Throwable getError() {
    return error;
  }

  /**
   * ConcurrentHashMap rejects a null key or value with NullPointerException, so a state cannot be
   * set to null.
   */
  public void setState(String key, Object value) {
    states.put(key, value);
  }

  /**
   * Returns null for a key that was never set.
   */
  public Object getState(String key) {
    return states.get(key);
  }
}
