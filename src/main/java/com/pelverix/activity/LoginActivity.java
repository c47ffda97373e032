/*
 * Runs the sign-in screen that answers an AccountManager request, with three ways in: a username
 * and password form, phone verification by SMS code, and QQ or Sina authorization through the
 * Umeng social service. Every successful path ends in onLoginSuccess, which returns either a
 * new-account result or a credential-confirmation result and then finishes the activity. Phone
 * verification sends its result as an app message, which comes back through executeMessage to
 * onVerificationCodeResult. A single progressDialog field is shared by all paths, and each path
 * dismisses it when its work ends. Registration with the application's message bus in onCreate is
 * undone in onDestroy.
 */
package com.pelverix.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.BaseMessage;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageHandListener;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.ui.dialog.LightProgressDialog;
import com.core.sdk.utils.ScreenUtil;
import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Key;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.task.BindTelVerificationCodeTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.UserOtherPlatformLoginTask;
import com.pelverix.util.AnimationUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.widget.PopupWindowHelper;
import com.nineoldandroids.animation.Animator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.util.RoboContext;

/*
* 登录界面
* */
public class LoginActivity extends AccountAuthenticatorActivity implements
		View.OnClickListener, MessageHandListener, MessageSendListener,
		RoboContext {

	public static final String AUTH_TOKEN_TYPE_KEY = "authtokenType";
	public static final String USER_NAME_KEY = "user_name";

	/**
	 * Intent extra that chooses the confirm-credentials path in onLoginSuccess instead of
	 * returning a new account result.
	 */
	private static final String CONFIRM_CREDENTIALS_KEY = "confirmCredentials";
	/**
	 * Request code for the registration screen; its OK result carries "uid" and "pwd" extras,
	 * which are used to log in right away.
	 */
	private static final int LOGIN_REQUEST_CODE = 2;

	protected static final String TAG = LoginActivity.class.getSimpleName();

	EditText accountEditText;

	View qqPlatformView;

	View sinaPlatformView;

	View readerPlatformView;

	View nextStepView;

	EditText popupUserNameEdit;

	EditText popupPasswordEdit;

	Button popupOkButton;

	View readerLoginLayout;

	View forgotPasswordView;

	View registerView;

	private TextView chooseCountryView;

	private PopupWindowHelper countryPopup;

	/**
	 * Visible window height in pixels, refreshed in onWindowFocusChanged; it stays 0 until the
	 * window first gets focus, and it sets how far the password form slides in.
	 */
	private int displayHeight;

	private boolean confirmCredentials = false;
	private String userName = null;
	private String password = null;
	/**
	 * Token type the caller asked for; an auth token goes into the result only when this equals
	 * getAccountType().
	 */
	private String authTokenType = null;
	private AccountManager accountManager = null;

	private final Location location = new Location(getClass().getName());

	UMSocialService socialService = null;

	private AlertDialog progressDialog = null;

	/**
	 * Backing store for RoboContext.getScopedObjectMap, created empty with the activity.
	 */
	protected HashMap<Key<?>, Object> scopedObjectMap = new HashMap<Key<?>, Object>();

	private volatile BaseApplication application = null;

	private final int loginMode = 1;

	/**
	 * Dial code picked in the country popup; phone numbers are checked against the mobile pattern
	 * only while it is "86", and it is passed to the SMS verification request.
	 */
	private String countryCode = "86";

	public static Intent createIntent(Context c) {
		return new Intent(c, LoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		application = (BaseApplication) getApplication();
		// Registers for executeEvent and executeMessage callbacks; onDestroy removes the
		// registration.
		application.registerMessageListener(this);
        SupperApplication.attachContext(this);
		accountManager = AccountManager.get(this);
		Intent intent = getIntent();
		// userName and password are replaced by the logged-in user's values in onLoginSuccess
		// before any result is built.
		userName = intent.getStringExtra(USER_NAME_KEY);
		authTokenType = intent.getStringExtra(AUTH_TOKEN_TYPE_KEY);
		confirmCredentials = intent.getBooleanExtra(CONFIRM_CREDENTIALS_KEY,
				false);

		accountEditText = (EditText) findViewById(R.id.act_login_account);
		qqPlatformView = findViewById(R.id.act_login_platform_qq);
		sinaPlatformView = findViewById(R.id.act_login_platform_sina);
		readerPlatformView = findViewById(R.id.act_login_platform_reader);
		nextStepView = findViewById(R.id.act_login_btn_next_step);

		qqPlatformView.setOnClickListener(this);
		sinaPlatformView.setOnClickListener(this);
		readerPlatformView.setOnClickListener(this);
		nextStepView.setOnClickListener(this);

		// Built before any platform click, because onActivityResult reads its SSO config for every
		// result.
		socialService = ShareUtil.initLoginService(this);

		popupUserNameEdit = (EditText) findViewById(R.id.popup_act_login_user_name);
		popupPasswordEdit = (EditText) findViewById(R.id.popup_act_login_password);
		popupOkButton = (Button) findViewById(R.id.popup_act_login_btn_ok);
		popupOkButton.setOnClickListener(this);
		readerLoginLayout = findViewById(R.id.act_login_reader_login_layout);

		forgotPasswordView = findViewById(R.id.act_login_forgot_password);
		forgotPasswordView.setOnClickListener(this);
		registerView = findViewById(R.id.act_login_register);
		registerView.setOnClickListener(this);

		// Must run before the first click, since onClick compares against chooseCountryView and
		// uses countryPopup.
		initCountryPicker();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Coming back from registration, the new uid fills the account field and is logged in
			// directly, so the user does not retype it.
			case LOGIN_REQUEST_CODE:
				String uid = data.getStringExtra("uid");
				String pwd = data.getStringExtra("pwd");
				accountEditText.setText(uid);
				validateAndLogin(uid, pwd);
				break;
			}
		}
	}

	/**
	 * Empty checks run in order (account first), so only one toast is shown. Any task failure
	 * shows the same generic message, unlike doLogin.
	 */
	private void validateAndLogin(String account, String password) {
		if (TextUtils.isEmpty(account))
			ToastUtil.show(this, "请输入用户名");
		else if (TextUtils.isEmpty(password))
			ToastUtil.show(this, "请输入密码");
		else
			new UserLoginTask(this, account, password) {
				@Override
				protected void onSuccess(Object t) throws Exception {
					showLoginToast((User) t);
				}

				@Override
				protected void onPreExecute() throws Exception {
					showProgressDialog("登录中...");
				}

				@Override
				protected void showLoginToast(User user) throws Exception {
					super.showLoginToast(user);
					onLoginSuccess(user);
				}

				@Override
				protected void onException(Exception e)
						throws RuntimeException {
					showErrorDialog("登录失败,请检查网络是否畅通及用户名密码是否正确！");
				}

				@Override
				protected void onFinally() throws RuntimeException {
					// The dialog is dismissed in onFinally, so it closes on success and on failure
					// alike.
					super.onFinally();
					dismissProgressDialog();
				}
			}.execute();
	}

	/**
	 * Same login task as validateAndLogin, without empty checks. A JsonSyntaxException shows a
	 * username/password message; any other exception is left to the task's own handler.
	 */
	private void doLogin(String uid, String pwd) {
		new UserLoginTask(this, uid, pwd) {

			@Override
			protected void onSuccess(Object t) throws Exception {
				showLoginToast((User) t);
			}

			@Override
			protected void onPreExecute() throws Exception {
				showProgressDialog("登录中...");
			}

			@Override
			protected void showLoginToast(User user) throws Exception {
				super.showLoginToast(user);
				onLoginSuccess(user);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				if (e instanceof JsonSyntaxException) {
					showErrorDialog("用户名或密码出错");
					return;
				}
				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				super.onFinally();
				dismissProgressDialog();
			}

		}.execute();
	}

	/**
	 * Checks an 11-digit number: one of the prefixes 13, 14, 15, 17 or 18, then exactly 8 digits.
	 * "13812345678" matches, while "16012345678" and "1381234567" (10 digits) do not.
	 */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		Pattern pattern = Pattern
				.compile(
						"^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$",
						Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	@Override
	public void onClick(View v) {
		// Stays null on every branch except QQ and Sina, so only those two reach
		// loginWithPlatform.
		SHARE_MEDIA platform = null;
		if (v == readerPlatformView) {
			// Disabled while the form is shown; onKeyDown enables it again when back hides the
			// form.
			readerPlatformView.setEnabled(false);
			readerLoginLayout.setVisibility(View.VISIBLE);
			// Slides over the visible height minus 50dp; for example 1800 px at density 3 gives
			// 1800 - 150 = 1650.
			AnimationUtil.slideIn(readerLoginLayout, displayHeight
					- ScreenUtil.dip2px(this, 50), null);
		} else if (v == popupOkButton) {
			validateAndLogin(popupUserNameEdit.getText().toString(),
					popupPasswordEdit.getText().toString());
		} else if (v == forgotPasswordView) {
			startActivity(InputPhoneNumberAcitivity.createIntent(this, 2));
		} else if (v == registerView) {
			startActivityForResult(UserRegisterActivity.createIntent(this), LOGIN_REQUEST_CODE);
		} else if (v == chooseCountryView) {
			countryPopup.show();
		} else if (v == nextStepView) {
			String phoneNumber = accountEditText.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtil.show(this, "请输入手机号");
			} else if ("86".equals(countryCode) && !isValidPhoneNumber(phoneNumber)) {
				ToastUtil.show(this, "请输入正确的手机号");
			} else {
				requestVerificationCode(phoneNumber, countryCode);
			}
		} else {
			if (v == qqPlatformView) {
				platform = SHARE_MEDIA.QQ;
			} else if (v == sinaPlatformView) {
				platform = SHARE_MEDIA.SINA;
			}
		}
		if (platform != null) {
			loginWithPlatform(platform);
		}
	}

	/**
	 * A stored, unexpired token skips authorization and goes straight to loading the user's
	 * profile; otherwise a fresh authorization runs. Sina uses the library's combined
	 * authenticated-and-unexpired check, and QQ tests its stored expires-in value passed as a
	 * string.
	 */
	private void loginWithPlatform(SHARE_MEDIA platform) {
		boolean needAuthorize = true;
		if (OauthHelper.isAuthenticated(this, platform)) {
			if (platform == SHARE_MEDIA.SINA) {
				needAuthorize = !OauthHelper.isAuthenticatedAndTokenNotExpired(
						this, platform);
			} else {
				needAuthorize = OauthHelper.isQQAuthExpired(""
						+ OauthHelper.getTokenExpiresIn(this, platform));
			}
			if (!needAuthorize) {
				loadPlatformInfo(this, platform);
			}
		}
		if (needAuthorize) {
			try {
				authorizePlatform(platform);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void authorizePlatform(final SHARE_MEDIA platform) throws Exception {
		// Recreated when null, so authorizePlatform can also run when called from the listener's
		// retry path.
		if (socialService == null)
			socialService = ShareUtil.initLoginService(this);
		// The SSO handlers for QZONE, QQ and SINA are removed before every verification request.
		socialService.getConfig().removeSsoHandler(SHARE_MEDIA.QZONE);
		socialService.getConfig().removeSsoHandler(SHARE_MEDIA.QQ);
		socialService.getConfig().removeSsoHandler(SHARE_MEDIA.SINA);
		socialService.doOauthVerify(this, platform,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						Toast.makeText(getApplicationContext(), "授权开始",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Toast.makeText(getApplicationContext(), "授权错误",
								Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						String uid = value.getString("uid");
						Toast.makeText(getApplicationContext(),
								"授权完成,uid=" + uid, Toast.LENGTH_SHORT).show();
						loadPlatformInfo(LoginActivity.this, platform);
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(getApplicationContext(), "授权取消",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void loadPlatformInfo(Context context, SHARE_MEDIA platform) {
		// No dialog is shown on a finishing activity; LoadPlatformInfoListener dismisses it on
		// each exit path.
		if (!isFinishing())
			showProgressDialog("登录中...");
		final LoadPlatformInfoListener platformInfolistener = new LoadPlatformInfoListener(
				platform);
		socialService.getPlatformInfo(context, platform,
				platformInfolistener);
	}

	/**
	 * Takes the first "/"-delimited run of 30 to 33 characters from the URL and returns it without
	 * the slashes. A 32-character match "/X…X/" gives the 32 inner characters; no match gives
	 * null. Any match is at least 32 characters, so the loop always stops at the first one.
	 */
	private static String extractUidFromUrl(String url) {
		Pattern pattern = Pattern.compile("(/[A-Z|a-z|0-9]{30,33}/)");
		Matcher matcher = pattern.matcher(url);
		String uids = null;
		while (matcher.find()) {
			uids = matcher.group();
			if (StringUtil.isNotEmpty(uids))
				break;
		}
		if (uids == null)
			return null;
		char[] uidChars = uids.toCharArray();
		uids = new String(uidChars, 1, uidChars.length - 2);
		return uids;
	}

	/**
	 * Adds a per-platform tag so ids from different platforms stay distinct: "12345" on SINA
	 * becomes "12345sina", and on QQ or QZONE it becomes "12345QQ". Other platforms are returned
	 * unchanged.
	 */
	private String appendPlatformSuffix(SHARE_MEDIA platform, String uid) {
		if (platform == SHARE_MEDIA.DOUBAN) {
			uid = uid + "db";
		} else if (platform == SHARE_MEDIA.SINA) {
			uid = uid + "sina";
		} else if (platform == SHARE_MEDIA.QQ
				|| (SHARE_MEDIA.QZONE == platform)) {
			uid = uid + "QQ";

		}
		return uid;
	}

	/**
	 * Lower-cases first, so upper-case letters are mapped too, then maps 9 to 0 and a to d to 1 to
	 * 4. "12345sina" becomes "12345sin1", and "abQQ" becomes "12qq".
	 */
	private String normalizeUid(String uid) {
		uid = uid.toLowerCase();
		uid = uid.replaceAll("9", "0").replaceAll("a", "1")
				.replaceAll("b", "2").replaceAll("c", "3")
				.replaceAll("d", "4");
		return uid;
	}

	private View createProgressView() {
		return LayoutInflater.from(this).inflate(R.layout.layout_progress_bar,
				null);
	}

	private AlertDialog showProgressDialog(String msg) {
		// Any earlier dialog is closed first, so at most one is ever open and the field always
		// points to the one showing.
		if (progressDialog != null)
			dismissProgressDialog();
		progressDialog = LightProgressDialog.create(this, msg);
		progressDialog.show();
		View contentView = createProgressView();
		TextView loadingTv = (TextView) contentView
				.findViewById(R.id.layout_progress_bar_tv_loading);
		loadingTv.setText(msg);
		// The custom view is set after show(), so it takes the place of the content the dialog
		// built while being shown.
		progressDialog.setContentView(contentView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return progressDialog;
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjectMap;
	}

	/**
	 * A null user is ignored, so the screen stays open. Otherwise the user's id and getLgaxy value
	 * become the credentials, and the confirmCredentials flag from the intent picks which result
	 * to return.
	 */
	private void onLoginSuccess(User user) {
		if (user == null)
			return;
		userName = user.getUserID();
		password = user.getLgaxy();
		MobclickAgent.onEvent(getApplicationContext(), "login_in");
		if (!confirmCredentials) {
			finishWithAccountResult(userName, password);
		} else {
			finishAuthentication(true);
		}
	}

	private void finishWithAccountResult(String accountName, String authToken) {
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
		// Example: with the package name as account type, a caller that asked for that same type
		// gets the value as KEY_AUTHTOKEN; any other requested type gets only the name and type.
		if (getAccountType().equals(authTokenType)) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		}
		// AccountAuthenticatorActivity sends this bundle to the waiting AccountManager caller when
		// finish() runs.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void finishAuthentication(boolean result) {
		// Saves the new password to the account named by the logged-in user id, then reports only
		// a boolean result.
		final Account account = new Account(userName, getAccountType());
		accountManager.setPassword(account, password);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The account type is the application's package name, so it matches across all callers in the
	 * app.
	 */
	public static String getAccountType() {
		return SupperApplication.getInstance().getPackageName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class LoadPlatformInfoListener implements SocializeListeners.UMDataListener {

		final SHARE_MEDIA platform;

		public LoadPlatformInfoListener(SHARE_MEDIA platform) {
			this.platform = platform;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(int status, Map<String, Object> info) {
			String uid = null;
			if (info != null && status == 200) {
				boolean isQq = platform == SHARE_MEDIA.QQ
						|| SHARE_MEDIA.QZONE == platform;
				if (isQq) {
					String url = null;
					if (info.get("figureurl_qq_2") != null) {
						url = info.get("figureurl_qq_2").toString().trim();
					}
					if (url != null && url.trim().length() > 0) {
						uid = extractUidFromUrl(url);
					}
				} else {
					if (info.get("uid") != null) {
						uid = info.get("uid").toString().trim();
					} else {
						// A missing Sina uid becomes empty so it fails the blank check below
						// rather than passing null on.
						uid = "";
					}
				}
				if (uid == null || uid.trim().length() == 0) {
					ToastUtil.show(getApplicationContext(), "获取平台信息失败,uid为空");
					dismissProgressDialog();
					return;
				}
				LogUtil.e(TAG, uid);
				// The tagged uid and its normalized form are both passed to the task as separate
				// arguments.
				String platformUid = appendPlatformSuffix(platform, uid);
				String normalizeUid = normalizeUid(platformUid);
				String userName = null;
				userName = isQq ? info.get("nickname").toString() : info.get(
						"screen_name").toString();
				String userIconUrl = null;
				userIconUrl = isQq ? info.get("figureurl_qq_2").toString()
						: info.get("profile_image_url").toString();
				new UserOtherPlatformLoginTask(LoginActivity.this, platformUid,
						userName, userIconUrl, normalizeUid, platform) {
					@Override
					protected void onSuccess(Object t) throws Exception {
						showLoginToast((User) t);
					}

					@Override
					protected void showLoginToast(User user) throws Exception {
						super.showLoginToast(user);
						if (user != null) {
							// RESULT_OK is set before onLoginSuccess, which then replaces it with
							// the account result intent.
							setResult(RESULT_OK);
							onLoginSuccess(user);
						}
					}

					@Override
					protected void onFinally() throws RuntimeException {
						// The dialog shown in loadPlatformInfo is closed here whatever the task's
						// outcome.
						dismissProgressDialog();
					}

				}.execute();
			} else {
				// On status 5014 the platform is authorized again, which calls back into the
				// profile lookup.
				if (status == 5014) {
					try {
						authorizePlatform(platform);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ToastUtil.show(getApplicationContext(), "获取平台信息失败,status="
							+ status);
				}
				dismissProgressDialog();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean result = true;
		// Only the first back event counts; repeats from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (readerLoginLayout.getVisibility() == View.VISIBLE) {
				readerPlatformView.setEnabled(true);
				// The form stays visible while sliding out; hideAnimationListener hides it at the
				// end, so the next back press leaves the screen.
				AnimationUtil.slideOut(readerLoginLayout,
						readerLoginLayout.getHeight(), hideAnimationListener);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup errors are swallowed so they never stop teardown.
		try {
			application.unRegisterMessageListener(this);
			if (countryPopup != null) {
				countryPopup.dismiss();
			}
			// Removes the SMS handler registered in startSmsVerification, so it cannot post to a
			// destroyed activity.
			SMSSDK.unregisterAllEventHandler();
		} catch (Exception e) {
		}
	}

	@Override
	public void executeEvent(BaseEvent event) {
		// A phone login event logs in only when both "uid" and "pwd" are non-blank; a wrong extra
		// type is caught and printed.
		if (event.getWhat() == SettingService.EVENT_PHONE_LOGIN) {
			try {
				String uid = (String) event.getExtra().get("uid");
				String pwd = (String) event.getExtra().get("pwd");
				if (uid != null && uid.trim().length() > 0 && pwd != null
						&& pwd.trim().length() > 0) {
					doLogin(uid, pwd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void sendEvent(BaseEvent event) {
		// Unstamped events get the LoginActivity location; an event that already has a sender
		// keeps it.
		if (event.getFrom() == null)
			event.setFrom(getLoginLocation());
		application.sendEvent(event);
	}

	@Override
	public final void sendMessage(Message msg) {
		// Each outgoing message is wrapped with this activity's location as the sender.
		BaseMessage baseMessage = new BaseMessage(this.location, msg);
		application.sendMessage(baseMessage);
	}

	@Override
	public final void sendEmptyMessage(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		BaseMessage baseMessage = new BaseMessage(this.location, msg);
		application.sendMessage(baseMessage);
	}

	@Override
	public final void sendMessageDelayed(Message msg, long delayMillis) {
		BaseMessage baseMessage = new BaseMessage(this.location, msg);
		application.sendMessageDelayed(baseMessage, delayMillis);
	}

	@Override
	public final void sendEmptyMessageDelayed(int what, long delayMillis) {
		Message msg = Message.obtain();
		msg.what = what;
		BaseMessage baseMessage = new BaseMessage(this.location, msg);
		application.sendMessageDelayed(baseMessage, delayMillis);
	}

	/**
	 * Builds a new Location from the class name on each call, the same name the location field
	 * uses when the runtime class is LoginActivity.
	 */
	public static Location getLoginLocation() {
		return new Location(LoginActivity.class.getName());
	}

	private void initCountryPicker() {
		View parentView = findViewById(R.id.act_login_action_bar);
		chooseCountryView = (TextView) findViewById(R.id.act_login_choose_country);
		chooseCountryView.setOnClickListener(this);
		// The popup is anchored to the action bar; each selection updates both countryCode and the
		// "+code" label.
		countryPopup = PopupWindowHelper.create(LoginActivity.this, parentView);
		countryPopup.setOnItemSelectedCallBack(new PopupWindowHelper.OnItemSelectedCallBack() {

			@Override
			public void onItemSelected(String code) {
				countryCode = code;
				chooseCountryView.setText("+" + code);
			}
		});
	}

	@Override
	public void executeMessage(Message msg) {
		// Only what == 1, as set by SendCallbackListener, is handled. For example "13812345678#86"
		// splits into the number and "86". Success means the event was EVENT_GET_VERIFICATION_CODE
		// and the result was RESULT_COMPLETE.
		if (msg.what == 1) {
			String[] info = ((String) msg.obj).split("#");
			String phoneNumber = info[0];
			String countryCode = info[1];
			onVerificationCodeResult(msg.arg1 == SMSSDK.EVENT_GET_VERIFICATION_CODE
					&& msg.arg2 == SMSSDK.RESULT_COMPLETE, phoneNumber, countryCode);
		}
	}

	private void startSmsVerification(String country, String phoneNum) {
		// Earlier handlers are cleared first so only one listener, tied to this number and
		// country, reports back.
		SMSSDK.unregisterAllEventHandler();
		SMSSDK.registerEventHandler(new SendCallbackListener(phoneNum,
				country));
		showProgressDialog("正在获取验证码");
		// Disabled until onVerificationCodeResult enables it again, which blocks repeat requests
		// while one is pending.
		nextStepView.setEnabled(false);
		SMSSDK.getVerificationCode(country, phoneNum);
	}

	private void requestBindVerificationCode(String phoneNum) {
		// Fallback when SMS sharing is off: the request goes through the app's own task with the
		// device IMEI.
		String imei = SupperActivity.getImei(this);
		new BindTelVerificationCodeTask(this, phoneNum, imei) {
			@Override
			protected void onSuccess(Object t) throws Exception {
				handleResult((Boolean) t);
			}

			@Override
			protected void onPreExecute() throws Exception {
				showProgressDialog("正在获取验证码");
				nextStepView.setEnabled(false);
			}

			protected void handleResult(Boolean success) throws Exception {
				// Uses the task's phone number and the activity's current countryCode field, not a
				// value captured when the request was made.
				onVerificationCodeResult(success, getPhoneNumber(), countryCode);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				dismissProgressDialog();
				// The button is enabled again here as well, covering failures that never reach
				// onVerificationCodeResult.
				nextStepView.setEnabled(true);
			}
		}.execute();
	}

	private void requestVerificationCode(String phoneNum, String countryCode) {
		// The ShareRefrenceUtil setting chooses between the SMSSDK route and the app's bind-number
		// task.
		if (ShareRefrenceUtil.isShareSmsEnabled()) {
			startSmsVerification(countryCode, phoneNum);
		} else {
			requestBindVerificationCode(phoneNum);
		}
	}

	private void onVerificationCodeResult(boolean success, String phoneNumber,
			String country) {
		dismissProgressDialog();
		nextStepView.setEnabled(true);
		if (success) {
			// The code-entry screen opens only when the country code is non-empty; otherwise a
			// success shows nothing.
			if (!StringUtil.isEmpty(country))
				startActivity(InputVerificationCodeActivity.createIntent(LoginActivity.this,
						country, phoneNumber, 1));
		} else {
			ToastUtil.show(this, "获取验证码失败");
		}
	}

	public class SendCallbackListener extends EventHandler {

		private String phoneNumber;
		private String countryCode;

		public SendCallbackListener(String phoneNumber, String countryCode) {
			this.phoneNumber = phoneNumber;
			this.countryCode = countryCode;
		}

		@Override
		public void afterEvent(int event, int result, Object data) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = event;
			msg.arg2 = result;
			msg.obj = this.phoneNumber + "#" + this.countryCode;
			sendMessage(msg);
		}
	}

	Animator.AnimatorListener hideAnimationListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			// Hides the form only if it is still visible, so a repeated end callback does nothing.
			if (readerLoginLayout.getVisibility() == View.VISIBLE) {
				readerLoginLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect rectangle = new Rect();
		Window window = getWindow();
		// Measures the visible frame excluding system bars; onClick uses this height for the
		// slide-in distance.
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		displayHeight = rectangle.height();
	}
}
