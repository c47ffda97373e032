/*
 * Collects registration details and a captcha, checks them locally, and submits them with
 * UserRegisterTask. The captcha image is fetched by LoadAuthCodeTask on start and on each refresh
 * tap, guarded by a loading flag, and only the newest bitmap is kept while the old one is
 * recycled. After a successful registration the username and password go back to the calling
 * activity as the result, and the screen closes.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.exception.YZMErrorException;
import com.pelverix.task.LoadAuthCodeTask;
import com.pelverix.task.UserRegisterTask;

import roboguice.inject.InjectView;

/**
 * 用户注册页面
 */
public class UserRegisterActivity extends SupperActivity implements View.OnClickListener {
    public static Intent createIntent(Context context) {
        return new Intent(context, UserRegisterActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_reg;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("注册");
    }

    //用户名
    @InjectView(R.id.act_reg_username)
    EditText usernameInput;
    //昵称
    @InjectView(R.id.act_reg_nickname)
    EditText nicknameInput;
    //密码-1
    @InjectView(R.id.act_reg_password1)
    EditText password1Input;
    //密码-2
    @InjectView(R.id.act_reg_password2)
    EditText password2Input;
    //电子邮箱
    @InjectView(R.id.act_reg_email)
    EditText emailInput;
    //注册按钮
    @InjectView(R.id.act_reg_register)
    Button registerButton;
    //重置按钮
    @InjectView(R.id.act_reg_reset)
    Button resetButton;

    //验证码图片
    @InjectView(R.id.act_reg_img_authcode)
    ImageView authCodeImage;

    //验证码输入框
    @InjectView(R.id.act_reg_et_authcode)
    EditText authCodeInput;

    //验证码刷新按钮
    @InjectView(R.id.act_reg_img_refresh)
    Button refreshAuthCodeButton;

    //当前活动的验证码图片
    private Bitmap authCodeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        refreshAuthCodeButton.setOnClickListener(this);
        // The first captcha is fetched as soon as the listeners are in place.
        loadAuthCode();
    }

    /**
     * True while a captcha fetch is running; loadAuthCode returns at once while it is set, so
     * repeated refresh taps start no second fetch.
     */
    private boolean loading = false;

    private void loadAuthCode() {
        if (this.loading) return;
        new LoadAuthCodeTask(this) {
            @Override
            protected void onPreExecute() throws Exception {
                loading = true;
                // The refresh button stays disabled until onFinally, which runs after both success
                // and failure and clears loading again.
                refreshAuthCodeButton.setEnabled(false);
            }

            @Override
            protected void onSuccess(Object bitmap) throws Exception {
                setAuthCode((Bitmap) bitmap);
            }

            // Shows the new captcha before recycling the old one, so the ImageView never holds a
            // recycled bitmap, and authCodeBitmap then owns the new one. A null result leaves the
            // current image in place.
            protected void setAuthCode(Bitmap bitmap) throws Exception {
                if (bitmap != null) {
                    authCodeImage.setImageBitmap(bitmap);
                    if (authCodeBitmap != null && !authCodeBitmap.isRecycled()) {
                        authCodeBitmap.recycle();
                    }
                    authCodeBitmap = bitmap;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // The failure is logged under the task's own tag after the base handling has run.
                LogUtil.e(this.logTag,"Exception:", e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                refreshAuthCodeButton.setEnabled(true);
                loading = false;
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            register();
        } else if (v == resetButton) {
            clearForm();
        } else if (v == refreshAuthCodeButton) {
            loadAuthCode();
        }
    }

    /**
     * 注册
     */
    private void register() {
        // Every field is trimmed, so passwords lose leading and trailing spaces before they are
        // compared and sent.
        String username = usernameInput.getText().toString().trim();
        String nickName = nicknameInput.getText().toString().trim();
        String password1 = password1Input.getText().toString().trim();
        String password2 = password2Input.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String authCode = authCodeInput.getText().toString().trim();
        // Checks run in a fixed order and only the first failure is shown: username, nickname,
        // captcha, password, confirmation, email presence, then email shape.
        if (TextUtils.isEmpty(username)) {
            ToastUtil.show(this, "请输入用户名");
        } else if (TextUtils.isEmpty(nickName)) {
            ToastUtil.show(this, "请输入昵称");
        } else if (TextUtils.isEmpty(authCode)) {
            ToastUtil.show(this, "请输入验证码");
        } else if (TextUtils.isEmpty(password1)) {
            ToastUtil.show(this, "请输入密码");
        } else if (TextUtils.isEmpty(password2) || !password1.equals(password2)) {
            ToastUtil.show(this, "两次密码输入不一致");
        } else if (TextUtils.isEmpty(email)) {
            ToastUtil.show(this, "请输入邮箱");
        } else if (email.indexOf("@") >= 0 && !email.trim().startsWith("@") && !email.trim().endsWith("@")) {
              new UserRegisterTask(this, username, password1, email, nickName, authCode) {
                @Override
                protected void onPreExecute() throws Exception {
                    showProgressDialog("正在为你注册...");
                }

                @Override
                protected void onSuccess(Object o) throws Exception {
                    showRegisterResult((Boolean) o);
                }

                protected void showRegisterResult(Boolean success) throws Exception {
                    // On success the caller gets the username and password back through
                    // finishWithResult; a false result shows nothing from this method.
                    if (success) {
                        ToastUtil.show(UserRegisterActivity.this, "恭喜你注册成功！请登录", Toast.LENGTH_LONG);
                        finishWithResult(getUserName(), getPassword());
                        return;
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    // A captcha error empties the captcha field so the user types a new code.
                    if(e instanceof YZMErrorException){
                        authCodeInput.setText("");
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // The progress dialog opened in onPreExecute is closed on every outcome.
                    closeProgressDialog();
                }
            }.execute();
        } else {
            ToastUtil.show(this, "请输入正确的邮箱");
        }
    }

    /**
     * 重置表单内容
     */
    private void clearForm() {
        // The captcha input and image are left untouched here.
        usernameInput.setText("");
        nicknameInput.setText("");
        password1Input.setText("");
        password2Input.setText("");
        emailInput.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
        authCodeImage.setImageBitmap(null);
        if (authCodeBitmap != null && !authCodeBitmap.isRecycled()) {
            authCodeBitmap.recycle();
        }
        authCodeBitmap = null;
    }

    /**
     * 注册成功以后,返回登录活动
     * @param userName  用户名
     * @param password  密码
     */
    private void finishWithResult(String userName,String password){
        Intent intent=new Intent();
        // The "uid" and "pwd" extras, with RESULT_OK, are what a caller that started this screen
        // for a result reads back.
        intent.putExtra("uid",userName);
        intent.putExtra("pwd",password);
        setResult(RESULT_OK,intent);
        finish();
    }
}
