/*
 * Base for the app's screens, built on the RoboGuice fragment activity. onCreate can drop the
 * status bar, then builds the content: either the plain layout, or a vertical LinearLayout with
 * the title bar's view above the layout. It then registers the screen with BaseApplication and
 * starts listening for connectivity broadcasts, and onDestroy undoes both and closes the progress,
 * popup and network dialogs. Outgoing messages are wrapped in a BaseMessage stamped with
 * getLocation(), and subclasses react through the empty hooks executeEvent, executeMessage,
 * onNetworkStateChanged and onActionBarClick. Static helpers build confirm and close dialogs and
 * read a device id.
 */
package com.pelverix.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.core.UITask;
import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.event.NetWorkEvent;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.dialog.LightNetWorkSetDialog;
import com.core.sdk.ui.dialog.LightProgressDialog;

import roboguice.activity.RoboFragmentActivity;

/**
 * A screen of the app. onCreate sets the layout getContentView() names (with the title bar that
 * onActionBarCreate() describes on top, if any), which injects the @InjectView fields, and
 * registers the screen for the events and messages sent to its location until onDestroy.
 */
public abstract class SupperActivity extends RoboFragmentActivity implements MessageHandListener, MessageSendListener {

    /**
     * Taken from the runtime class, so it names the concrete subclass, not SupperActivity.
     */
    protected final String tag = getClass().getSimpleName();

    /**
     * Null until preparePopup() creates it, so subclasses must call that before using it.
     */
    protected LayoutInflater inflater;

    /**
     * Set by subclasses; dismissPopup(), which onDestroy also runs, closes it and clears the
     * field.
     */
    protected PopupWindow popupWindow;

    /**
     * Set in onCreate; every send and remove method goes through it, so none may be called before
     * onCreate.
     */
    private BaseApplication application;

    private ActionBarMenu actionBarMenu;

    /**
     * Created lazily by showProgressDialog and reused for later messages; closeProgressDialog
     * drops it, so the next call builds a fresh one.
     */
    private AlertDialog progressDialog;

    /**
     * At most one network dialog exists at a time: showNetWorkDialog dismisses the previous one
     * before replacing it.
     */
    private AlertDialog networkDialog;

    /**
     * Becomes true at the very start of onDestroy and is never reset.
     */
    private boolean selfDestoryed = false;

    /**
     * Bound to the main looper whatever thread builds it, so postRunOnUi always lands on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky connectivity broadcast delivered at registration describes the state from
            // before the screen existed, not a change, so it is skipped.
            if (isInitialStickyBroadcast()) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean available = info != null && info.isConnected();
            // Stays NONE when disconnected; otherwise wifi and mobile are mapped, and any other
            // transport, e.g. ethernet, becomes OTHER.
            NetWorkEvent.NetWorkType type = NetWorkEvent.NetWorkType.NONE;
            if (available) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = NetWorkEvent.NetWorkType.WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = NetWorkEvent.NetWorkType.MOBILE;
                } else {
                    type = NetWorkEvent.NetWorkType.OTHER;
                }
            }
            // A receiver registered without a handler runs on the main thread, which is why this
            // hook is called on the UI thread.
            onNetworkStateChanged(new NetWorkEvent(available, type));
        }
    };

    /**
     * Layout resource inflated by onCreate on every create, with or without a title bar.
     */
    protected abstract int getContentView();

    /** The title bar of this screen, or null for none. Runs before the layout is set. */
    protected ActionBarMenu onActionBarCreate() {
        return null;
    }

    /** Called with a clickable title bar item that was clicked. */
    public void onActionBarClick(View v) {
    }

    /** True for a screen shown without the status bar. */
    protected boolean validFullScreen() {
        return false;
    }

    /** Called on the UI thread when the network connection changes. */
    protected void onNetworkStateChanged(NetWorkEvent event) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set,
        // or requestWindowFeature throws.
        if (validFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // Asked once per create; the result is kept for getActionBarMenu().
        actionBarMenu = onActionBarCreate();
        if (actionBarMenu == null) {
            setContentView(getContentView());
        } else {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(actionBarMenu.createView(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionBarClick(v);
                }
            }));
            // Inflated against root with attachToRoot false so the layout's own params resolve,
            // then added with height 0 and weight 1 so the content takes whatever height the bar
            // leaves.
            View content = getLayoutInflater().inflate(getContentView(), root, false);
            root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
        }
        // Everything registered here is released in onDestroy, so the two must stay paired.
        application = getBaseApplication();
        application.registerMessageListener(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Flagged before anything is torn down, so code that checks isSelfDestoryed() during
        // teardown already sees true.
        selfDestoryed = true;
        application.unRegisterMessageListener(this);
        // unregisterReceiver throws for a receiver that isn't registered, so this depends on
        // onCreate having reached its registration.
        unregisterReceiver(networkReceiver);
        closeProgressDialog();
        dismissPopup();
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }
        // super.onDestroy runs last, after the dialogs attached to this window are dismissed.
        super.onDestroy();
    }

    public BaseApplication getBaseApplication() {
        // Throws ClassCastException if the app's Application is not a BaseApplication.
        return (BaseApplication) getApplication();
    }

    public ActionBarMenu getActionBarMenu() {
        return actionBarMenu;
    }

    public boolean isSelfDestoryed() {
        return selfDestoryed;
    }

    public View find(int id) {
        return findViewById(id);
    }

    @Override
    public void executeEvent(BaseEvent event) {
    }

    @Override
    public void executeMessage(Message msg) {
    }

    @Override
    public void sendEvent(BaseEvent event) {
        // An event that already names its sender keeps it; only unset ones are stamped with this
        // screen's location.
        if (event.getFrom() == null) {
            event.setFrom(getLocation());
        }
        application.sendEvent(event);
    }

    @Override
    public void sendMessage(Message msg) {
        // Wraps the platform Message with this screen's location, so the application knows where
        // it came from.
        application.sendMessage(new BaseMessage(getLocation(), msg));
    }

    @Override
    public void sendEmptyMessage(int what) {
        // Message.obtain takes a message from the platform's recycled pool instead of allocating
        // one.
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

    /** Drops this screen's messages with this what that are still waiting. */
    protected void removeMessage(int what) {
        // Keyed by this screen's location as well as by what.
        application.removeMessages(getLocation(), what);
    }

    /** Runs the task on the UI thread, after what is already queued there. */
    public void postRunOnUi(UITask task) {
        // UITask is passed straight to Handler.post, so it is a Runnable.
        uiHandler.post(task);
    }

    /** Throws unless called on the UI thread. */
    protected void checkRunOnUI() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("not on the UI thread");
        }
    }

    protected void showProgressDialog(String message) {
        // The first call creates the dialog; later calls reuse it and only change its text.
        if (progressDialog == null) {
            progressDialog = LightProgressDialog.create(this, message);
        } else {
            progressDialog.setMessage(message);
        }
        // Not shown while the activity is finishing, since showing a dialog on a finishing
        // activity can fail with a bad-token error.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    protected void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog isn't showing, so the next showProgressDialog creates a
            // new dialog.
            progressDialog = null;
        }
    }

    /** Offers to open the network settings. */
    protected void showNetWorkDialog(String positiveText, String title) {
        if (networkDialog != null) {
            networkDialog.dismiss();
        }
        networkDialog = LightNetWorkSetDialog.create(this, positiveText, title);
        networkDialog.show();
    }

    protected void hideKeyBoard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 ask for an unconditional hide; the token is a window token such as a view's
        // getWindowToken().
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /** Makes inflater ready for building a popup's view. */
    protected void preparePopup() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
    }

    protected void dismissPopup() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Cleared after dismissing, so a later call is a no-op until a subclass sets a new
            // popup.
            popupWindow = null;
        }
    }

    /** A 确定/取消 dialog: 确定 calls back onOK, 取消 onCancel, each with the bundle. */
    public static void showConfirmDialog(Context context, String title, String message, Bundle bundle,
                                         ProxyOnClickListener.DialogCallBack callBack) {
        AlertDialog dialog = LightAlertDialog.create(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        ProxyOnClickListener listener = new ProxyOnClickListener(callBack, bundle);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", listener);
        dialog.show();
    }

    /** A one-button dialog; however it closes, callBack (if any) gets the context and the bundle. */
    public static void showCloseDialog(Context context, String title, String message, String buttonText,
                                       ProxyOnDismissListener.DialogCloseCallBack callBack, Bundle bundle) {
        AlertDialog dialog = LightAlertDialog.create(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The button has no click action of its own: pressing it dismisses the dialog, and the
        // dismiss listener then reaches callBack.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, (DialogInterface.OnClickListener) null);
        dialog.setOnDismissListener(new ProxyOnDismissListener(context, callBack, bundle));
        dialog.show();
    }

    /** The device's IMEI, or its ANDROID_ID where the IMEI can't be read. */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId may also return null, e.g. on devices without telephony, which the
            // fallback below covers.
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            // reading the IMEI needs a permission that newer systems no longer grant to apps
        }
        // A blank IMEI counts as missing; ANDROID_ID can itself be null, and on newer systems it
        // differs per app signing key.
        if (imei == null || imei.trim().length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }
}
