/*
 * Lists TaskService's download tasks with a status label each and keeps the list current while the
 * screen is open. onCreate fills the list once through refresh(). refresh() takes in every task
 * TaskService reports that the map does not hold yet and registers this screen as that task's
 * watcher. Each watcher callback then posts refresh() to the UI thread. The tasks map is the only
 * state: entries are never removed, so a task stays listed even after TaskService stops reporting
 * it.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.UITask;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskService;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/** The downloads of TaskService: each task with its state and progress, kept up to date while shown. */
public class TaskListAcitivity extends SupperActivity implements IWatcherCallback<Object> {

    /** The watcher type of this screen (1 is the details screen, 2 the search). */
    private static final int WATCHER_TYPE = 3;

    @InjectView(R.id.act_task_list_lv)
    ListView listView;

    @InjectView(R.id.act_task_list_tv_empty)
    TextView emptyView;

    /** The tasks seen while this screen is open, by id; finished ones stay with their outcome. */
    private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();

    /**
     * Rebuilt from tasks on every refresh; it is created in onCreate, so refresh() must not run
     * before that.
     */
    private ArrayAdapter<String> adapter;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, TaskListAcitivity.class);
    }

    public static Intent newTaskListIntent(Context context) {
        return getLaunchIntent(context);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_task_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("下载列表");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before refresh() below, which fills it; each row is one plain string built from
        // a task's name and label.
        adapter = new ArrayAdapter<String>(this, R.layout.item_text_row);
        listView.setAdapter(adapter);
        // The empty view shows until the first task is taken in.
        listView.setEmptyView(emptyView);
        refresh();
    }

    /** Takes in the tasks now queued (watching them) and redraws the rows. UI thread. */
    private void refresh() {
        // Only ids new to the map are added and watched, so each task gets one watcher
        // registration although refresh runs on every callback; the map keeps the Task object from
        // that first sighting.
        for (Map.Entry<String, Task> e : TaskService.getTasks().entrySet()) {
            if (!tasks.containsKey(e.getKey())) {
                tasks.put(e.getKey(), e.getValue());
                TaskService.addWatcher(this, this, e.getKey());
            }
        }
        // Rows are rebuilt in full on every refresh: three tasks, one RUNNING at scale 40, give
        // three rows, that one ending in its label and "40%".
        adapter.clear();
        for (Task task : tasks.values()) {
            adapter.add(task.getName() + "    " + describe(task));
        }
        adapter.notifyDataSetChanged();
    }

    private static String describe(Task task) {
        switch (task.getStatus()) {
            case WAITING:
                return "等待中";
            case RUNNING:
                // A running task that has no progress yet shows 0%.
                Task.Progress p = task.getProgress();
                return "下载中 " + (p == null ? 0 : p.getScale()) + "%";
            case SUCCESS:
                return "下载完成";
            case CANCELED:
                return "已取消";
            // Every status not named above gets the failure label.
            default:
                return "下载失败";
        }
    }

    /**
     * refresh touches the adapter and the map, so each callback hands it to the UI thread; the
     * check made when the task runs skips a screen destroyed in the meantime.
     */
    private void postRefresh() {
        postRunOnUi(new UITask() {
            @Override
            public void run() {
                if (!isSelfDestoryed()) {
                    refresh();
                }
            }
        });
    }

    /**
     * Every callback leads to the same full redraw; none of them reads its arguments.
     */
    @Override
    public void onCreated(Task task) {
        postRefresh();
    }

    @Override
    public void onStatusChanged(String taskId, Task task, Task.Status oldStatus, Task.Status newStatus) {
        postRefresh();
    }

    @Override
    public void onProgressUpdate(String taskId, Task.Progress progress) {
        postRefresh();
    }

    @Override
    public void onSuccess(String taskId, Object result) {
        postRefresh();
    }

    @Override
    public void onError(String taskId, Throwable error) {
        postRefresh();
    }

    @Override
    public void onCanceled(String taskId) {
        postRefresh();
    }

    @Override
    public int getType() {
        return WATCHER_TYPE;
    }

    /**
     * Reports this watcher as disabled from the moment the screen is destroyed.
     */
    @Override
    public boolean isDisabled() {
        return isSelfDestoryed();
    }
}
