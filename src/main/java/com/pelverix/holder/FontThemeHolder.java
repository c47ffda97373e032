/*
 * Binds a FontTheme to a cell of the reader's theme row. Every bind paints the sample with the
 * theme's own background and text colours, adds a tick to the sample text and a highlight to the
 * root view when its status is selected, and clears both otherwise. A refresh repeats the full
 * bind, since nothing here is loaded in the background.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.FontTheme;

/**
 * One theme of the reader's theme row: a sample of its text colour on its background, marked when selected.
 */
public class FontThemeHolder extends BaseViewHolder<FontTheme, FontThemeStatus> {

    TextView sampleView;

    public FontThemeHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        sampleView = find(R.id.item_font_theme_tv);
    }

    @Override
    protected void onBindItem() {
        FontTheme theme = getItem().getData();
        FontThemeStatus status = getItem().getState();
        // A missing status counts as not selected.
        boolean selected = status != null && status.isSelected();
        sampleView.setBackgroundColor(theme.getBgColor());
        sampleView.setTextColor(theme.getTextColor());
        sampleView.setText(selected ? "✓文" : "文");
        // the selected theme is framed in the highlight colour
        getRootView().setBackgroundColor(selected ? 0xFFFF6518 : 0x00000000);
    }

    @Override
    protected void onRefreshView() {
        // Refresh repeats the whole bind, colours included, so a change of selection shows at
        // once.
        onBindItem();
    }

    @Override
    protected void onDestroy() {
        // Drops the held view reference when the holder is torn down.
        sampleView = null;
    }
}
