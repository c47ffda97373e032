/*
 * Wraps the subclass's content in a vertical LinearLayout so that a title bar can be put above it
 * later. The message-listener registration follows the view's lifetime: it is added in
 * onViewCreated and removed in onDestroyView, together with the progress dialog and the popup.
 * Events and messages go out through the BaseApplication, tagged with this class's location.
 * application and root exist only after onCreateView and onViewCreated, so sending and
 * onViewsInitialized must come later.
 */
package com.pelverix.base;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseFragment;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.dialog.LightProgressDialog;

/**
 * A screen fragment of the app: receives the events and messages sent to its location while its
 * view exists, shows the title bar that onActionBarCreate() describes once the subclass calls
 * onViewsInitialized(), and offers a progress dialog and a popup.
 */
public abstract class SuperFragment extends BaseFragment implements MessageHandListener, MessageSendListener {

    /**
     * Taken from the runtime class, so each subclass gets its own name.
     */
    protected final String tag = getClass().getSimpleName();

    protected LayoutInflater inflater;

    /**
     * Subclasses assign it; dismissPopup closes it and forgets it.
     */
    protected PopupWindow popupWindow;

    /** True once the view is destroyed (until a new one is created): late task results are dropped then. */
    protected volatile boolean destroyed = false;

    private AlertDialog progressDialog;

    private BaseApplication application;

    /**
     * Bound to the main looper, so whatever thread calls postRunOnUi, the task runs on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The column holding the title bar and the content (getView() is support-v4's wrapper around it). */
    private LinearLayout root;

    /** The location that a fragment of this class receives events and messages under. */
    public static Location findLocation(Class<? extends MessageHandListener> clazz) {
        // Built from the full class name alone, so every fragment of one class shares the same
        // location.
        return new Location(clazz.getName());
    }

    /** The title bar of this fragment, or null for none. */
    protected ActionBarMenu onActionBarCreate() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // The base class builds the content with root as its container; height 0 with weight 1
        // lets it fill whatever space the title bar leaves.
        View content = super.onCreateView(inflater, root, savedInstanceState);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared here because the same fragment can get a new view after onDestroyView, as on the
        // back stack.
        destroyed = false;
        // application is assigned only here, so sendEvent and the send methods need onViewCreated
        // to have run.
        application = (BaseApplication) getActivity().getApplication();
        application.registerMessageListener(this);
    }

    /** Called by the subclass once its views are set up: puts the title bar on top. */
    protected void onViewsInitialized() {
        ActionBarMenu menu = onActionBarCreate();
        if (menu != null) {
            // Index 0 places the bar above the content; calling this twice would add a second bar.
            root.addView(menu.createView(getActivity(), null), 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Set first, so a task finishing during teardown sees the fragment as gone; then the
        // listener is removed and the dialog and popup are closed before the view goes.
        destroyed = true;
        application.unRegisterMessageListener(this);
        closeProgressDialog();
        dismissPopup();
        super.onDestroyView();
    }

    /**
     * Empty defaults; a subclass overrides only the handlers it needs.
     */
    @Override
    public void executeEvent(BaseEvent event) {
    }

    @Override
    public void executeMessage(Message msg) {
    }

    @Override
    public void sendEvent(BaseEvent event) {
        // An event keeps a sender it already has; only a missing one is filled with this
        // fragment's location.
        if (event.getFrom() == null) {
            event.setFrom(getLocation());
        }
        application.sendEvent(event);
    }

    @Override
    public void sendMessage(Message msg) {
        // Every message leaves wrapped with this fragment's location, the same one findLocation
        // gives for the class.
        application.sendMessage(new BaseMessage(getLocation(), msg));
    }

    @Override
    public void sendEmptyMessage(int what) {
        // Taken from Android's message pool instead of newly allocated.
        Message msg = Message.obtain();
        msg.what = what;
        sendMessage(msg);
    }

    @Override
    public void sendMessageDelayed(Message msg, long delayMillis) {
        application.sendMessageDelayed(new BaseMessage(getLocation(), msg), delayMillis);
    }

    @Override
    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = what;
        sendMessageDelayed(msg, delayMillis);
    }

    /** The screen that holds this fragment. */
    public SupperActivity getBaesActivity() {
        // Cast without a check, so the host activity must be a SupperActivity.
        return (SupperActivity) getActivity();
    }

    /** Runs the task on the UI thread, after what is already queued there. */
    public void postRunOnUi(UITask task) {
        uiHandler.post(task);
    }

    protected void showProgressDialog(String message) {
        // Created once and then reused: a later call only changes its message, and show is skipped
        // while it is already up.
        if (progressDialog == null) {
            progressDialog = LightProgressDialog.create(getActivity(), message);
        } else {
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Dropped after closing, so the next showProgressDialog creates a fresh dialog.
            progressDialog = null;
        }
    }

    /** Makes inflater ready for building a popup's view. */
    protected void initInflater() {
        // Created on first need and kept; it needs the fragment to be attached to an activity.
        if (inflater == null) {
            inflater = LayoutInflater.from(getActivity());
        }
    }

    protected void dismissPopup() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Forgotten once closed, so the next popup must be built anew.
            popupWindow = null;
        }
    }
}
