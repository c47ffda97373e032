/*
 * Registers one layout for FontTheme and makes a FontThemeHolder for each view, with
 * FontThemeStatus as the per-item status type. All drawing is left to the holder.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.FontThemeHolder;
import com.pelverix.holder.FontThemeStatus;
import com.pelverix.model.FontTheme;

// The reader's row of themes.
public class FontThemeAdapter extends MyBaseAdapter<FontTheme, FontThemeStatus> {

    public FontThemeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(FontTheme.class, R.layout.item_font_theme);
    }

    @Override
    protected BaseViewHolder<FontTheme, FontThemeStatus> onCreateViewHolder(View convertView, Context context) {
        return new FontThemeHolder(convertView, context);
    }
}
