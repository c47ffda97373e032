/*
 * The number is checked, saved in preferences for the next visit, and then a code is requested
 * over one of two channels, chosen by ShareRefrenceUtil.isShareSmsEnabled. Both channels end in
 * onCodeSent on the UI thread. onCodeSent closes the dialog, re-enables the button and, on
 * success, opens InputVerificationCodeActivity with the country code, the number and the mode. The
 * verification screen chooses its check channel from the same flag.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.task.BindTelVerificationCodeTask;
import com.pelverix.util.ShareRefrenceUtil;

import roboguice.inject.InjectView;

/**
 * Asks for a phone number and has a code sent to it (through the SMS SDK when that is switched on,
 * else by the server), then opens InputVerificationCodeActivity in the given mode (2: forgot
 * password).
 */
public class InputPhoneNumberAcitivity extends SupperActivity implements View.OnClickListener {

    private static final String MODE_KEY = "mode";

    /**
     * A fixed country code, sent to the SMS SDK and passed on to the next screen, which shows it
     * after "+".
     */
    private static final String COUNTRY_CODE = "86";

    public static Intent createIntent(Context context, int mode) {
        Intent intent = new Intent(context, InputPhoneNumberAcitivity.class);
        intent.putExtra(MODE_KEY, mode);
        return intent;
    }

    @InjectView(R.id.act_input_phone_number_et)
    EditText phoneInput;

    @InjectView(R.id.act_input_phone_number_btn_next)
    Button nextButton;

    private int mode;

    @Override
    protected int getContentView() {
        return R.layout.act_input_phone_number;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("找回密码");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing mode falls back to 2, the forgot-password flow.
        mode = getIntent().getIntExtra(MODE_KEY, 2);
        // Prefilled with the number saved by setLastInputPhoneNumber on an earlier request.
        phoneInput.setText(ShareRefrenceUtil.getLastInputPhoneNumber());
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v != nextButton) {
            return;
        }
        String phoneNumber = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show(this, "请输入手机号");
        } else if (!LoginActivity.isValidPhoneNumber(phoneNumber)) {
            ToastUtil.show(this, "请输入正确的手机号");
        } else {
            // Saved before the request, so the number is remembered even when sending fails.
            ShareRefrenceUtil.setLastInputPhoneNumber(phoneNumber);
            requestCode(phoneNumber);
        }
    }

    private void requestCode(final String phoneNumber) {
        showProgressDialog("正在获取验证码");
        // Disabled so a second request cannot start while one is pending; onCodeSent enables it
        // again on both outcomes.
        nextButton.setEnabled(false);
        if (ShareRefrenceUtil.isShareSmsEnabled()) {
            // SDK handlers are registered with SMSSDK itself rather than with this screen, so
            // earlier ones are dropped first; otherwise a handler from an earlier tap would also
            // fire.
            SMSSDK.unregisterAllEventHandler();
            SMSSDK.registerEventHandler(new EventHandler() {
                @Override
                public void afterEvent(final int event, final int result, Object data) {
                    // Moved to the UI thread because onCodeSent updates views and starts an
                    // activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success requires both the get-code event and a complete result; any
                            // other event or result counts as a failure.
                            onCodeSent(event == SMSSDK.EVENT_GET_VERIFICATION_CODE
                                    && result == SMSSDK.RESULT_COMPLETE, phoneNumber);
                        }
                    });
                }
            });
            SMSSDK.getVerificationCode(COUNTRY_CODE, phoneNumber);
        } else {
            new BindTelVerificationCodeTask(this, phoneNumber, getImei(this)) {
                @Override
                protected void onSuccess(Object t) throws Exception {
                    // Only a result equal to Boolean.TRUE counts as sent; any other value,
                    // including null, is a failure.
                    onCodeSent(Boolean.TRUE.equals(t), phoneNumber);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // Keeps the base error handling, then resets the dialog and button through
                    // onCodeSent.
                    super.onException(e);
                    onCodeSent(false, phoneNumber);
                }
            }.execute();
        }
    }

    private void onCodeSent(boolean success, String phoneNumber) {
        closeProgressDialog();
        nextButton.setEnabled(true);
        if (success) {
            startActivity(InputVerificationCodeActivity.createIntent(this, COUNTRY_CODE, phoneNumber, mode));
            finish();
        } else {
            ToastUtil.show(this, "获取验证码失败");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the SDK handlers when the screen goes away, so none of them keeps calling back
        // into this screen.
        SMSSDK.unregisterAllEventHandler();
    }
}
