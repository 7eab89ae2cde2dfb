package shade.com.aliyun.emr.task;

// All tasklet options MUST implement this interface
public interface TaskletOptions {
}
