/*
 * Packs a job id and a task id into one long, job id in the high 32 bits.
 */
package shade.com.aliyun.emr.task;

public class JobTaskId {
    private long jtId;

    public JobTaskId(int jobId, int taskId) {
        // Masking keeps a negative task id from overwriting the job bits; for example, job 2 and
        // task 5 give 0x0000000200000005.
        jtId = ((long)jobId) << 32 | (taskId & 0xFFFFFFFFL);
    }

    public JobTaskId(long value) {
        jtId = value;
    }

    public long getValue() {
        return jtId;
    }

    public int getJobId() {
        return convertJobId(jtId);
    }

    public int getTaskId() {
        return convertTaskId(jtId);
    }

    public static int convertJobId(long jobTaskId) {
        return (int) (jobTaskId >> 32);
    }

    public static int convertTaskId(long jobTaskId) {
        return (int) (jobTaskId & 0xFFFFFFFFL);
    }
}
