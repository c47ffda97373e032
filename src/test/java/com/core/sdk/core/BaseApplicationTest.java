/*
 * Robolectric tests of BaseApplication's event routing. Each Screen listener is registered with a
 * Location and events are sent with sendEvent. A shared CountDownLatch lets the test wait for
 * delivery on another thread before checking who received what.
 */
package com.core.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BaseApplication.class)
public class BaseApplicationTest {

    /** Records the events it is given and the thread they ran on. */
    private static class Screen implements MessageHandListener {
        final Location location;
        final CountDownLatch latch;
        /**
         * Written on the delivery thread and read on the test thread, hence the synchronized list
         * and the volatile thread field.
         */
        final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
        volatile Thread thread;

        Screen(String uri, CountDownLatch latch) {
            this.location = new Location(uri);
            this.latch = latch;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public void executeEvent(BaseEvent event) {
            events.add(event.getWhat());
            thread = Thread.currentThread();
            // Each delivery counts the latch down once, so the latch's starting count is the
            // number of deliveries being awaited.
            latch.countDown();
        }

        @Override
        public void executeMessage(Message msg) {
        }
    }

    @Test
    public void eventSentToALocationReachesOnlyTheListenerRegisteredThere() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Two: one delivery to each screen.
        CountDownLatch latch = new CountDownLatch(2);
        Screen shelf = new Screen("screen.shelf", latch);
        Screen reader = new Screen("screen.reader", latch);
        app.registerMessageListener(shelf);
        app.registerMessageListener(reader);

        // events are delivered one after another, so once the second one arrives the first is done
        app.sendEvent(new BaseEvent(new Location("screen.shelf"), 7));
        app.sendEvent(new BaseEvent(new Location("screen.reader"), 8));

        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // singletonList also proves that neither screen got the other's event. List equality
        // compares elements, so a synchronized list equals it.
        assertEquals(Collections.singletonList(7), shelf.events);
        assertEquals(Collections.singletonList(8), reader.events);
        // The event was handled on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), shelf.thread);
    }

    @Test
    public void eventSentToAnyReachesEveryRegisteredListener() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        CountDownLatch latch = new CountDownLatch(2);
        Screen shelf = new Screen("screen.shelf", latch);
        Screen reader = new Screen("screen.reader", latch);
        app.registerMessageListener(shelf);
        app.registerMessageListener(reader);

        // This one event must count the latch down twice, once per listener, or await times out
        // after 5 seconds.
        app.sendEvent(new BaseEvent(Location.any, 9));

        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(9), shelf.events);
        assertEquals(Collections.singletonList(9), reader.events);
    }
}
