package shade.com.aliyun.emr.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class CallableTasklet implements Callable<TaskletResult> {
    /**
     * Shutdown flag.
     */
    protected volatile boolean shutdown = false;

    /**
     * {@link java.util.concurrent.Future} instance after submit() to the TaskEngine.
     */
    protected Future<TaskletResult> futureResult;

    /**
     * Task status.
     */
    private TaskletResult taskResult;

    /**
     * Constructor.
     */
    public CallableTasklet() {
        // One result object per tasklet, filled in by call().
        taskResult = new TaskletResult();
    }

    @Override
    public TaskletResult call() {
        boolean result = true;
        try {
            // Any exception from doCall is recorded as the error and marks the result
            // unsuccessful, rather than escaping to the executor.
            doCall();
        } catch (Exception e) {
            setError(e);
            result = false;
        }
        setSuccess(result);

        return taskResult;
    }

    /**
     * Called by call().
     * Derived class implements the actual work in this method.
     */
    protected abstract void doCall() throws Exception;

    public void setFutureResult(Future<TaskletResult> result) {
        futureResult = result;
    }

    public Future<TaskletResult> getFutureResult() {
        return futureResult;
    }

    /**
     * Sets the execution result of the task.
     *
     * @param isSuccess The execution result of the task.
     */
    public void setSuccess(boolean isSuccess) {
        taskResult.setSuccess(isSuccess);
    }

    /**
     * Sets the error of the task in case of an unsuccessful run.
     *
     * @param error The error of task execution.
     */
    public void setError(Throwable error) {
        taskResult.setError(error);
    }

    /**
     * Sets task execution result with user defined (key, value) pair.
     *
     * @param key   Key of the user defined data.
     * @param value Value of the user defined data.
     */
    public void setState(String key, Object value) {
        taskResult.setState(key, value);
    }

    protected TaskletResult getTaskResult() {
        return taskResult;
    }

    /**
     * Sets the shutdown flag.
     */
    public void shutdown() {
        // Only sets the flag; doCall implementations must check it themselves.
        shutdown = true;
    }
}
