/*
 * Registers one layout for VipRechargeItem and makes a VipRechargeItemHolder per view, with
 * VipRechargeItemStatus as the per-item status type. All drawing is left to the holder.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.VipRechargeItemHolder;
import com.pelverix.holder.VipRechargeItemStatus;
import com.pelverix.model.VipRechargeItem;

/** The VIP offers of VipOpenActivity's grid. */
public class VipRechargeItemAdapter extends MyBaseAdapter<VipRechargeItem, VipRechargeItemStatus> {

    public VipRechargeItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(VipRechargeItem.class, R.layout.item_vip_recharge);
    }

    @Override
    protected BaseViewHolder<VipRechargeItem, VipRechargeItemStatus> onCreateViewHolder(View convertView, Context context) {
        return new VipRechargeItemHolder(convertView, context);
    }
}
