/*
 * Android's account manager calls these methods for the app's account type. Adding an account,
 * confirming credentials and updating them give no direct result but a bundle holding a
 * LoginActivity intent under KEY_INTENT, which the account manager launches; each intent carries
 * the caller's response. getAuthToken answers at once from the stored password and only falls back
 * to the update flow when none is stored. No feature is ever reported, and properties cannot be
 * edited.
 */
package com.pelverix.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelverix.activity.LoginActivity;

/**
 * The authenticator of the app's account type: adding an account (as Android's account settings
 * do), confirming or updating its credentials all bring up LoginActivity; the auth token is the
 * stored password.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = signInIntent(response);
        intent.putExtra(LoginActivity.AUTH_TOKEN_TYPE_KEY, authTokenType);
        return intentBundle(intent);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Intent intent = signInIntent(response);
        intent.putExtra(LoginActivity.USER_NAME_KEY, account.name);
        // The "confirmCredentials" extra is what sets this request apart from updateCredentials,
        // which passes the same user name plus the token type instead.
        intent.putExtra("confirmCredentials", true);
        return intentBundle(intent);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // The stored password serves as the token: an account whose password is "abc" gets a
        // bundle with its name, its type and "abc" straight away.
        String password = AccountManager.get(context).getPassword(account);
        if (!TextUtils.isEmpty(password)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, password);
            return result;
        }
        // A null or empty password sends the user to sign in again, exactly as updateCredentials
        // does.
        return updateCredentials(response, account, authTokenType, options);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        Intent intent = signInIntent(response);
        intent.putExtra(LoginActivity.USER_NAME_KEY, account.name);
        intent.putExtra(LoginActivity.AUTH_TOKEN_TYPE_KEY, authTokenType);
        return intentBundle(intent);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Always false, so a caller asking for any feature gets no match.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    private Intent signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = LoginActivity.createIntent(context);
        // KEY_ACCOUNT_AUTHENTICATOR_RESPONSE is the key under which the account framework's
        // sign-in activities find the caller's response.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    private static Bundle intentBundle(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
