/*
 * Checks that the task list screen shows a queued download's progress while it runs and its
 * finished state afterwards. A SlowDownload task is sent through the application as a TaskEvent.
 * It reports 50% and then blocks on a latch, so the screen is built while the download is known to
 * be half way. The test then releases it and watches the row change. The two static latches are
 * the only link between the test thread and the task's background thread.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.core.sdk.task.Task;
import com.core.sdk.task.TaskEvent;
import com.core.sdk.task.TaskService;
import com.pelverix.base.SupperApplication;
import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class TaskListAcitivityTest {

    /**
     * Opened once SlowDownload has published its 50% progress. The test waits on it before
     * building the screen, so the first row it sees is mid-download.
     */
    static final CountDownLatch halfway = new CountDownLatch(1);
    /**
     * Counted down by the test to let the task finish. It is static because the task is handed
     * over only as a class through setClazz, so it can reach nothing else the test holds.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    /** A download that stops at half way until the test lets it finish. */
    public static class SlowDownload extends Task {
        @Override
        protected Object doInBackground() throws Exception {
            Progress p = new Progress();
            p.setScale(50);
            setProgress(p);
            halfway.countDown();
            // The timed wait means the task returns after 10 seconds even if the test never
            // releases it.
            release.await(10, TimeUnit.SECONDS);
            return null;
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each time so that
     * posted list updates are applied. It returns whatever row 0 holds at the end, so on a timeout
     * the caller's assertEquals reports the actual text.
     */
    private static Object awaitRow(ListView list, String row) throws Exception {
        for (int i = 0; i < 500 && !(list.getCount() > 0 && row.equals(list.getItemAtPosition(0))); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return list.getItemAtPosition(0);
    }

    @Test
    public void listsTheQueuedDownloadWithItsProgress() throws Exception {
        TaskEvent event = new TaskEvent(TaskService.LOCATION);
        event.setTaskId("1001");
        event.setTaskName("青石巷");
        event.setClazz(SlowDownload.class);
        ((SupperApplication) RuntimeEnvironment.getApplication()).sendEvent(event);
        // The result of await is ignored. On a timeout the test carries on, and the row assertion
        // fails instead.
        halfway.await(5, TimeUnit.SECONDS);

        TaskListAcitivity screen = Robolectric.buildActivity(TaskListAcitivity.class,
                TaskListAcitivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.act_task_list_lv);
        assertEquals("青石巷    下载中 50%", awaitRow(list, "青石巷    下载中 50%"));
        release.countDown();
        assertEquals("青石巷    下载完成", awaitRow(list, "青石巷    下载完成"));
    }
}
