/*
 * Lets the user pick one of four fixed VIP plans from a grid and buy it with gold after a
 * confirmation dialog. The adapter keeps each plan with its selection state, and selectedItem
 * tracks the plan the OK button will act on. The purchase runs in VIPOpenTask, which disables the
 * button meanwhile and, on success, shows the new expiry date from stored VIP info. On start the
 * screen also lists the purchase rules and, when stored info shows days left, the remaining day
 * count.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.utils.DateUtil;
import com.pelverix.R;
import com.pelverix.adapter.VipRechargeItemAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.holder.VipRechargeItemStatus;
import com.pelverix.model.User;
import com.pelverix.model.VipInfo;
import com.pelverix.model.VipRechargeItem;
import com.pelverix.task.VIPOpenTask;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * VIP开通
 */
public class VipOpenActivity extends SupperActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    public static Intent createIntent(Context context) {
        return new Intent(context, VipOpenActivity.class);
    }

    @InjectView(R.id.act_vip_open_lv)
    ScrollbarGridView vipGrid;

    @InjectView(R.id.act_vip_open_tips_tv)
    TextView tipsView;

    @InjectView(R.id.act_vip_open_top_tips_tv)
    TextView topTipsView;

    @InjectView(R.id.act_vip_open_btn_ok)
    Button okButton;

    /**
     * Holds each plan together with its selection state; the grid, the click handler and
     * addDefaultItems all work on this one adapter.
     */
    VipRechargeItemAdapter adapter;

    @Override
    protected int getContentView() {
        return R.layout.act_vip_open;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("开通VIP");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter=new VipRechargeItemAdapter(this);
        vipGrid.setAdapter(this.adapter);
        vipGrid.setOnItemClickListener(this);
        okButton.setOnClickListener(this);
        showTips();
        addDefaultItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection is keyed by day count: every item with the tapped item's count is marked
        // selected and all others are cleared, and selectedItem ends as the last match. Tapping
        // the 180-day plan, for example, unmarks the 30-day default.
        int dayNum=adapter.getItem(position).getData().getDayNum();
        for(AdapterItem<VipRechargeItem,VipRechargeItemStatus> each:adapter.getItems()){
            if(each.getData().getDayNum()==dayNum){
                each.getState().setSelected(true);
                selectedItem=each.getData();
            }else{
                each.getState().setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * addDefaultItems sets this at start, so OK works without any tap on the grid.
     */
    private VipRechargeItem selectedItem;

    @Override
    public void onClick(View v) {
        // The button acts only when a plan is chosen; the dialog names its gold cost and day
        // count, and only onOK goes on to openVip.
        if(v==okButton&&this.selectedItem!=null){
            showConfirmDialog(this, "开通提示", String.format("你确定要花费%d金币开通%d天VIP服务吗?",selectedItem.getGoldNum(),selectedItem.getDayNum()), null, new ProxyOnClickListener.DialogCallBack() {
                @Override
                public void onOK(Bundle data) {
                    openVip();
                }

                @Override
                public void onCancel(Bundle data) {

                }
            });

        }
    }

    /**
     * 开通VIP
     */
    private void openVip(){
        if(selectedItem!=null){
            new VIPOpenTask(this, selectedItem) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    // The button stays disabled from here until onFinally, so a second purchase
                    // cannot be started while one is running.
                    okButton.setEnabled(false);
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onSuccess(Object o) throws Exception {
                    showOpenResult((User)o);
                }

                protected void showOpenResult(User user) throws  Exception{
                    // The task's own success handling runs with the returned user before the
                    // stored VIP info is read.
                    super.onSuccess(user);
                    VipInfo vipInfo = ShareRefrenceUtil.getVipInfo();
                    if(vipInfo!=null){
                        // The message gives the bought day count and the end date formatted as
                        // yyyy-MM-dd; without stored VIP info no dialog is shown.
                        String tips=String.format("你已成功开通VIP服务(%d)天档,有效期至"+ DateUtil.formatDate(vipInfo.getVipEndTime(),"yyyy-MM-dd"),getRechargeItem().getDayNum());
                        try {
                            // Any exception from showing the dialog is caught and dropped, so it
                            // does not leave the success handler.
                            showCloseDialog(getContext(),"温馨提示",tips,"确定",null,null);
                        }catch (Exception e){

                        }
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    okButton.setEnabled(true);
                    closeProgressDialog();
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destory();
    }

    private void addDefaultItems(){
        adapter.addItem(new VipRechargeItem(30,1200),new VipRechargeItemStatus(true));
        adapter.addItem(new VipRechargeItem(90,2500),new VipRechargeItemStatus(false));
        adapter.addItem(new VipRechargeItem(180,5000),new VipRechargeItemStatus(false));
        adapter.addItem(new VipRechargeItem(360,9800),new VipRechargeItemStatus(false));
        selectedItem=adapter.getItem(0).getData();
        adapter.notifyDataSetChanged();
    }


  private void  showTips(){
        List<String> tipList=new ArrayList<String>();
        tipList.add("1、开通VIP服务仅限本书城使用。");
        tipList.add("2、VIP时间以天数计算，非自然月。VIP到期后不会自动续订，如需继续使用可在VIP专区内重新订购。");
        tipList.add("3、多次购买VIP服务，会自动将你的VIP服务到期时间延长。");
        tipList.add("4、bookstore.example享有对本产品的最终解释权。");

        StringBuffer tipsStrBuffer=new StringBuffer();
        // The rules are joined with newlines, with none after the last one.
        for(int i=0;i<tipList.size();i++){
            tipsStrBuffer.append(tipList.get(i));
            if(i<tipList.size()-1){
                tipsStrBuffer.append("\n");
            }
        }
        tipsView.setText(tipsStrBuffer.toString());


        VipInfo vipInfo=ShareRefrenceUtil.getVipInfo();
        // Remaining days default to 0 when no VIP info is stored.
        long vipFreeTime=0;
        if(vipInfo!=null){
            vipFreeTime=vipInfo.getVipFreeTime();
        }


        // Zero or fewer days left hides the top line and labels the button for a first purchase;
        // otherwise the remaining days are shown and the button is labelled as an extension.
        if(vipFreeTime<=0){
            this.topTipsView.setText("");
            this.topTipsView.setVisibility(View.GONE);
            this.okButton.setText("开通");
        }else{
            this.topTipsView.setText("您的VIP服务还剩于"+vipFreeTime+"天");
            this.topTipsView.setVisibility(View.VISIBLE);
            this.okButton.setText("继续开通");
        }

    }
}
