// Stand-in for the SMS code SDK: "sends" a random code (sent nowhere) and checks it on submit.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class SMSSDK {

    private static final String TAG = "SMSSDK";

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();

    private static final SecureRandom random = new SecureRandom();

    private static String lastCountry = null;
    private static String lastPhone = null;
    private static String lastCode = null;

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static synchronized void unregisterAllEventHandler() {
        handlers.clear();
    }

    /**
     * Makes a new 4-digit code for the phone, replacing the one sent before, and reports it sent.
     */
    public static void getVerificationCode(String country, String phone) {
        synchronized (SMSSDK.class) {
            lastCountry = country;
            lastPhone = phone;
            lastCode = String.format("%04d", random.nextInt(10000));
        }
        Log.d(TAG, "code sent to +" + country + " " + phone);
        notifyHandlers(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone);
    }

    /**
     * Reports RESULT_COMPLETE when the code is the last one sent to this phone; it is then used up.
     */
    public static void submitVerificationCode(String country, String phone, String code) {
        boolean ok;
        synchronized (SMSSDK.class) {
            ok = lastCode != null && lastCode.equals(code == null ? null : code.trim())
                    && lastPhone.equals(phone) && lastCountry.equals(country);
            if (ok) {
                lastCode = null;
            }
        }
        notifyHandlers(EVENT_SUBMIT_VERIFICATION_CODE, ok ? RESULT_COMPLETE : RESULT_ERROR, phone);
    }

    /**
     * The SMS service's own check, as the app's server asks it: true when the code is the last one
     * sent to this phone, which is then used up.
     */
    public static synchronized boolean verifyCode(String country, String phone, String code) {
        boolean ok = lastCode != null && lastCode.equals(code == null ? null : code.trim())
                && lastPhone.equals(phone) && lastCountry.equals(country);
        if (ok) {
            lastCode = null;
        }
        return ok;
    }

    /**
     * The code last "sent", for tests only: the stand-in sends no SMS.
     */
    public static synchronized String lastCodeForTest() {
        return lastCode;
    }

    /**
     * Answers later on the main thread, as the SDK answers after its server call.
     */
    private static void notifyHandlers(final int event, final int result, final Object data) {
        final List<EventHandler> current;
        synchronized (SMSSDK.class) {
            current = new ArrayList<EventHandler>(handlers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : current) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
