/*
 * Base for the app's background tasks: subclasses supply runTask, and call() re-runs it when it
 * fails. Failures then reach onException, which reports server errors to analytics, notifies an
 * optional TaskResultTempHandler and chooses an error dialog or toast by exception type. The
 * handler also hears start, success and finish through the overridden lifecycle hooks. There are
 * shared helpers for network dialogs and for saving, removing and reading accounts through
 * AccountManager together with the local UserDao.
 */
package com.pelverix.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.core.sdk.core.LogUtil;
import com.core.sdk.dialog.ProxyOnDismissListener;
import com.core.sdk.ui.dialog.LightAlertDialog;
import com.core.sdk.ui.dialog.LightNetWorkSetDialog;
import com.core.sdk.utils.ExceptionUtil;
import com.core.sdk.utils.NetworkUtil;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.account.AccountUtils;
import com.pelverix.activity.LoginActivity;
import com.pelverix.db.UserDao;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.exception.NetworkInvalableException;
import com.pelverix.exception.ServerException;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.model.User;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.umeng.analytics.MobclickAgent;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import roboguice.util.RoboAsyncTask;

public abstract class BaseRoboAsyncTask<ResultT> extends RoboAsyncTask<ResultT> {

    /**
     * Tag for log lines, taken from the concrete subclass name.
     */
    protected final String logTag = getClass().getSimpleName();

    /**
     * At most one network dialog is open at a time; showNetworkDialog closes any earlier one
     * before creating another.
     */
    AlertDialog networkDialog = null;

    /**
     * Durations in milliseconds, each derived from ONE_MINUTE_MILLIS; for example,
     * FOUR_HOURS_MILLIS = 4 × 60 × 60,000 = 14,400,000.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000L;
    public static final long HALF_HOUR_MILLIS = 30 * ONE_MINUTE_MILLIS;
    public static final long ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
    public static final long FOUR_HOURS_MILLIS = 4 * ONE_HOUR_MILLIS;
    public static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

    /**
     * 是否不用重试
     */
    public static boolean isNonRetryable(Exception e) {
        // True for login, cancellation and account errors and for GoldCoinTooLittleException,
        // because repeating the same call cannot change those outcomes.
        boolean result = false;
        result = (e instanceof UserNeverLoginedException
                || e instanceof OperationCanceledException
                || e instanceof AccountsException
        );

        if (!result) {
            result = e instanceof GoldCoinTooLittleException;
        }

        return result;
    }

    public BaseRoboAsyncTask(Context context) {
        super(context);
    }

    public BaseRoboAsyncTask(Context context, Handler handler) {
        super(context, handler);
    }

    public BaseRoboAsyncTask(Context context, Handler handler, Executor executor) {
        super(context, handler, executor);
    }

    public BaseRoboAsyncTask(Context context, Executor executor) {
        super(context, executor);
    }

    @SuppressWarnings("SameReturnValue")
    protected int getRetryCount() {
        return 1;
    }

    protected AlertDialog showNetworkDialog(String positiveText, String title) {
        if (networkDialog != null) {
            dismissNetworkDialog();
        }
        this.networkDialog = LightNetWorkSetDialog.create(context, positiveText, title);
        this.networkDialog.show();
        return networkDialog;
    }

    protected void dismissNetworkDialog() {
        if (this.networkDialog != null) {
            this.networkDialog.dismiss();
            this.networkDialog = null;
        }
    }

    /**
     * Final so that every subclass gets the retry policy; subclasses put their work in runTask.
     */
    @Override
    public final ResultT call() throws Exception {
        ResultT ret = null;
        Exception excep = null;
        try {
            ret = runTask();
            excep = null;
        } catch (Exception e) {
            excep = e;
        }

        if (excep != null) {
            // A non-retryable first failure is rethrown at once, without running runTask again.
            if (isNonRetryable(excep))
                throw excep;
            // With the default count of 1: the first run throws a timeout, and the second run
            // either succeeds (its result is returned) or fails, in which case that second
            // exception is thrown.
            for (int i = 1; i <= getRetryCount(); i++) {
                try {
                    ret = runTask();
                    excep = null;
                } catch (Exception e) {
                    excep = e;
                }
                if (excep == null) {
                    //设置成功,直接返回
                    break;
                }

                // Stops retrying once a failure can't be cured by repeating; the last exception is
                // still thrown below.
                if (isNonRetryable(excep))
                    break;
            }
        }
        if (excep != null) {
            throw excep;
        }
        return ret;
    }

    protected abstract ResultT runTask() throws Exception;

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Connectivity is sampled once here and used both for analytics and for choosing the
        // message.
        boolean currentNetworkStatus = NetworkUtil.isAvailable(SupperApplication.getAppContext());
        if (e instanceof ServerException) {
            ServerException serverException = (ServerException) e;
            HashMap<String, String> extras = serverException.getExtras();
            if (extras == null) {
                extras = new HashMap<>();
            }
            // Server errors are sent to analytics only while the network is up, under the error
            // definition's name with the detail as err_msg; they are always logged.
            if (currentNetworkStatus) {
                extras.put("err_msg", serverException.getDetail());
                MobclickAgent.onEventValue(SupperApplication.getAppContext(), serverException.getErrorDefinition().name(), extras, 1);
            }
            LogUtil.e(this.logTag, serverException.getDetail());
        }
        // The result handler is told before any dialog is shown, so it runs even when a subclass
        // turns dialogs off.
        if (resultHandler != null) {
            resultHandler.onError(e);
        }
        if (!(e instanceof UserNeverLoginedException)) {
            LogUtil.e(this.logTag, "ErrorDetails:", e);
        }
        if (shouldShowErrorDialog()) {
            // NetworkInvalableException is shown whatever the connectivity, using its message or,
            // if that is blank, its stack trace.
            if (e instanceof NetworkInvalableException) {
                String msg = e.getMessage();
                showErrorDialog(msg == null || msg.trim().length() == 0 ? ExceptionUtil.getStackTrace(e) : msg);
            } else if (!currentNetworkStatus) {
                ToastUtil.show(SupperApplication.getAppContext(), "网络已断开,请检查网络!");
            } else {
                // While connected, each network exception type maps to its own message; socket
                // timeouts and SSL errors show nothing, and a not-logged-in error shows a dialog
                // only when it carries a message.
                if (e instanceof HttpHostConnectException) {
                    showErrorDialog("网络不稳定,请检查网络或稍后重试");
                } else if (e instanceof ConnectTimeoutException) {
                    showErrorDialog("连接超时");
                } else if (e instanceof SocketTimeoutException) {
                    // 不弹窗提示
                } else if (e instanceof UnknownHostException) {
                    showErrorDialog("网络不稳定,请重试[103]");
                } else if (e instanceof SSLException) {
                    // 不弹窗提示
                } else if (e instanceof ProtocolException) {
                    showErrorDialog("网络不稳定,请重试[101]");
                } else if (e instanceof NoHttpResponseException) {
                    showErrorDialog("网络不稳定,请重试[102]");
                } else if (e instanceof UserNeverLoginedException) {
                    String msg = e.getMessage();
                    if (msg != null && msg.trim().length() > 0)
                        showErrorDialog(msg);
                } else {
                    showErrorDialog(describeException(e));
                }
            }
        }
    }

    /**
     * Static counterpart of onException's text choice for callers that show the error themselves;
     * it returns null for SSLException and never shows UI.
     */
    public static String getErrorMessage(Exception e) {
        String errMsg = null;
        if (e instanceof HttpHostConnectException) {
            errMsg = "网络不稳定";
        } else if (e instanceof ConnectTimeoutException) {
            errMsg = "网络超时";
        } else if (e instanceof SocketTimeoutException) {
            errMsg = "服务器处理超时";
        } else if (e instanceof UnknownHostException) {
            errMsg = "网络不稳定,请重试[103]";
        } else if (e instanceof SSLException) {
            // SSL异常时返回null
        } else if (e instanceof ProtocolException) {
            errMsg = "网络不稳定,请重试[101]";
        } else if (e instanceof NoHttpResponseException) {
            errMsg = "网络不稳定,请重试[102]";
        } else if (e instanceof UserNeverLoginedException) {
            errMsg = "用户未登录";
        } else {
            errMsg = describeException(e);

        }
        return errMsg;
    }

    /**
     * Falls back to the full stack trace when the message is null or blank, so the result is never
     * empty.
     */
    public static String describeException(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.trim().length() == 0) {
            msg = ExceptionUtil.getStackTrace(e);
        }
        return msg;
    }

    /**
     * Subclasses return false to keep onException from showing any dialog or toast; the result
     * handler is still notified.
     */
    protected boolean shouldShowErrorDialog() {
        return true;
    }

    protected void showErrorDialog(String errMsg) {
        LogUtil.e(logTag, "errMsg=" + errMsg);
        // Dialogs need an Activity context; with any other context the message is only logged.
        Activity UI = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (UI != null) {
            AlertDialog dig = LightAlertDialog.create(UI);
            dig.setTitle("提示");
            String prefix = getMessagePrefix();
            // A non-empty prefix is joined with "#", so prefix A and message m show as A#m; the
            // default prefix is empty, so only the message is shown.
            if (!StringUtil.isEmpty(prefix)) {
                prefix += "#";
            }
            dig.setMessage(prefix + errMsg);
            dig.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dismiss listener forwards to getDismissCallback, which returns null unless a
            // subclass overrides it.
            dig.setOnDismissListener(new ProxyOnDismissListener(getContext(), this.getDismissCallback(), null));
            dig.show();
        }
    }

    protected ProxyOnDismissListener.DialogCloseCallBack getDismissCallback() {
        return null;
    }

    protected String getMessagePrefix() {
        return "";
    }

    /**
     * Blank or null input gives "", otherwise the trimmed, lowercased text; " AbC " becomes "abc".
     */
    public String normalize(String str) {
        if (str == null || str.trim().length() == 0) {
            return "";
        }
        return str.trim().toLowerCase();
    }

    /**
     * Caller-supplied bundle carried with the task; this class only stores and returns it.
     */
    private Bundle extras = null;

    /**
     * Optional listener for start, success, error and finish; every call site checks it for null.
     */
    private TaskResultTempHandler<ResultT> resultHandler = null;

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Returns this so it can be chained before execute().
     */
    public BaseRoboAsyncTask<ResultT> setResultHandler(TaskResultTempHandler resultHandler) {
        this.resultHandler = resultHandler;
        return this;
    }

    @Override
    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        if (resultHandler != null) {
            resultHandler.onStart();
        }
    }

    @Override
    protected void onSuccess(ResultT t) throws Exception {
        super.onSuccess(t);
        if (resultHandler != null) {
            resultHandler.onSuccess(t);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        if (resultHandler != null) {
            resultHandler.onFinish();
        }
    }

    /**
     * 移除本地账户,及用户数据
     *
     * @param am      AccountManager
     * @param account 待移除的账户
     * @param userDAO UserDao
     * @return 本地移除是否成功
     */
    @SuppressWarnings("RedundantIfStatement")
    protected boolean removeLocalAccount(AccountManager am, Account account, UserDao userDAO) {
        // Starts as true, so with a null account or manager the step is counted as done and local
        // users are still deleted.
        boolean removed = true;
        String accountName = "";
        if (account != null && am != null) {
            try {
                accountName = account.name;
                AccountManagerFuture<Boolean> result = am.removeAccount(account, null, null);
                // Blocks for up to 20 seconds waiting for the removal; a timeout or any other
                // failure marks it as not removed.
                removed = result.getResult(20L, TimeUnit.SECONDS).booleanValue();
            } catch (Exception e) {
                e.printStackTrace();
                removed = false;
            }
        }
        try {
            // Local user rows are deleted only when the account removal counted as successful.
            if (removed) {
                userDAO.deleteAllUsers();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            removed = false;
        }
        // The favorites cache is cleared on every call, whatever the outcome.
        MyFavoritesBooksLoadTask.clearCache();
        LogUtil.e(logTag, "account[" + accountName + "],removed=" + removed);
        return removed;
    }

    /**
     * 保存账户信息
     *
     * @param user      用户信息
     * @param loginName 登录名称
     * @param am        AccountManager
     * @param userDAO   UserDao
     * @return 是否保存成功
     */
    protected boolean saveAccount(User user, String loginName, AccountManager am, UserDao userDAO) {
        boolean result = false;
        if (am == null)
            return result;
        if (user == null)
            return result;
        String userID = user.getUserID();
        String userPWD = user.getLgaxy();
        Account account = null;
        boolean isSameAccount = false;
        try {
            account = AccountUtils.getAccount(am);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (account != null) {
            // Accounts are matched by name and user ID, ignoring case and surrounding spaces; a
            // different existing account is removed before the new user is saved.
            isSameAccount = StringUtil.toLowerCase(account.name).trim().equals(StringUtil.toLowerCase(user.getUserID()).trim());
            if (isSameAccount) {
                // For the same account, the password and user data are refreshed in place.
                am.setPassword(account, userPWD);
                am.setUserData(account, "uid", userID);
                am.setUserData(account, "pwd", userPWD);
                am.setUserData(account, "login_name", loginName);
            } else {
                removeLocalAccount(am, account, userDAO);
            }
        }
        LogUtil.e(logTag, "isSameAccount=" + isSameAccount + ",user.isTempUser=" + user.isTempUser() + ",userID=" + userID);
        // The user row is saved for temporary and permanent users alike, and a failure here only
        // prints the trace.
        try {
            userDAO.saveUser(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only non-temporary users get an AccountManager account, so for a temporary user this
        // method returns false.
        if (!user.isTempUser()) {
            account = new Account(userID, LoginActivity.getAccountType());
            Bundle bundle = new Bundle();
            bundle.putString("uid", userID);
            bundle.putString("pwd", userPWD);
            bundle.putString("login_name", loginName);
            // The account of the same user is already there, with the new password set above.
            result = am.addAccountExplicitly(account, userPWD, bundle) || isSameAccount;
            LogUtil.e(logTag, "account[" + account.name + "],added=" + result + ",isSameAccount=" + isSameAccount);
        }
        return result;
    }

    /**
     * 从AccountManager中读取登录密码
     *
     * @param account   账号
     * @param accountManager AccountManager
     * @return 读取到的用户密码
     */
    protected String readAccountPassword(Account account, AccountManager accountManager) {
        // A failure to read the stored password yields "" at once.
        String password = null;
        try {
            password = accountManager.getPassword(account);
        } catch (Exception ex) {
            return "";
        }

        try {
            // When the stored password is empty, falls back to the "pwd" user data written by
            // saveAccount.
            if (StringUtil.isEmpty(password)) {
                String temp = accountManager.getUserData(account, "pwd");
                if (temp != null && temp.trim().length() > 0) {
                    password = temp;
                }
            }
        } catch (Exception ex2) {
        }
        // Never returns null; a missing password comes back as "".
        if (StringUtil.isEmpty(password)) {
            password = "";
        }
        return password;
    }

    /**
     * 获取AccountManager中第一个Account
     *
     * @param am AccountManager
     * @return 可用的账号对象.如果不可用,则可能是null
     */
    protected Account findFirstAccount(AccountManager am) {
        // Returns the first account listed, or null when the lookup throws or finds none.
        Account loginedAccount = null;
        Account[] accountList = null;
        try {
            accountList = AccountUtils.getAccounts(am);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (accountList != null && accountList.length > 0) {
            loginedAccount = accountList[0];
        }
        return loginedAccount;
    }
}
