/*
 * Checks the retry rule in BaseRoboAsyncTask.call. A run that throws an ordinary exception is
 * tried once more, while a GoldCoinTooLittleException goes straight to the caller. CountingTask
 * counts the calls to runTask and throws the given exception until its attempt count reaches
 * succeedOn.
 */
package com.pelverix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelverix.exception.GoldCoinTooLittleException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BaseRoboAsyncTaskTest {

    /** Fails with the given exception until its attempt number reaches succeedOn. */
    private static class CountingTask extends BaseRoboAsyncTask<String> {
        int attempts;
        final int succeedOn;
        final Exception failure;

        CountingTask(int succeedOn, Exception failure) {
            super(SupperApplication.getAppContext());
            this.succeedOn = succeedOn;
            this.failure = failure;
        }

        @Override
        protected String runTask() throws Exception {
            // The count is raised before the comparison. With succeedOn at 2, attempt 1 throws and
            // attempt 2 returns "done".
            if (++attempts < succeedOn) {
                throw failure;
            }
            return "done";
        }
    }

    @Test
    public void aFailedRunIsTriedOnceMore() throws Exception {
        CountingTask task = new CountingTask(2, new Exception("网络不稳定"));
        assertEquals("done", task.call());
        // Exactly two runs: one failure and one retry.
        assertEquals(2, task.attempts);
    }

    @Test
    public void aNonRetryableFailureIsNotTriedAgain() throws Exception {
        CountingTask task = new CountingTask(2, new GoldCoinTooLittleException("金币不足"));
        try {
            task.call();
            fail("the failure was swallowed");
        } catch (GoldCoinTooLittleException expected) {
            // Only one run: this exception ends the call without a retry, even though a second run
            // would have succeeded.
            assertEquals(1, task.attempts);
        }
    }
}
