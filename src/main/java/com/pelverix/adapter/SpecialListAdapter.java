/*
 * Shows Special items as either a list or a grid, depending on the layoutStyle given at
 * construction. SpecialListHolder binds each view and also receives layoutStyle, so it can match
 * the chosen layout.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.SpecialListHolder;
import com.pelverix.model.Special;

public class SpecialListAdapter extends MyBaseAdapter<Special,Void> {

    private int layoutStyle;

    public SpecialListAdapter(Context context,int layoutStyle) {
        super(context);
        this.layoutStyle=layoutStyle;
        // onInitViewType reads layoutStyle, so it is invoked here, after the field has been
        // assigned.
        onInitViewType();
    }

    @Override
    protected void onInitViewType() {
        // A style of 1 selects the list layout, and any larger value (2, 3, …) selects the grid.
        // Zero or a negative value registers no view type at all.
        if(this.layoutStyle==1){
            addViewType(Special.class, R.layout.item_book_special_list);
        }else if(this.layoutStyle>1){
            addViewType(Special.class, R.layout.item_book_special_grid);
        }
    }

    @Override
    protected BaseViewHolder<Special, Void> onCreateViewHolder(View convertView, Context context) {
        return new SpecialListHolder(convertView,context,layoutStyle);
    }

    @Override
    protected void onDestory() {

    }
}
