package com.core.sdk.task;

/** Told by TaskService what happens to a task; calls come on the task's worker thread. */
public interface IWatcherCallback<T> {

    void onCreated(Task task);

    void onStatusChanged(String taskId, Task task, Task.Status oldStatus, Task.Status newStatus);

    void onProgressUpdate(String taskId, Task.Progress progress);

    void onSuccess(String taskId, T result);

    void onError(String taskId, Throwable error);

    void onCanceled(String taskId);

    /** A task keeps one watcher per type: a newer watcher of the same type replaces the older. */
    int getType();

    /** A disabled watcher (e.g. of a closed screen) is told nothing more and dropped. */
    boolean isDisabled();
}
