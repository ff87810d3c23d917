/*
 * Drives the home page, banners, hot categories, the category picker and search results through
 * real activities against the test backend. Each test logs in first, builds activities with
 * Robolectric, and waits on the main looper until the background loads have filled the views.
 * Started activities are not launched by Robolectric itself, so each test takes the started
 * intent, checks its target, and builds that screen by hand. Results of screens started for a
 * result are also delivered by hand, in the same order Android would deliver them.
 */
package com.alritec.xfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alritec.xfriend.cache.ACache;
import com.alritec.xfriend.entity.HotCategory;
import com.alritec.xfriend.widget.TwelveLazyLoadButton;
import com.alritec.xfriend.widget.TwelveLazyloadImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends BackendTest {

	private static final List<String> HOT = Arrays.asList("法律", "医疗", "教育", "金融", "房产", "汽车", "餐饮", "旅游");

	private LinearLayout openHome() throws Exception {
		logIn();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.contentContainer);
		// Three children means the banner pager plus two rows of hot category buttons, which is
		// what hotNames reads.
		waitFor(() -> content.getChildCount() == 3);
		return content;
	}

	private static List<String> hotNames(LinearLayout content) {
		List<String> names = new ArrayList<>();
		// Starts at 1 to skip the banner pager at child 0; the 8 names are then read row by row,
		// left to right.
		for (int row = 1; row < content.getChildCount(); row++) {
			LinearLayout buttons = (LinearLayout) content.getChildAt(row);
			for (int i = 0; i < buttons.getChildCount(); i++) {
				names.add(((TextView) buttons.getChildAt(i)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void homePageShowsBannersAndHotCategoriesAndKeepsThemADay() throws Exception {
		LinearLayout content = openHome();
		ViewPager pager = (ViewPager) content.getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(HOT, hotNames(content));
		TwelveLazyLoadButton first = (TwelveLazyLoadButton) ((LinearLayout) content.getChildAt(1)).getChildAt(0);
		// Index 1 of the compound drawables is the top one, set once the button's picture has
		// loaded.
		waitFor(() -> first.getCompoundDrawables()[1] != null);

		// A second start takes the index data from the cache, not from the backend.
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		// A second start must take its data from this cache entry. Renaming every cached hot
		// category and putting the entry back for 60 seconds makes the cached copy tell itself
		// apart from the backend's answer.
		IndexData cached = (IndexData) cache.getAsObject("indexData");
		List<HotCategory> renamed = new ArrayList<>();
		for (HotCategory hot : cached.getHotCategories()) {
			renamed.add(new HotCategory(hot.getId(), "缓存" + hot.getName(), hot.getPic(), hot.getLevel()));
		}
		cached.setHotCategories(renamed);
		cache.put("indexData", cached, 60);
		LinearLayout again = (LinearLayout) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.contentContainer);
		waitFor(() -> again.getChildCount() == 3);
		assertEquals("缓存法律", hotNames(again).get(0));
	}

	@Test
	public void homePageLeftWhileLoadingShowsNothing() throws Exception {
		logIn();
		List<Runnable> loads = new ArrayList<>();
		// Queues the home page's AsyncTask work instead of running it, so that the load is still
		// pending when the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// A null executor ends the override, so that work started later runs normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		home.pause().stop().destroy();
		// The queued loads run only after destroy, and idling the looper delivers what they post;
		// no toast then means the destroyed screen showed nothing, not even an error.
		for (Runnable load : loads) {
			load.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void cacheEntriesRunOut() {
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		cache.put("k", "kept", 60);
		assertEquals("kept", cache.getAsObject("k"));
		// -1 second puts the expiry 1000 ms in the past, so the read deletes the file and gives
		// null.
		cache.put("k", "gone", -1);
		assertNull(cache.getAsObject("k"));
		// A key that was never written has no file and reads as null.
		assertNull(cache.getAsObject("never"));
	}

	@Test
	public void bannerWithALinkOpensIt() throws Exception {
		ViewPager pager = (ViewPager) openHome().getChildAt(0);
		// Waits until the pager has built a view for each of the two banners.
		waitFor(() -> pager.getChildCount() == 2);
		for (int i = 0; i < pager.getChildCount(); i++) {
			TwelveLazyloadImageView banner = (TwelveLazyloadImageView) pager.getChildAt(i);
			banner.performClick();
			// nextStarted takes the intent off the queue, so each click is checked on its own.
			Intent started = nextStarted();
			// Only the banner whose image ends in adpic-0.png carries a link; the other one must
			// start nothing.
			if (banner.getLazyLoadImageUrl().endsWith("adpic-0.png")) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("http://promo.example/spring", started.getDataString());
			} else {
				assertNull(started);
			}
		}
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Checks that the intent targets the expected screen before building it from that intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ListView pick(CategoryActivity activity, String name) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.categoryList);
		// The rows load in the background, so this waits for at least one before matching names.
		waitFor(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			if (((TextView) row(list, i)).getText().toString().equals(name)) {
				clickItem(list, i);
				return list;
			}
		}
		// The missing category's name becomes the failure message.
		throw new AssertionError(name);
	}

	/** Hands a finished screen's result to the one that started it, as Android does. */
	private static void returnResult(Activity from, Activity to, IntentForResult request) {
		// A result is only handed back once the screen has finished.
		assertTrue(from.isFinishing());
		shadowOf(to).callOnActivityResult(request.requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void pickedCategoryComesBackAsASearch() throws Exception {
		openHome();
		// openHome has logged in and loaded the home page; this second MainActivity is the screen
		// that starts the picker.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.selectCategory).performClick();
		IntentForResult toTop = shadowOf(main).getNextStartedActivityForResult();
		CategoryActivity top = start(CategoryActivity.class, toTop.intent);
		pick(top, "法律");
		IntentForResult toMiddle = shadowOf(top).getNextStartedActivityForResult();
		CategoryActivity middle = start(CategoryActivity.class, toMiddle.intent);
		pick(middle, "律师服务");
		IntentForResult toLeaf = shadowOf(middle).getNextStartedActivityForResult();
		CategoryActivity leaf = start(CategoryActivity.class, toLeaf.intent);
		pick(leaf, "律师事务所");

		// Picking the leaf sets its id, 111 for this backend's data, as the result.
		assertEquals(111, shadowOf(leaf).getResultIntent().getIntExtra("categoryId", 0));
		returnResult(leaf, middle, toLeaf);
		returnResult(middle, top, toMiddle);
		// The category screens' starts are queued in the application too; emptying the queue
		// leaves the search as the next start.
		while (nextStarted() != null) {
			// the category screens started so far
		}
		returnResult(top, main, toTop);
		Intent search = nextStarted();
		assertEquals(QueryResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("律师事务所", search.getStringExtra("keyword"));
	}

	@Test
	public void hotCategoryOpensItsChildren() throws Exception {
		LinearLayout content = openHome();
		((LinearLayout) content.getChildAt(1)).getChildAt(1).performClick();
		CategoryActivity activity = start(CategoryActivity.class, nextStarted());
		ListView list = (ListView) activity.findViewById(R.id.categoryList);
		waitFor(() -> list.getCount() == 1);
		assertEquals("医院", ((TextView) row(list, 0)).getText().toString());
		// Loading a category's children leaves a "CATE_2" entry in the cache.
		assertTrue(ACache.get(activity).getAsObject("CATE_2") != null);
	}

	private static Intent dialFromDialog(int item) {
		// Clicks the given item of the latest dialog and returns what that click started.
		shadowOf(latestDialog()).clickOnItem(item);
		return nextStarted();
	}

	@Test
	public void searchListsCompaniesWithFriendsAndDials() throws Exception {
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryResultActivity.class);
		intent.putExtra("keyword", "律师事务所");
		QueryResultActivity activity = Robolectric.buildActivity(QueryResultActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.resultListView);
		// The search for this keyword gives two companies.
		waitFor(() -> list.getCount() == 2);

		LinearLayout row = (LinearLayout) row(list, 0);
		assertEquals("明理律师事务所", ((TextView) row.findViewById(R.id.companyName)).getText().toString());
		LinearLayout paths = (LinearLayout) row.findViewById(R.id.resultRowContainer);
		assertEquals(2, paths.getChildCount());
		TextView friend = (TextView) paths.getChildAt(0).findViewById(R.id.contactName);
		assertEquals("张三", friend.getText().toString());
		// A path's workers are joined with "/" on one line.
		assertEquals("陈律师/刘律师", ((TextView) paths.getChildAt(0).findViewById(R.id.employee)).getText().toString());

		row.findViewById(R.id.goCallCompany).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01088880001", dial.getDataString());
		row.findViewById(R.id.goViewDetail).performClick();
		assertEquals("http://mingli.example/", nextStarted().getDataString());

		friend.performClick();
		// Item 1 of the friend's dialog is the name and phone; choosing it dials that number.
		assertEquals("张三 01066660002", shadowOf(latestDialog()).getItems()[1]);
		assertEquals("tel:01066660002", dialFromDialog(1).getDataString());
		paths.getChildAt(0).findViewById(R.id.goCallEmployee).performClick();
		// The worker's call button lists the worker with the phone, and choosing the item dials
		// it.
		assertEquals("刘律师 13700000012", shadowOf(latestDialog()).getItems()[1]);
		assertEquals("tel:13700000012", dialFromDialog(1).getDataString());
	}
}
