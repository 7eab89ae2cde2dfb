package shade.com.aliyun.emr.task;

// All tasklet output must implement this interface
public interface TaskletOutput {
}
