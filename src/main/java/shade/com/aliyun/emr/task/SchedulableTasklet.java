package shade.com.aliyun.emr.task;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/***
 *
 * NOTICE:
 *
 * A Leaf Task is the one that does not have any child tasks, but a Root Task
 * could be leaf if it does not have any child tasks.
 *
 * [OptionsType]:
 *   It must be a TaskletOptions object
 *
 * [OutputType]:
 *   It must be a TaskletOutput object
 *
 */
public class SchedulableTasklet<OptionsType extends TaskletOptions, OutputType extends TaskletOutput>
        implements Comparable<SchedulableTasklet>, Callable<Long> {

    // to avoid multiple creating, since they can be defined to constants to share in all objects
    final static String ROOT_ORDER_ID = "1";
    /**
     * Shared empty values so that leaf tasks allocate nothing.
     */
    final static SchedulableTasklet EMPTY_TASKS[] = new SchedulableTasklet[0];
    final static BitSet EMPTY_BITSET = new BitSet(0);

    // used to generate task id
    static AtomicInteger nextId = new AtomicInteger(0);
    /**
     * Per-thread slot set and read through the static accessors.
     */
    static ThreadLocal<Object> threadObject = new ThreadLocal<>();

    /**
     * set default taskId as 64bits value and will be updated after joblet created.
     */
    private long taskId;

    /**
     * Called when the task completes; set by the scheduler before the task is posted.
     */
    private TaskletCallback callback;

    /**
     * The canonical order id inside the whole Joblet(tree),
     * it is deduced from its parent as:
     *    - for root, the order id is 1
     *    - for a child, the parent's order-id, a dash and a number that counts
     *      down by child index from (2 * 10^digits - 1), where digits is the
     *      number of decimal digits of the parent's child count
     */
    private String orderId;

    private int taskIndex;

    private TaskletType taskType;

    /**
     * copied into the parent's cookie when this task completes.
     */
    private int cookie = -1;

    /**
     * tasks option
     */
    private final OptionsType taskOptions;

    private final SchedulableTasklet parentTask;
    private SchedulableTasklet [] childTasks;
    private TaskletOutput [] childTaskOutputs;

    private OutputType taskOutput;

    /**
     * exception thrown while the task worked, null if none
     */
    private Throwable failureException;

    /**
     * success flags of the child tasks, by child index
     */
    private BitSet childSuccessFlags;

    /**
     * completion flags of the child tasks, by child index
     */
    private BitSet childCompletionFlags;

    /**
     * Thread Local Object setter.
     *
     * @param object    the object to be thread local.
     */
    public static void setThreadLocalObject(Object object) {
        threadObject.set(object);
    }

    /**
     * Get Thread local object.
     */
    public static Object getThreadLocalObject() {
        return threadObject.get();
    }

    public SchedulableTasklet(OptionsType options, SchedulableTasklet parent) {
        this(options, parent, 0);
    }

    public SchedulableTasklet(OptionsType options, SchedulableTasklet parent, int taskIndex) {
        // Only the low 32 bits are set here; updateTaskIdWith adds the job id once the Joblet is
        // built.
        taskId = genTaskId();
        taskOptions = options;
        parentTask = parent;
        childTasks = EMPTY_TASKS;
        childSuccessFlags = EMPTY_BITSET;
        childCompletionFlags = EMPTY_BITSET;
        this.taskIndex = taskIndex;

        // Non-root tasks get their order id from the parent's setChildTasks.
        if (parent == null) {
            // root order Id is always this value
            orderId = ROOT_ORDER_ID;
        }
    }

    int genTaskId() {
        int value = nextId.incrementAndGet();
        if (value == Integer.MIN_VALUE) {
            nextId.set(0);
            value = nextId.incrementAndGet();
        }
        return value;
    }

    /**
     * return 64bit taskId which use jobId as higher 32bits
     */
    public long getTaskId() {
        return taskId;
    }

    /**
     * update the 64bit taskId to (jobId << 32 | taskId)
     * @param jobId
     */
    public void updateTaskIdWith(int jobId) {
        taskId = ((long)jobId << 32) | (taskId & 0xFFFFFFFFL);
    }

    public OptionsType options() {
        return taskOptions;
    }

    /**
     * Sets the child tasks and assigns their order ids.
     *
     * @param childTasks    any number of childTasks
     */
    protected void setChildTasks(SchedulableTasklet... childTasks) {
        // Null or empty input keeps the shared empty arrays.
        if (childTasks == null || childTasks.length == 0) {
            return;
        }

        this.childTasks = childTasks;
        childSuccessFlags = new BitSet(childTasks.length);
        childCompletionFlags = new BitSet(childTasks.length);

        // which has different length for 10, 100, 1000, ...
        int digits = (int) Math.log10(childTasks.length) + 1;
        int baseNum = (int) Math.pow(10, digits);
        for (int i = 0; i < childTasks.length; ++i) {
            // Counting down puts later children first under the descending sort in compareTo.
            String tmpOrderId = orderId + "-" + (baseNum * 2 - 1 - i);
            childTasks[i].setOrderId(tmpOrderId);
        }
    }

    /**
     * @return  index of this task among its parent's children
     */
    public int getTaskIndex() {
        return taskIndex;
    }

    /**
     * @param taskOutput    not null
     */
    public void setTaskOutput(OutputType taskOutput) {
        this.taskOutput = taskOutput;
    }

    public OutputType getTaskOutput() {
        return taskOutput;
    }

    /**
     * @param childOutputs   childOutputs(same number of childTasks when
     *                       the childTasks had been set)
     */
    public void setChildTaskOutputs(TaskletOutput [] childOutputs) {
        this.childTaskOutputs = childOutputs;
    }

    public TaskletOutput [] getChildTaskOutputs() {
        return childTaskOutputs;
    }

    /**
     * @param cause the exception thrown while the task worked
     */
    public void setFailure(Throwable cause) {
        failureException = cause;
    }

    /**
     * @return  the Throwable set by setFailure()
     */
    public Throwable getFailure() {
        return failureException;
    }

    public boolean isSuccessful() {
        return failureException == null;
    }

    /**
     * @param index is your child index
     * @param isSuccessful  true or false
     */
    public void setSuccessFlag(int index, boolean isSuccessful) {
        // Index must be the child's index, below the number of children.
        childSuccessFlags.set(index, isSuccessful);
    }

    /**
     * engine's responsibility
     *
     * @param index is your child index
     * @param done true or false
     */
    public void setCompletionFlag(int index, boolean done) {
        childCompletionFlags.set(index, done);
    }

    public boolean allChildTasksCompleted() {
        // Always true for a leaf, since both counts are 0.
        return childCompletionFlags.cardinality() == childTasks.length;
    }

    /**
     * Finds the child tasks recursively and returns their total count.
     */
    public int findChildTasks() {
        // Subclasses supply the children; setChildTasks must run before the recursion so each
        // child inherits this task's order id.
        SchedulableTasklet tasks [] = doFindChildTasks();
        setChildTasks(tasks);

        int count = tasks.length;
        count += helpChildFindChildTasks();
        return count;
    }

    /**
     * find the children
     */
    protected SchedulableTasklet [] doFindChildTasks() {
        return EMPTY_TASKS;
    }

    /**
     * helper method
     */
    protected int helpChildFindChildTasks() {
        int count = 0;
        for(SchedulableTasklet task : childTasks) {
            count += task.findChildTasks();
        }
        return count;
    }

    public SchedulableTasklet [] getChildTasks() {
        return childTasks;
    }

    public SchedulableTasklet getParentTask() {
        return parentTask;
    }

    protected void clear() {
        // for derived classes to do whatever they like
    }

    /**
     * Nulls each slot, so getAllChildTasks and findChildTasks must not run afterwards.
     */
    public void clearChildTasks() {
        for (int i = 0; i < childTasks.length; ++i) {
            SchedulableTasklet task = childTasks[i];
            task.clear();
            childTasks[i] = null;
        }
    }

    public boolean hasNoChild() {
        return this.childTasks.length == 0;
    }

    public boolean allChildTasksSuccessful() {
        return childSuccessFlags.cardinality() == childTasks.length;
    }

    public void getAllChildTasks(List<SchedulableTasklet> allChildTasks) {
        for (SchedulableTasklet task : childTasks) {
            task.getAllChildTasks(allChildTasks);
        }
        // Children are added after their descendants, a post-order walk.
        allChildTasks.addAll(Arrays.asList(childTasks));
    }

    public String toStr() {
        return "[ task-id=" + getTaskId() + " task-index=" + taskIndex + "]";
    }

    /**
     * @param orderId   order id
     */
    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public Long call() {
        try {
            doWork();
        } catch (Throwable e) {
            // The failure is stored rather than thrown; the task id is still returned so the
            // completion callback fires.
            setFailure(e);
        }
        return getTaskId();
    }

    protected void doWork() throws Exception {
    }

    public void setTaskType(TaskletType taskType) {
        this.taskType = taskType;
    }

    public TaskletType getTaskType() {
        return taskType;
    }

    public boolean isIoIntensive() {
        return !isCpuIntensive();
    }

    public boolean isCpuIntensive() {
        return taskType == TaskletType.CPU_INTENSIVE;
    }

    public void setCallback(TaskletCallback callback) {
        this.callback = callback;
    }

    public TaskletCallback getCallback() {
        return callback;
    }

    /**
     * will be copied into the parent's cookie when this task completes
     */
    public void setCookie(int cookie) {
        this.cookie = cookie;
    }

    public int getCookie() {
        return this.cookie;
    }

    @Override
    public int compareTo(SchedulableTasklet other) {
        // Reversed comparison gives descending string order; a parent's id is a prefix of its
        // children's, so it sorts after them.
        return other.getOrderId().compareTo(this.getOrderId());
    }
}
