package com.alritec.xfriend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.api.PortraitCache;
import com.alritec.xfriend.api.UserInfoManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * Runs the app in Robolectric against the backend replacement (stubs/api), started once for the
 * JVM: ApiClient reads its address once, before the first application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	static final String MOBILE = "13800000001";

	static BackendServer backend;

	private SecurityManager keptSecurityManager;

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
		// The app ends its process on an expired session; here that exit throws in the test.
		keptSecurityManager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** Waits for the app's background work and runs what it posts, so that none outlives the test. */
	@After
	public void noWorkLeft() throws Exception {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && !appCodeRunning()
					&& shadowOf(Looper.getMainLooper()).isIdle());
		} finally {
			System.setSecurityManager(keptSecurityManager);
		}
	}

	/** Whether another thread, such as the home page's cache refresh, is in the app's code. */
	private static boolean appCodeRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.alritec.xfriend.")) {
					return true;
				}
			}
		}
		return false;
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

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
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
