package com.core.sdk.task;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;

import java.io.Serializable;
import java.util.HashMap;

/** Asks TaskService (sent to TaskService.LOCATION) to queue a task of the given class. */
public class TaskEvent extends BaseEvent {

    private String taskId;
    private String taskName;
    private Class<? extends Task> clazz;
    // Carried with the event for the sender's own use; TaskService does not read them.
    private int operatorFlags;
    private int taskFlags;
    private HashMap<String, Serializable> params;
    private int maxRetryCount = 0;
    private IWatcherCallback watcher;

    public TaskEvent(Location location) {
        // TaskService tells task events by their class, so the code is not used.
        super(location, 0);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Class<? extends Task> getClazz() {
        return clazz;
    }

    public void setClazz(Class<? extends Task> clazz) {
        this.clazz = clazz;
    }

    public void setOperatorFlags(int operatorFlags) {
        this.operatorFlags = operatorFlags;
    }

    public void setTaskFlags(int taskFlags) {
        this.taskFlags = taskFlags;
    }

    public HashMap<String, Serializable> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Serializable> params) {
        this.params = params;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /** How many more times a failed task runs before its watchers get onError. */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public IWatcherCallback getWatcher() {
        return watcher;
    }

    public void setWatcher(IWatcherCallback watcher) {
        this.watcher = watcher;
    }
}
