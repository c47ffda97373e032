/*
 * Binds a VIP offer to a grid cell. A full bind writes the days and gold price and then colours
 * the cell; a refresh only recolours it, which is all a change of the picked offer needs.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.VipRechargeItem;

/** A VIP offer in the grid: its days and price, highlighted while it is the one picked. */
public class VipRechargeItemHolder extends BaseViewHolder<VipRechargeItem, VipRechargeItemStatus> {

    /**
     * The two fixed background colours of a picked and an unpicked cell.
     */
    private static final int COLOR_SELECTED = 0xFFFFE3B3;
    private static final int COLOR_NORMAL = 0xFFF2F2F2;

    View rootView;
    TextView dayView;
    TextView goldView;

    public VipRechargeItemHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        rootView = find(R.id.item_vip_recharge_root);
        dayView = find(R.id.item_vip_recharge_day);
        goldView = find(R.id.item_vip_recharge_gold);
    }

    @Override
    protected void onBindItem() {
        VipRechargeItem data = getItem().getData();
        // Example: dayNum 30 shows "30天" and goldNum 600 shows "600金币".
        dayView.setText(data.getDayNum() + "天");
        goldView.setText(data.getGoldNum() + "金币");
        bindStatus();
    }

    @Override
    protected void onRefreshView() {
        bindStatus();
    }

    private void bindStatus() {
        VipRechargeItemStatus status = getItem().getState();
        // A missing status counts as not picked, so the cell gets the normal colour.
        rootView.setBackgroundColor(status != null && status.isSelected() ? COLOR_SELECTED : COLOR_NORMAL);
    }
}
