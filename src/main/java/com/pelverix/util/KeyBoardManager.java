package com.pelverix.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/** Shows and hides the soft keyboard. */
public class KeyBoardManager {

    private static KeyBoardManager instance;

    private final InputMethodManager imm;

    private KeyBoardManager(Context context) {
        imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static synchronized KeyBoardManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyBoardManager(context);
        }
        return instance;
    }

    /** Hides the keyboard of the window that token belongs to. */
    public void hideSoftInputFromWindow(IBinder token) {
        imm.hideSoftInputFromWindow(token, 0);
    }
}
