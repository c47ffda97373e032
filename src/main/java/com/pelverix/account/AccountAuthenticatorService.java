/*
 * Creates one AccountAuthenticator when the service starts and hands out that authenticator's
 * binder to whoever binds for it.
 */
package com.pelverix.account;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands Android's account manager the app's AccountAuthenticator (declared in the manifest with res/xml/authenticator.xml). */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds only for the authenticator action; any other intent gets a null binder and so no
        // connection.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        return null;
    }
}
