/*
 * A ScrollView subclass that only passes its arguments on; its one constructor is the one layout
 * inflation calls.
 */
package com.core.sdk.ui.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// The app's ScrollView; the screens that hold it only scroll it.
public class MyScrollView extends ScrollView {

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
