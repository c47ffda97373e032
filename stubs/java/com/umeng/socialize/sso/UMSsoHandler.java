// Stand-in for the umeng social SDK's SSO handler: takes a sign-in result handed back by a platform app.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
