package com.core.sdk.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Delivers events and messages to the registered listeners whose location matches the one the
 * event or message is sent to (Location.any matches all): events on a background thread, in the
 * order sent; messages on the UI thread.
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    private final List<MessageHandListener> listeners = new CopyOnWriteArrayList<MessageHandListener>();

    private final List<PendingMessage> pendingMessages = new CopyOnWriteArrayList<PendingMessage>();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "event-dispatcher");
            t.setDaemon(true);
            return t;
        }
    });

    public void registerMessageListener(MessageHandListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterMessageListener(MessageHandListener listener) {
        listeners.remove(listener);
    }

    public void sendEvent(final BaseEvent event) {
        eventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (MessageHandListener l : listeners) {
                    if (reaches(event.getFrom(), l)) {
                        try {
                            l.executeEvent(event);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "executeEvent failed in " + l, e);
                        }
                    }
                }
            }
        });
    }

    public void sendMessage(BaseMessage message) {
        sendMessageDelayed(message, 0);
    }

    public void sendMessageDelayed(BaseMessage message, long delayMillis) {
        PendingMessage pending = new PendingMessage(message);
        pendingMessages.add(pending);
        uiHandler.postDelayed(pending, delayMillis);
    }

    /** Drops the messages with this what, sent to this location, that are still waiting. */
    public void removeMessages(Location location, int what) {
        for (PendingMessage p : pendingMessages) {
            if (p.message.getMessage().what == what && p.message.getLocation().equals(location)) {
                uiHandler.removeCallbacks(p);
                pendingMessages.remove(p);
            }
        }
    }

    private class PendingMessage implements Runnable {

        final BaseMessage message;

        PendingMessage(BaseMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            pendingMessages.remove(this);
            for (MessageHandListener l : listeners) {
                if (reaches(message.getLocation(), l)) {
                    l.executeMessage(message.getMessage());
                }
            }
        }
    }

    private static boolean reaches(Location target, MessageHandListener l) {
        return Location.any.equals(target) || l.getLocation().equals(target);
    }
}
