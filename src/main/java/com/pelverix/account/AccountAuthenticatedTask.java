/*
 * Before its work runs, the task resolves the account through AccountUtils.getAccount, which may
 * block on the sign-in screen, reads that account's password, and keeps both in fields. Because
 * both are set before runTask(Account) is called, subclasses can use getAccount, getToken and
 * getUserId inside it and in later callbacks; the token is the password and the user id is the
 * account name.
 */
package com.pelverix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

/**
 * A task run for the signed-in account. Without one the sign-in screen comes up first and the
 * task goes on with the account signed in there; closing that screen fails the task with
 * OperationCanceledException.
 */
public abstract class AccountAuthenticatedTask<ResultT> extends BaseRoboAsyncTask<ResultT> {

    /** How much sign-in a task needs. NORMAL: a signed-in account, asked for when missing. */
    public enum CHECK_LOGIN_LEVEL {
        NORMAL
    }

    private Account account;

    private String accountPassword;

    public AccountAuthenticatedTask(Context context) {
        super(context);
    }

    @Override
    protected final ResultT runTask() throws Exception {
        // The account lookup may block until an account exists, so this must not run on the main
        // thread; its OperationCanceledException ends the task before runTask(Account) is reached.
        AccountManager manager = AccountManager.get(getContext());
        account = AccountUtils.getAccount(manager, getContext());
        accountPassword = readAccountPassword(account, manager);
        return runTask(account);
    }

    /** The task's work, for the signed-in account. */
    protected abstract ResultT runTask(Account account) throws Exception;

    /**
     * Every task asks for NORMAL unless a subclass overrides this.
     */
    public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
        return CHECK_LOGIN_LEVEL.NORMAL;
    }

    /** The account the task ran for; null before it ran. */
    public Account getAccount() {
        return account;
    }

    /** The account's password, which the server takes as its token; "" when none is stored. */
    public String getAccountPassword() {
        return accountPassword;
    }

    public String getToken() {
        return getAccountPassword();
    }

    public String getAccountName() {
        return account == null ? null : account.name;
    }

    public String getUserId() {
        return getAccountName();
    }
}
