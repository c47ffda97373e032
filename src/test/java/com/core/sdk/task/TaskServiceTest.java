/*
 * Robolectric tests of TaskService, driven through application events. A TaskEvent names a Task
 * class, an id, params, a retry count and a watcher, and the service runs the task off the test
 * thread. Recorder logs each callback until a success, error or cancel opens its latch. The tests
 * check the exact callback order, retries, shared task ids and cancellation, and that finished
 * tasks leave the poll task map.
 */
package com.core.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.core.sdk.core.BaseApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BaseApplication.class)
public class TaskServiceTest {

    /** Reports progress 1..4 of 4 and returns its name and data. */
    public static class CountTask extends Task {
        @Override
        protected Object doInBackground() throws Exception {
            for (int i = 1; i <= 4; i++) {
                Progress p = new Progress();
                p.setCurrent(i);
                p.setTotal(4);
                p.setScale(i * 25);
                setProgress(p);
            }
            // With the event helper below, task t1 is named 书t1 and has data dt1, so the result is
            // "书t1:dt1".
            return getName() + ":" + getParams().get("data");
        }
    }

    public static class FailingTask extends Task {
        /**
         * Static so the count covers every run, whichever Task instance makes it; the test resets
         * it before use.
         */
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        protected Object doInBackground() throws Exception {
            runs.incrementAndGet();
            throw new IllegalStateException("坏了");
        }
    }

    /** Waits for its gate, then works until it is canceled. */
    public static class GatedTask extends Task {
        /**
         * Static, and set by each test before it sends its event, since the event carries only the
         * class.
         */
        static CountDownLatch gate;

        @Override
        protected Object doInBackground() throws Exception {
            gate.await(5, TimeUnit.SECONDS);
            // Checks its own status every 5 ms, so a cancel is seen within one sleep. With
            // "finish" in its params it returns "done" on the first pass instead.
            while (getStatus() != Status.CANCELED) {
                if (getParams().containsKey("finish")) {
                    return "done";
                }
                Thread.sleep(5);
            }
            throw new CancellationException();
        }
    }

    static class Recorder implements IWatcherCallback<String> {
        final int type;
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Set on the task's thread and read after await, which the latch orders.
         */
        Throwable error;

        Recorder(int type) {
            this.type = type;
        }

        public void onCreated(Task task) {
            log.add("created " + task.getName());
        }

        public void onStatusChanged(String taskId, Task task, Task.Status oldStatus, Task.Status newStatus) {
            log.add(oldStatus + ">" + newStatus);
        }

        public void onProgressUpdate(String taskId, Task.Progress progress) {
            log.add(progress.getScale() + "%");
        }

        public void onSuccess(String taskId, String result) {
            log.add("success " + taskId + " " + result);
            finished.countDown();
        }

        public void onError(String taskId, Throwable e) {
            error = e;
            log.add("error " + taskId);
            finished.countDown();
        }

        public void onCanceled(String taskId) {
            log.add("canceled " + taskId);
            finished.countDown();
        }

        public int getType() {
            return type;
        }

        public boolean isDisabled() {
            return false;
        }

        /**
         * Fails after 10 seconds, rather than hanging, if no success, error or cancel arrives.
         */
        void await() throws InterruptedException {
            assertTrue("task did not finish", finished.await(10, TimeUnit.SECONDS));
        }
    }

    private BaseApplication application;

    @Before
    public void setUp() {
        application = (BaseApplication) RuntimeEnvironment.getApplication();
        // Called before each test so every event sent below goes to a service set up with this
        // test's application.
        TaskService.init(application);
    }

    private TaskEvent event(String id, Class<? extends Task> clazz, IWatcherCallback watcher, int maxRetryCount) {
        // Addressed to TaskService.LOCATION so that sendEvent delivers it to the service. Each
        // task is named "书" plus its id and carries "d" plus its id as data.
        TaskEvent e = new TaskEvent(TaskService.LOCATION);
        e.setTaskId(id);
        e.setTaskName("书" + id);
        e.setClazz(clazz);
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        params.put("data", "d" + id);
        e.setParams(params);
        e.setMaxRetryCount(maxRetryCount);
        e.setWatcher(watcher);
        return e;
    }

    @Test
    public void runsSentTaskAndReportsProgressAndSuccess() throws Exception {
        Recorder watcher = new Recorder(1);
        application.sendEvent(event("t1", CountTask.class, watcher, 0));
        watcher.await();

        // One created and one WAITING>RUNNING, the four progress scales in order, then
        // RUNNING>SUCCESS before onSuccess.
        assertEquals(Arrays.asList("created 书t1", "WAITING>RUNNING", "25%", "50%", "75%", "100%",
                "RUNNING>SUCCESS", "success t1 书t1:dt1"), watcher.log);
        assertFalse(TaskService.isExistsFromPollTaskMap("t1"));
    }

    @Test
    public void failingTaskIsRetriedThenReportedAsError() throws Exception {
        FailingTask.runs.set(0);
        Recorder watcher = new Recorder(1);
        application.sendEvent(event("t2", FailingTask.class, watcher, 2));
        watcher.await();

        // maxRetryCount 2 gives three runs: the first and two retries. The log shows one start and
        // one stop, so retries send no status changes to the watcher.
        assertEquals(3, FailingTask.runs.get());
        assertEquals("坏了", watcher.error.getMessage());
        assertEquals(Arrays.asList("created 书t2", "WAITING>RUNNING", "RUNNING>ERROR_STOPED", "error t2"), watcher.log);
        assertFalse(TaskService.isExistsFromPollTaskMap("t2"));
    }

    @Test
    public void sameTaskIdSentAgainAddsWatcherInsteadOfSecondTask() throws Exception {
        GatedTask.gate = new CountDownLatch(1);
        Recorder first = new Recorder(1);
        Recorder second = new Recorder(2);
        TaskEvent e = event("t3", GatedTask.class, first, 0);
        // Only this first event carries "finish". The "done" results below prove that its params,
        // not the second event's, drove the single task.
        e.getParams().put("finish", true);
        application.sendEvent(e);
        application.sendEvent(event("t3", GatedTask.class, second, 0));
        Recorder reopened = new Recorder(1);
        // Waits until the task is in the poll task map, so addWatcher finds it.
        while (!TaskService.isExistsFromPollTaskMap("t3")) {
            Thread.sleep(5);
        }
        TaskService.addWatcher(application, reopened, "t3");
        // The gate opens only after both extra watchers are in place, so neither can miss the
        // result.
        GatedTask.gate.countDown();
        reopened.await();
        second.await();

        assertEquals("success t3 done", reopened.log.get(reopened.log.size() - 1));
        assertEquals("success t3 done", second.log.get(second.log.size() - 1));
        // reopened has first's type 1 and gets the success while first does not, so an added
        // watcher replaces the one of the same type. second, of type 2, is kept.
        assertFalse(first.log.contains("success t3 done"));
    }

    @Test
    public void canceledTaskStopsAndReportsCancel() throws Exception {
        // A zero-count gate lets the task go straight to checking its status.
        GatedTask.gate = new CountDownLatch(0);
        Recorder watcher = new Recorder(1);
        application.sendEvent(event("t4", GatedTask.class, watcher, 3));
        while (!watcher.log.contains("WAITING>RUNNING")) {
            Thread.sleep(5);
        }
        // Canceled only once the task is running, so the CANCELED status is what ends its loop.
        TaskService.cancel("t4");
        watcher.await();

        // Even with maxRetryCount 3, a cancel is not retried: one start, then RUNNING>CANCELED and
        // onCanceled.
        assertEquals(Arrays.asList("created 书t4", "WAITING>RUNNING", "RUNNING>CANCELED", "canceled t4"), watcher.log);
        assertFalse(TaskService.isExistsFromPollTaskMap("t4"));
    }
}
