// Stand-in for the umeng social SDK's config: holds no SSO handlers, as no QQ/Sina app can take over sign-in.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    /**
     * The handler that takes the result of an SSO sign-in started with this request code; none is
     * ever registered here, so always null.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }

    /**
     * Nothing to remove: no handler is registered.
     */
    public void removeSsoHandler(SHARE_MEDIA platform) {
    }
}
