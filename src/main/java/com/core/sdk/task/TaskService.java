package com.core.sdk.task;

import android.content.Context;
import android.os.Message;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The task queue: TaskEvents sent to LOCATION become Tasks that run one at a time on a worker
 * thread, with their watchers told of each step. The application calls init(this) once so the
 * events reach it; it also sends the tasks' own events and messages through the application.
 */
public class TaskService implements MessageHandListener, MessageSendListener {

    private static final String TAG = "TaskService";

    public static final Location LOCATION = new Location(TaskService.class.getName());

    private static final TaskService instance = new TaskService();

    // 等待中和执行中的任务,按任务ID
    private static final Map<String, Task> pollTaskMap = new ConcurrentHashMap<String, Task>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "task-service");
            t.setDaemon(true);
            return t;
        }
    });

    private volatile BaseApplication application;

    private TaskService() {
    }

    /** Registers the queue with the application, which then routes TaskEvents to it. */
    public static void init(BaseApplication application) {
        instance.application = application;
        application.registerMessageListener(instance);
    }

    /** True while a task with this id waits in the queue or runs. */
    public static boolean isExistsFromPollTaskMap(String taskId) {
        return taskId != null && pollTaskMap.containsKey(taskId);
    }

    /** The tasks waiting in the queue or running, by task id (a copy). */
    public static Map<String, Task> getTasks() {
        return new HashMap<String, Task>(pollTaskMap);
    }

    /** Lets a watcher follow a task already queued, e.g. from a screen opened again. */
    public static void addWatcher(Context context, IWatcherCallback watcher, String taskId) {
        Task task = taskId == null ? null : pollTaskMap.get(taskId);
        if (task != null && watcher != null) {
            task.watchers.put(watcher.getType(), watcher);
        }
    }

    /** Marks a queued or running task canceled; a running task stops at its next check. */
    public static void cancel(String taskId) {
        Task task = taskId == null ? null : pollTaskMap.get(taskId);
        if (task != null) {
            instance.changeStatus(task, Task.Status.CANCELED);
        }
    }

    @Override
    public void executeEvent(BaseEvent event) {
        if (event instanceof TaskEvent) {
            addTask((TaskEvent) event);
        }
    }

    @Override
    public void executeMessage(Message msg) {
        // 任务服务不处理消息
    }

    private synchronized void addTask(TaskEvent event) {
        IWatcherCallback watcher = event.getWatcher();
        Task existing = pollTaskMap.get(event.getTaskId());
        if (existing != null) {
            // 同一任务已在队列中,只加入监控者
            if (watcher != null) {
                existing.watchers.put(watcher.getType(), watcher);
            }
            return;
        }
        final Task task;
        try {
            task = event.getClazz().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtil.e(TAG, "task " + event.getClazz() + " can't be created", e);
            if (watcher != null && !watcher.isDisabled()) {
                watcher.onError(event.getTaskId(), e);
            }
            return;
        }
        task.init(this, event, this);
        if (watcher != null) {
            task.watchers.put(watcher.getType(), watcher);
        }
        pollTaskMap.put(task.id, task);
        notifyWatchers(task, new Notice() {
            @Override
            public void tell(IWatcherCallback w) {
                w.onCreated(task);
            }
        });
        final int maxRetryCount = event.getMaxRetryCount();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task, maxRetryCount);
            }
        });
    }

    /** Runs the task, again up to maxRetryCount times after failures, and reports the outcome. */
    private void runTask(final Task task, int maxRetryCount) {
        if (task.getStatus() == Task.Status.CANCELED) {
            finishCanceled(task);
            return;
        }
        changeStatus(task, Task.Status.RUNNING);
        int failures = 0;
        Object result;
        while (true) {
            try {
                result = task.doInBackground();
                break;
            } catch (Exception e) {
                if (e instanceof CancellationException || task.getStatus() == Task.Status.CANCELED) {
                    finishCanceled(task);
                    return;
                }
                if (failures < maxRetryCount) {
                    failures++;
                    LogUtil.e(TAG, "task " + task.id + " failed, retry " + failures + "/" + maxRetryCount, e);
                    continue;
                }
                final Exception error = e;
                pollTaskMap.remove(task.id);
                changeStatus(task, Task.Status.ERROR_STOPED);
                notifyWatchers(task, new Notice() {
                    @Override
                    public void tell(IWatcherCallback w) {
                        w.onError(task.id, error);
                    }
                });
                return;
            }
        }
        final Object data = result;
        pollTaskMap.remove(task.id);
        changeStatus(task, Task.Status.SUCCESS);
        notifyWatchers(task, new Notice() {
            @Override
            public void tell(IWatcherCallback w) {
                w.onSuccess(task.id, data);
            }
        });
    }

    private void finishCanceled(final Task task) {
        pollTaskMap.remove(task.id);
        changeStatus(task, Task.Status.CANCELED);
        notifyWatchers(task, new Notice() {
            @Override
            public void tell(IWatcherCallback w) {
                w.onCanceled(task.id);
            }
        });
    }

    private void changeStatus(final Task task, final Task.Status newStatus) {
        final Task.Status oldStatus = task.getStatus();
        if (oldStatus == newStatus) {
            return;
        }
        task.setStatus(newStatus);
        notifyWatchers(task, new Notice() {
            @Override
            public void tell(IWatcherCallback w) {
                w.onStatusChanged(task.id, task, oldStatus, newStatus);
            }
        });
    }

    void notifyProgress(final Task task, final Task.Progress progress) {
        notifyWatchers(task, new Notice() {
            @Override
            public void tell(IWatcherCallback w) {
                w.onProgressUpdate(task.id, progress);
            }
        });
    }

    private interface Notice {
        void tell(IWatcherCallback watcher);
    }

    /** Tells every enabled watcher; disabled ones are dropped, and one that throws is only logged. */
    private void notifyWatchers(Task task, Notice notice) {
        for (Map.Entry<Integer, IWatcherCallback> entry : task.watchers.entrySet()) {
            IWatcherCallback w = entry.getValue();
            if (w.isDisabled()) {
                task.watchers.remove(entry.getKey(), w);
                continue;
            }
            try {
                notice.tell(w);
            } catch (Exception e) {
                LogUtil.e(TAG, "watcher " + w + " failed", e);
            }
        }
    }

    @Override
    public void sendEvent(BaseEvent event) {
        application.sendEvent(event);
    }

    /** A task has no screen of its own, so its messages go to every listener. */
    @Override
    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    @Override
    public void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    @Override
    public void sendMessageDelayed(Message msg, long delayMillis) {
        application.sendMessageDelayed(new BaseMessage(Location.any, msg), delayMillis);
    }

    @Override
    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = what;
        sendMessageDelayed(msg, delayMillis);
    }
}
