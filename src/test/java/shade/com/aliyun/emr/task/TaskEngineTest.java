/*
 * Exercises two task engines: SimpleTaskEngine, which runs a group of independent callables and
 * records a result for each, and SmartTaskEngine, which runs a Joblet tree whose children, found
 * through doFindChildTasks, run before their parent. SumTasklet builds a two-level tree. The root
 * without a parent gets three children valued 1, 2 and 3, and each node's doWork adds its own
 * value to its children's outputs. For a root of 100 this gives 100 + 1 + 2 + 3 = 106. Each node
 * also appends its value to a shared queue, so tests can check the order in which the nodes ran.
 */
package shade.com.aliyun.emr.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskEngineTest {

  /**
   * Serves as both options and output, so a child's output can be cast back to Sum and read.
   */
  static class Sum implements TaskletOptions, TaskletOutput {
    final int value;

    Sum(int value) {
      this.value = value;
    }
  }

  /** Root of a small tree: its children each output their own value, the root adds them up. */
  static class SumTasklet extends SchedulableTasklet<Sum, Sum> {
    /**
     * Shared by every node of one tree and appended to from engine threads, hence a concurrent
     * queue.
     */
    final ConcurrentLinkedQueue<Integer> runOrder;

    SumTasklet(Sum options, SchedulableTasklet parent, int index, ConcurrentLinkedQueue<Integer> runOrder) {
      super(options, parent, index);
      this.runOrder = runOrder;
    }

    @Override
    protected SchedulableTasklet[] doFindChildTasks() {
      // Only the root spawns children; without this check every child would spawn three more
      // without end.
      if (getParentTask() != null) {
        return EMPTY_TASKS;
      }
      SchedulableTasklet[] children = new SchedulableTasklet[3];
      for (int i = 0; i < children.length; i++) {
        children[i] = new SumTasklet(new Sum(i + 1), this, i, runOrder);
      }
      return children;
    }

    @Override
    protected void doWork() {
      int total = options().value;
      // Guarded against null, so a leaf adds only its own value.
      if (getChildTaskOutputs() != null) {
        for (TaskletOutput out : getChildTaskOutputs()) {
          total += ((Sum) out).value;
        }
      }
      // Recorded after the children's outputs are summed, so a node's position in the queue shows
      // when its doWork ran.
      runOrder.add(options().value);
      setTaskOutput(new Sum(total));
    }
  }

  @Test
  public void simpleEngineTellsSuccessFromFailure() throws Exception {
    SimpleTaskEngine engine = new SimpleTaskEngine("test", 2, 4, true);
    TaskletGroup group = new TaskletGroup();
    group.addTask(new CallableTasklet() {
      @Override
      protected void doCall() {
        setState("answer", 42);
      }
    });
    group.addTask(new CallableTasklet() {
      @Override
      protected void doCall() throws Exception {
        throw new IllegalStateException("broken");
      }
    });
    engine.submit(group);

    List<TaskletResult> results = group.getAllResults();
    assertTrue(results.get(0).isSuccess());
    // State set inside doCall comes back on that tasklet's result.
    assertEquals(42, results.get(0).getState("answer"));
    assertFalse(results.get(1).isSuccess());
    // The exception thrown by doCall is kept as the result's error.
    assertEquals("broken", results.get(1).getError().getMessage());
    assertFalse(group.isAllSuccessful());
    engine.shutdown();
  }

  @Test(timeout = 60000)
  public void smartEngineRunsChildrenBeforeTheParent() throws Exception {
    ConcurrentLinkedQueue<Integer> runOrder = new ConcurrentLinkedQueue<>();
    SumTasklet root = new SumTasklet(new Sum(100), null, 0, runOrder);
    SmartTaskEngine.runSync(new Joblet(root));
    // 100 + 1 + 2 + 3.
    assertEquals(106, root.getTaskOutput().value);
    // Index 3 is the fourth and last entry: the three children may finish in any order, but the
    // root must come last.
    assertEquals(Integer.valueOf(100), runOrder.toArray()[3]);

    SumTasklet other = new SumTasklet(new Sum(10), null, 0, new ConcurrentLinkedQueue<>());
    Joblet job = new Joblet(other);
    // The future completes with the very joblet that was submitted.
    assertSame(job, SmartTaskEngine.runAsync(job).get(30, TimeUnit.SECONDS));
    // 10 + 1 + 2 + 3.
    assertEquals(16, other.getTaskOutput().value);
  }

  /** A child that fails still completes: its parent runs and is told whether all children succeeded. */
  @Test(timeout = 60000)
  public void failedChildIsRecordedForItsParent() throws Exception {
    // Runs once with the child succeeding and once with it throwing an AssertionError, an Error
    // rather than an Exception.
    for (boolean fail : new boolean[]{false, true}) {
      SchedulableTasklet<Sum, Sum> root = new SchedulableTasklet<Sum, Sum>(new Sum(0), null) {
        @Override
        protected SchedulableTasklet[] doFindChildTasks() {
          return new SchedulableTasklet[]{new SchedulableTasklet<Sum, Sum>(new Sum(0), this) {
            @Override
            protected void doWork() {
              if (fail) {
                throw new AssertionError("broken");
              }
            }
          }};
        }

        @Override
        protected void doWork() {
          // Outputs 1 only when every child succeeded, so the output shows both that the root ran
          // and what it was told.
          setTaskOutput(new Sum(allChildTasksSuccessful() ? 1 : 0));
        }
      };
      SmartTaskEngine.runSync(new Joblet(root));
      assertEquals(fail ? 0 : 1, root.getTaskOutput().value);
    }
  }

  /** A shutdown engine starts again for the next job. */
  @Test(timeout = 60000)
  public void smartEngineRunsAgainAfterShutdown() throws Exception {
    // Shutting down first checks that runSync starts the static engine again; it also keeps this
    // test independent of the order in which the other tests use that engine.
    SmartTaskEngine.shutdown();
    SumTasklet root = new SumTasklet(new Sum(100), null, 0, new ConcurrentLinkedQueue<>());
    SmartTaskEngine.runSync(new Joblet(root));
    assertEquals(106, root.getTaskOutput().value);
  }
}
