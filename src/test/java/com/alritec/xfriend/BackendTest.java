package com.alritec.xfriend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.api.PortraitCache;
import com.alritec.xfriend.api.UserInfoManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Runs the app in Robolectric against the backend replacement (stubs/api), started once for the
 * JVM: ApiClient reads its address once, before the first application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	static final String MOBILE = "13800000001";

	static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null) {
			backend = new BackendServer(0);
			System.setProperty("xfriend.api", backend.apiPrefix());
		}
	}

	@Before
	public void freshState() throws Exception {
		backend.load();
		// ApiClient and PortraitCache keep the first application they saw; each test has its own.
		Field ins = ApiClient.class.getDeclaredField("ins");
		ins.setAccessible(true);
		ins.set(null, null);
		PortraitCache.ins = null;
	}

	/** Logs in as LoginActivity does, through the app's own ApiClient. */
	static void logIn() throws Exception {
		ApiClient api = ApiClient.getInstance();
		api.execute("user/verifyCode", ParamMaker.create().set("mobile", MOBILE).make());
		JSONObject data = api.execute("user/logon", ParamMaker.create().set("mobile", MOBILE)
				.set("verifyCode", backend.codeFor(MOBILE)).make()).getJSONObject("data");
		api.updateToken(data.getString("apiKey"));
		UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).setNickName(data.getString("name"));
	}

	/** Idles the main looper until the condition holds, while background work goes on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void clickItem(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}
}
