/*
 * Covers logging in by SMS code and what happens to the session afterwards. Each test drives
 * LoginActivity or the ApiClient against the test backend, reads the code the backend issued, and
 * waits on the main looper for toasts and finished screens. An expired session ends the process,
 * which BackendTest's security manager turns into a SecurityException that the last test catches.
 */
package com.alritec.xfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alritec.xfriend.api.APICallback;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.TokenManager;
import com.alritec.xfriend.api.UserInfoManager;
import com.alritec.xfriend.app.XFriendApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends BackendTest {

	@Test
	public void startsAtLoginWithItsTitleBar() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof XFriendApplication);
		// Finds the launcher screen through the package manager, so the test follows the manifest
		// rather than naming a screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alritec.xfriend");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(activity instanceof LoginActivity);
		// The login screen's title bar has no back button but shows its title.
		assertEquals(View.GONE, activity.findViewById(R.id.goBack).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBarText).getVisibility());
		assertNotNull(ApiClient.getInstance());
	}

	/**
	 * Builds a fresh login screen, enters the mobile and clicks send; the request goes on in the
	 * background.
	 */
	private LoginActivity askForCode(String mobile) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editMobile)).setText(mobile);
		activity.findViewById(R.id.sendVerifyCode).performClick();
		return activity;
	}

	@Test
	public void asksForAnSmsCode() throws Exception {
		LoginActivity activity = askForCode(MOBILE);
		Button button = (Button) activity.findViewById(R.id.sendVerifyCode);
		// The button is disabled at once on click, before the backend has answered.
		assertFalse(button.isEnabled());
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(backend.codeFor(MOBILE));
		waitFor(() -> button.getText().toString().matches("还剩下\\d+秒"));
		// A whole countdown, tick by tick: the button comes back.
		LoginActivity.CountDown countDown = activity.new CountDown();
		for (int i = 0; i < 60; i++) {
			countDown.run();
		}
		waitFor(() -> button.isEnabled() && "获取验证码".equals(button.getText().toString()));
	}

	@Test
	public void emptyMobileAsksForOneAndSendsNothing() throws Exception {
		// A mobile of one space counts as empty: a toast asks for a number, the button stays
		// enabled, and the backend never issues a code.
		LoginActivity activity = askForCode(" ");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.sendVerifyCode).isEnabled());
		assertNull(backend.codeFor(" "));
	}

	@Test
	public void logsInWithTheCodeAndOpensMain() throws Exception {
		LoginActivity activity = askForCode(MOBILE);
		// The code request runs in the background, so this waits until the backend has issued a
		// code before using it.
		waitFor(() -> backend.codeFor(MOBILE) != null);
		((EditText) activity.findViewById(R.id.editVerifyCode)).setText(backend.codeFor(MOBILE));
		activity.findViewById(R.id.start).performClick();

		waitFor(activity::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		UserInfoManager user = UserInfoManager.getInstance(activity);
		assertEquals("小王", user.getNickName());
		assertEquals(MOBILE, user.getUserName());
		// The logon answer has no sex or birthday; they read as 0.
		assertEquals(0, user.getSex());
		assertEquals(0L, user.getBirthday());
		// A successful logon also stores the session token.
		assertNotNull(TokenManager.getInstance(RuntimeEnvironment.getApplication()).getToken());
	}

	@Test
	public void wrongCodeFailsToLogIn() throws Exception {
		LoginActivity activity = askForCode(MOBILE);
		waitFor(() -> backend.codeFor(MOBILE) != null);
		((EditText) activity.findViewById(R.id.editVerifyCode)).setText("wrong");
		activity.findViewById(R.id.start).performClick();

		// A wrong code gives this toast, leaves the login screen open and starts nothing.
		waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void anErrorPageFromTheServerIsAFailedCall() throws Exception {
		logIn();
		AtomicBoolean failed = new AtomicBoolean();
		// No such path exists on the backend; the error page it answers with must reach fail and
		// not success.
		ApiClient.getInstance().executeAsync("user/gone", null, new APICallback() {
			@Override
			public void success(JSONObject result) {
			}

			@Override
			public void fail() {
				failed.set(true);
			}
		});
		waitFor(failed::get);
	}

	@Test
	public void expiredSessionGoesBackToLoginAndEndsTheProcess() throws Exception {
		logIn();
		// Logging in first gives the app a token, which the reloaded backend then no longer knows.
		backend.load(); // the backend forgets every token
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> TokenManager.getInstance(RuntimeEnvironment.getApplication()).getToken() == null);
			// fail throws an AssertionError, not a SecurityException, so it escapes the catch and
			// fails the test if the process never tried to exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		// Before exiting, the app cleared the token and started the login screen; the home page's
		// failure toast comes after.
		assertNull(TokenManager.getInstance(RuntimeEnvironment.getApplication()).getToken());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor(() -> "加载首页数据失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
