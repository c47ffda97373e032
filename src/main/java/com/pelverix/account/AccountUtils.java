/*
 * Resolves the app's signed-in account as the first account of the app's type. When there is none,
 * the blocking getAccount posts the sign-in screen to the main thread and polls the account
 * manager until an account appears. A SignInScreenWatcher registered on the Application counts a
 * latch down when that screen goes for good, which ends the wait after one last check.
 */
package com.pelverix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelverix.activity.LoginActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Finds the app's signed-in account (of type LoginActivity.getAccountType()), asking the user to sign in when needed. */
public class AccountUtils {

    /**
     * Length of each wait on the latch between account checks, so a new sign-in is noticed at most
     * this late.
     */
    private static final long POLL_MILLIS = 200;

    public static Account[] getAccounts(AccountManager manager) {
        return manager.getAccountsByType(LoginActivity.getAccountType());
    }

    /** The signed-in account, or null when no one is signed in. */
    public static Account getAccount(AccountManager manager) {
        Account[] accounts = getAccounts(manager);
        // With several accounts of the type only the first is used; an empty array gives null.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * The signed-in account; when there is none, brings up the sign-in screen and waits (off the
     * UI thread) until an account is signed in there. Closing the screen without signing in throws
     * OperationCanceledException.
     */
    public static Account getAccount(AccountManager manager, final Context context)
            throws OperationCanceledException, InterruptedException {
        Account account = getAccount(manager);
        if (account != null) {
            return account;
        }
        // Counted down once, either when the sign-in screen is destroyed for good or when it could
        // not be started.
        final CountDownLatch closed = new CountDownLatch(1);
        Application app = (Application) context.getApplicationContext();
        Application.ActivityLifecycleCallbacks watcher = new SignInScreenWatcher(closed);
        // Registered before the screen is started so its destruction cannot be missed, and
        // unregistered in the finally on every exit.
        app.registerActivityLifecycleCallbacks(watcher);
        try {
            // The screen is started from the main thread, so the caller must be on another thread:
            // otherwise the loop below would block the thread this runnable needs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = LoginActivity.createIntent(context);
                    if (!(context instanceof Activity)) {
                        // A non-Activity context has no task to start the screen in, and Android
                        // requires NEW_TASK there.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        context.startActivity(intent);
                    } catch (RuntimeException e) {
                        // If the screen cannot be started the latch is released, so the wait ends
                        // instead of polling forever.
                        closed.countDown();
                    }
                }
            });
            while ((account = getAccount(manager)) == null) {
                if (closed.await(POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                    // An account added just before the screen closed is still picked up here; only
                    // a still-missing account cancels.
                    account = getAccount(manager);
                    if (account == null) {
                        throw new OperationCanceledException("未登录");
                    }
                }
            }
            return account;
        } finally {
            app.unregisterActivityLifecycleCallbacks(watcher);
        }
    }

    /** Counts the latch down when a sign-in screen goes away for good. */
    private static class SignInScreenWatcher implements Application.ActivityLifecycleCallbacks {

        private final CountDownLatch closed;

        SignInScreenWatcher(CountDownLatch closed) {
            this.closed = closed;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // A screen destroyed by a configuration change such as rotation comes back, so only a
            // final destroy counts.
            if (activity instanceof LoginActivity && !activity.isChangingConfigurations()) {
                closed.countDown();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
