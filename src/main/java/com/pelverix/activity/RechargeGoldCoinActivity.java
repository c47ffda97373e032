/*
 * Runs a two-step phone-bill payment. The order button checks the phone number and starts
 * PayForSmsTask for the chosen amount, keeping the result in orderInfo; the pay button sends the
 * entered code together with that order through SubmitSmsValidateCodeTask. orderInfo links the two
 * steps: paying is refused until an order exists, and a successful payment clears it. After
 * paying, the user is reloaded and the gold count is redrawn from the local user record.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.UserDao;
import com.pelverix.model.User;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.sms.OrderInfo;
import com.pelverix.task.sms.PayForSmsTask;
import com.pelverix.task.sms.SubmitSmsValidateCodeTask;
import com.pelverix.util.ShareRefrenceUtil;

import roboguice.inject.InjectView;

/**
 * Gold recharge by phone bill: an order for the chosen amount is opened for the phone number,
 * then the code the user gets by SMS pays it. 1 yuan buys 100 gold.
 */
public class RechargeGoldCoinActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_recharge_goldcoin_gold_tv)
    TextView goldTv;

    @InjectView(R.id.act_recharge_goldcoin_amount_group)
    RadioGroup amountGroup;

    @InjectView(R.id.act_recharge_goldcoin_phone_et)
    EditText phoneEt;

    @InjectView(R.id.act_recharge_goldcoin_btn_order)
    Button orderBtn;

    @InjectView(R.id.act_recharge_goldcoin_tips_tv)
    TextView tipsTv;

    @InjectView(R.id.act_recharge_goldcoin_code_et)
    EditText codeEt;

    @InjectView(R.id.act_recharge_goldcoin_btn_pay)
    Button payBtn;

    @Inject
    UserDao userDao;

    /**
     * Null until an order succeeds, and null again after it is paid; a new order replaces any
     * earlier one.
     */
    private OrderInfo orderInfo = null;

    @Override
    protected int getContentView() {
        return R.layout.act_recharge_goldcoin;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("金币充值");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderBtn.setOnClickListener(this);
        payBtn.setOnClickListener(this);
        // The last number that got an order fills the field again.
        String phone = ShareRefrenceUtil.getLastRechargePhoneNumber();
        if (StringUtil.isNotEmpty(phone)) {
            phoneEt.setText(phone);
        }
        showGold();
    }

    private void showGold() {
        // Reads the locally stored user rather than the server. With no stored user the count
        // shows 0, and the int cast drops any fraction.
        User user = userDao.getUser(SupperApplication.getLoginUserName());
        int gold = user == null ? 0 : (int) user.getAndroidGoldNum();
        goldTv.setText("当前金币：" + gold);
    }

    /** The chosen amount in yuan. */
    private int getYuan() {
        int checked = amountGroup.getCheckedRadioButtonId();
        if (checked == R.id.act_recharge_goldcoin_amount_20) {
            return 20;
        } else if (checked == R.id.act_recharge_goldcoin_amount_10) {
            return 10;
        }
        // Any other choice, including no button checked (-1), counts as 5 yuan.
        return 5;
    }

    @Override
    public void onClick(View v) {
        if (v == orderBtn) {
            // Only emptiness is checked after trimming; the number's format is left to the order
            // task.
            String phone = phoneEt.getText().toString().trim();
            if (phone.length() == 0) {
                ToastUtil.show(this, "请输入手机号码");
                return;
            }
            createOrder(phone, getYuan());
        } else if (v == payBtn) {
            String code = codeEt.getText().toString().trim();
            // The order is checked before the code, so the missing-order message wins even when
            // the code field is also empty.
            if (orderInfo == null) {
                ToastUtil.show(this, "请先获取验证码");
            } else if (code.length() == 0) {
                ToastUtil.show(this, "请输入验证码");
            } else {
                submitCode(code);
            }
        }
    }

    private void createOrder(final String phone, int yuan) {
        // the price goes in fen
        new PayForSmsTask(this, yuan * 100, yuan * 100, phone) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The button stays disabled until onFinally, so a second tap cannot open another
                // order while one is pending.
                orderBtn.setEnabled(false);
                showProgressDialog("正在下单...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                orderInfo = (OrderInfo) o;
                // Saved only on success, so a failed order does not replace the remembered number.
                ShareRefrenceUtil.setLastRechargePhoneNumber(phone);
                // When a service code is present, the user must send the SMS text to it
                // themselves; otherwise the code is sent to the entered phone.
                if (StringUtil.isNotEmpty(orderInfo.getServiceCode())) {
                    tipsTv.setText("请发送短信“" + orderInfo.getSmsContent() + "”到" + orderInfo.getServiceCode() + "，再输入收到的验证码");
                } else {
                    tipsTv.setText("验证码将发送到" + phone + "，请输入收到的验证码");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                orderBtn.setEnabled(true);
                closeProgressDialog();
            }
        }.execute();
    }

    private void submitCode(String code) {
        new SubmitSmsValidateCodeTask(this, code, orderInfo) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                payBtn.setEnabled(false);
                showProgressDialog("正在支付...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // Only a result equal to Boolean.TRUE counts as paid. False, null or anything else
                // keeps orderInfo, so the same order can be tried again with another code.
                if (Boolean.TRUE.equals(o)) {
                    // getOrderInfo is the order the task was built with, so the toast shows that
                    // order's gold before orderInfo is cleared.
                    ToastUtil.show(getContext(), "充值成功，获得" + getOrderInfo().getGoldNum() + "金币");
                    orderInfo = null;
                    refreshGold();
                } else {
                    showCloseDialog(RechargeGoldCoinActivity.this, "提示", "支付未完成，金币未到账", "确定", null, null);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                payBtn.setEnabled(true);
                closeProgressDialog();
            }
        }.execute();
    }

    /** Reloads the user from the server, then shows the gold again. */
    private void refreshGold() {
        new UserLoadTask(this, true) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                showGold();
            }
        }.execute();
    }
}
