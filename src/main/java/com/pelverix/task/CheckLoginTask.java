/*
 * All the work happens in the base task before runTask gets an account; runTask itself does
 * nothing and returns null.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;

/** Makes sure someone is signed in, bringing up the sign-in screen when no one is; getAccount() then names the account. */
public class CheckLoginTask extends AccountAuthenticatedTask<Void> {

    public CheckLoginTask(Context context) {
        super(context);
    }

    @Override
    protected Void runTask(Account account) throws Exception {
        return null;
    }
}
