package com.core.sdk.task;

import com.core.sdk.core.MessageSendListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A unit of background work run by TaskService; subclasses need a no-argument constructor. */
public abstract class Task {

    public enum Status {
        WAITING, RUNNING, SUCCESS, ERROR_STOPED, CANCELED
    }

    /** How far a task has got: current of total units, and the whole percentage in scale. */
    public static class Progress implements Serializable {
        private int current;
        private int total;
        private int scale;

        public int getCurrent() {
            return current;
        }

        public void setCurrent(int current) {
            this.current = current;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }
    }

    String id;
    private String name;
    private HashMap<String, Serializable> params;
    private MessageSendListener sender;
    private volatile Status status = Status.WAITING;
    private volatile Progress progress;
    TaskService service;
    // 监控者,按类型
    final Map<Integer, IWatcherCallback> watchers = new ConcurrentHashMap<Integer, IWatcherCallback>();

    /** The work itself; its result goes to the watchers' onSuccess. */
    protected abstract Object doInBackground() throws Exception;

    void init(TaskService service, TaskEvent event, MessageSendListener sender) {
        this.service = service;
        this.id = event.getTaskId();
        this.name = event.getTaskName();
        this.params = event.getParams() != null ? event.getParams() : new HashMap<String, Serializable>();
        this.sender = sender;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Serializable> getParams() {
        return params;
    }

    /** Sends events on the task's behalf, e.g. to tell the screens what the task changed. */
    public MessageSendListener getSender() {
        return sender;
    }

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    public Progress getProgress() {
        return progress;
    }

    /** Records the progress and reports it to the task's watchers. */
    protected void setProgress(Progress progress) {
        this.progress = progress;
        if (service != null) {
            service.notifyProgress(this, progress);
        }
    }
}
