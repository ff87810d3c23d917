/*
 * Signs a user in with a phone number and a verification code, then opens MainActivity.
 * sendVerifyCode asks the server for a code and starts a CountDown on a background Timer. The
 * CountDown posts messages to mHandler, so handleMessage updates the send button on the main
 * thread. start posts the number and code to the logon endpoint. On success it saves the profile
 * and API token before leaving the screen. mTimer is shared between the UI thread and the timer
 * thread.
 */
package com.alritec.xfriend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alritec.xfriend.api.APICallback;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.api.UserInfoManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

	private static final String LOG_TAG = "XFRIEND_LoginActivity";

	/**
	 * Message codes read by handleMessage: CountDown sends WHAT_SET_BUTTON_TEXT with a String and
	 * WHAT_SET_BUTTON_ENABLE with a Boolean in msg.obj.
	 */
	private static final int WHAT_SET_BUTTON_TEXT = 1;
	private static final int WHAT_SET_BUTTON_ENABLE = 2;

	private EditText mMobileText;
	private EditText mVerifyCodeText;
	private Button   mButton;
	private Timer    mTimer;
	private Handler  mHandler;

	private ApiClient      mApiClient;
	private UserInfoManager userInfoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The handler binds to the looper of the thread running onCreate, the main thread, so
		// messages sent from the timer thread run handleMessage on the UI thread.
		mHandler = new Handler(this);

		setTitleText("登录");

		mButton = (Button) findViewById(R.id.sendVerifyCode);
		mMobileText = (EditText) findViewById(R.id.editMobile);
		mVerifyCodeText = (EditText) findViewById(R.id.editVerifyCode);

		mApiClient = ApiClient.getInstance();
		userInfoManager = UserInfoManager.getInstance(getApplicationContext());

		findViewById(R.id.sendVerifyCode).setOnClickListener(this);
		findViewById(R.id.start).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops with the screen. CountDown may clear mTimer meanwhile.
		Timer timer = mTimer;
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public boolean hasGoBack() {
		return false;
	}

	private void sendVerifyCode() {
		String mobile = mMobileText.getText().toString();
		// Only empty or whitespace-only input is rejected; any other number is sent as typed,
		// untrimmed.
		if (mobile.trim().length() == 0) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else {
			// The button stays disabled until the countdown reaches zero, whether or not the
			// request succeeds.
			mButton.setEnabled(false);

			// Cancelling the old timer first keeps two CountDowns from updating the button at
			// once.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mTimer = new Timer(true);
			mTimer.schedule(new CountDown(), 0, 1000);
			mVerifyCodeText.requestFocus();

			mApiClient.executeAsync(
					"user/verifyCode", ParamMaker.create().set("mobile", mobile).make(),
					new APICallback() {
						@Override
						public void success(JSONObject json) {
							try {
								// A non-zero status shows nothing; only a status of 0 gets a
								// toast.
								if (json.getInt("status") == 0) {
									Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Log.e(LOG_TAG, "数据有误", e);
								throw new RuntimeException(e);
							}
						}
					}
			);
		}
	}

	private void start(){
		String verifyCode = mVerifyCodeText.getText().toString();
		final String mobile = mMobileText.getText().toString();
		// Blank fields are not checked here; they are sent as they are, and the reply's status
		// decides the outcome.
		mApiClient.executeAsync(
				"user/logon", ParamMaker.create().set("mobile", mobile).set("verifyCode", verifyCode).make(),
				new APICallback() {
					@Override
					public void success(JSONObject json) {
						try {
							if (json.getInt("status") == 0) {

								JSONObject data = json.getJSONObject("data");
								String token = data.getString("apiKey");
								String userName = data.getString("mobile");
								String nickName = data.getString("name");
								String portrait = data.getString("portrait");
								userInfoManager.setNickName(nickName);
								userInfoManager.setPortrait(portrait);
								userInfoManager.setUserName(userName);
								// The token is stored after the three profile fields, and
								// startMain runs last, so MainActivity starts with all of them
								// set.
								mApiClient.updateToken(token);

								startMain();
							} else {
								Toast.makeText(LoginActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG, "数据有误", e);
							throw new RuntimeException(e);
						}
					}
				}
		);
	}

	void startMain() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing the login screen keeps Back from returning to it.
		LoginActivity.this.finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendVerifyCode:
				sendVerifyCode();
				break;
			case R.id.start:
				start();
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case WHAT_SET_BUTTON_TEXT: {
				String text = (String) msg.obj;
				mButton.setText(text);
				break;
			}
			case WHAT_SET_BUTTON_ENABLE: {
				Boolean enable = (Boolean) msg.obj;
				mButton.setEnabled(enable);
			}
		}
		// Returning false lets the Handler's own handleMessage run as well, which a plain Handler
		// leaves empty.
		return false;
	}

	class CountDown extends TimerTask {

		/**
		 * The first run fires at once (delay 0), so the button first shows 59 seconds and then
		 * counts down once per second. On the 60th run, about 59 seconds in, count hits 0. The
		 * button is then re-enabled and relabeled, and the timer stops.
		 */
		private int count = 60;

		@Override
		public void run() {
			count--;
			if (count == 0) {
				mHandler.obtainMessage(WHAT_SET_BUTTON_ENABLE, true).sendToTarget();
				mHandler.obtainMessage(WHAT_SET_BUTTON_TEXT, "获取验证码").sendToTarget();
				mTimer.cancel();
				mTimer = null;
			} else {
				mHandler.obtainMessage(WHAT_SET_BUTTON_TEXT, String.format("还剩下%d秒", count)).sendToTarget();
			}
		}
	}

}
