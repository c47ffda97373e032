/*
 * Builds a popup list, half the screen high, of country names with their calling codes. A tap
 * closes it and passes that row's code, without the plus sign, to the callback. create makes the
 * helper, setOnItemSelectedCallBack can be called any time before a tap, and show and dismiss open
 * and close it under the anchor.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A country picker dropping down under a view: a list of countries with their calling codes. */
public class PopupWindowHelper {

    /** Told the calling code ("86") of the country picked. */
    public interface OnItemSelectedCallBack {
        void onItemSelected(String code);
    }

    /**
     * Each row is {name, calling code}, and list positions index straight into this array, so its
     * order is the list's order. Two rows can share a code, as "1" does, and the callback cannot
     * tell them apart.
     */
    private static final String[][] COUNTRIES = {
            {"中国大陆", "86"}, {"香港", "852"}, {"澳门", "853"}, {"台湾", "886"},
            {"美国", "1"}, {"加拿大", "1"}, {"英国", "44"}, {"日本", "81"},
            {"韩国", "82"}, {"新加坡", "65"}, {"马来西亚", "60"}, {"泰国", "66"},
            {"澳大利亚", "61"}, {"新西兰", "64"}, {"德国", "49"}, {"法国", "33"}
    };

    private final View anchor;

    private final PopupWindow popupWindow;

    private OnItemSelectedCallBack callBack;

    private PopupWindowHelper(Context context, View anchor) {
        this.anchor = anchor;
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            // The label is the name, two spaces, then "+" and the code; the code 81, for example,
            // shows as "+81" after the name.
            labels[i] = COUNTRIES[i][0] + "  +" + COUNTRIES[i][1];
        }
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Text is forced to black so it shows on the white list whatever color the theme
                // gives simple_list_item_1.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.BLACK);
                return tv;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before the callback runs. With no callback set, a tap only closes the
                // popup.
                dismiss();
                if (callBack != null) {
                    callBack.onItemSelected(COUNTRIES[position][1]);
                }
            }
        });
        int height = context.getResources().getDisplayMetrics().heightPixels / 2;
        // The last argument makes the popup focusable, so it takes focus while it is shown.
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        // a background lets a tap outside close the popup
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** A picker that drops down under anchor. */
    public static PopupWindowHelper create(Context context, View anchor) {
        return new PopupWindowHelper(context, anchor);
    }

    public void setOnItemSelectedCallBack(OnItemSelectedCallBack callBack) {
        this.callBack = callBack;
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        // Does nothing when the popup is not showing, so it may be called more than once.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
