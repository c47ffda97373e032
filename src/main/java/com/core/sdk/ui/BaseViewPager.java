package com.core.sdk.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page scroll animation can be given a fixed duration. ViewPager keeps its
 * Scroller private, so one that applies the duration is put in its place.
 */
public class BaseViewPager extends ViewPager {

    // 0 keeps the duration ViewPager works out itself.
    private int duration = 0;

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new DurationScroller(context, (Interpolator) interpolatorField.get(null)));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("BaseViewPager", "scroll duration cannot be set", e);
        }
    }

    /** Duration in milliseconds of every following page scroll. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    private class DurationScroller extends Scroller {

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int defaultDuration) {
            super.startScroll(startX, startY, dx, dy, duration > 0 ? duration : defaultDuration);
        }
    }
}
