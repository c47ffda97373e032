// Stand-in for the umeng social SDK's error: why a sign-in or share failed.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
