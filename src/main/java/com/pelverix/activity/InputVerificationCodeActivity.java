/*
 * Country, number and mode come from the launch intent, and the mode decides whether the
 * new-password field is shown and what the button says. onClick checks the input, then verify runs
 * phoneLogin in a task, naming the same channel that sent the code. The uid and pwd from the reply
 * are not used here; they are forwarded in an event to LoginActivity's location, and this screen
 * then finishes.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.utils.ToastUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.exception.YZMErrorException;
import com.pelverix.http.UserService;
import com.pelverix.service.SettingService;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Takes the code sent to a phone and signs in with it: the server checks the code and answers the
 * phone account's uid and pwd, which go to LoginActivity (EVENT_PHONE_LOGIN) to sign in. Mode 2
 * (forgot password) also sets a new password.
 */
public class InputVerificationCodeActivity extends SupperActivity implements View.OnClickListener {

    private static final String COUNTRY_KEY = "country";
    private static final String PHONE_KEY = "phone";
    private static final String MODE_KEY = "mode";

    public static Intent createIntent(Context context, String country, String phoneNumber, int mode) {
        Intent intent = new Intent(context, InputVerificationCodeActivity.class);
        intent.putExtra(COUNTRY_KEY, country);
        intent.putExtra(PHONE_KEY, phoneNumber);
        intent.putExtra(MODE_KEY, mode);
        return intent;
    }

    @InjectView(R.id.act_input_verification_code_tv_phone)
    TextView phoneView;

    @InjectView(R.id.act_input_verification_code_et_code)
    EditText codeInput;

    @InjectView(R.id.act_input_verification_code_et_password)
    EditText passwordInput;

    @InjectView(R.id.act_input_verification_code_btn_ok)
    Button okButton;

    @Inject
    UserService userService;

    private String country;
    private String phoneNumber;
    private int mode;

    @Override
    protected int getContentView() {
        return R.layout.act_input_verification_code;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("输入验证码");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        country = intent.getStringExtra(COUNTRY_KEY);
        phoneNumber = intent.getStringExtra(PHONE_KEY);
        // A missing mode defaults to 1 here, which hides the password field; the phone screen
        // defaults to 2.
        mode = intent.getIntExtra(MODE_KEY, 1);
        // For country "86" this reads "验证码已发送至 +86 " followed by the number.
        phoneView.setText("验证码已发送至 +" + country + " " + phoneNumber);
        passwordInput.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        okButton.setText(mode == 2 ? "重置密码并登录" : "登录");
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v != okButton) {
            return;
        }
        String code = codeInput.getText().toString().trim();
        // In any mode other than 2, an empty password is sent and the hidden field is never read.
        String newPassword = mode == 2 ? passwordInput.getText().toString().trim() : "";
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(this, "请输入验证码");
        } else if (mode == 2 && TextUtils.isEmpty(newPassword)) {
            ToastUtil.show(this, "请输入新密码");
        } else {
            verify(code, newPassword);
        }
    }

    private void verify(final String code, final String newPassword) {
        // Derived from the same preference flag as in InputPhoneNumberAcitivity, so the server is
        // told which sender issued the code.
        final String channel = ShareRefrenceUtil.isShareSmsEnabled() ? "smssdk" : "server";
        new BaseRoboAsyncTask<Map<String, String>>(this) {
            @Override
            protected Map<String, String> runTask() throws Exception {
                return userService.phoneLogin(country, phoneNumber, code, channel, newPassword);
            }

            // a right code is used up by the check, so it is not sent twice
            @Override
            protected int getRetryCount() {
                return 0;
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The button stays disabled while the check runs; onFinally enables it again
                // whatever the outcome.
                okButton.setEnabled(false);
                showProgressDialog("正在验证...");
            }

            @Override
            protected void onSuccess(Map<String, String> account) throws Exception {
                // Reads the "uid" and "pwd" keys of the reply; a missing key is forwarded as null.
                signIn(account.get("uid"), account.get("pwd"));
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A wrong code clears the input for a new try and shows its own toast; every other
                // error goes to the base handling.
                if (e instanceof YZMErrorException) {
                    codeInput.setText("");
                    ToastUtil.show(InputVerificationCodeActivity.this, "验证码错误");
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                okButton.setEnabled(true);
                closeProgressDialog();
            }
        }.execute();
    }

    /** The sign-in screen signs the phone's account in and finishes with it. */
    private void signIn(String uid, String pwd) {
        // The account is handed to the sign-in screen by event, and this screen finishes right
        // after sending, without waiting for the sign-in result.
        BaseEvent event = new BaseEvent(LoginActivity.getLoginLocation(), SettingService.EVENT_PHONE_LOGIN);
        event.getExtra().put("uid", uid);
        event.getExtra().put("pwd", pwd);
        sendEvent(event);
        finish();
    }
}
