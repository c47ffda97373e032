/*
 * Wraps a url in an ACTION_VIEW intent, which Android resolves to whatever app handles that url.
 */
package com.core.sdk.utils;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    /** An intent that opens the url in the system browser. */
    public static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
