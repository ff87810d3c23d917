/*
 * Builds the home screen: a banner of ad pictures and a grid of hot categories. LoadIndexDataTask
 * loads them and renderIndexData draws them into mContentContainer. The task returns cached
 * IndexData when present and refreshes the cache on a separate thread; on a cache miss it fetches
 * within its own background call. Tapping a category or the select button goes through
 * selectCategory, which checks a saved preference before opening CategoryActivity for a result. A
 * result code of 1 with a keyword then opens QueryResultActivity, and ad pictures open their link
 * in a viewing activity.
 */
package com.alritec.xfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.cache.ACache;
import com.alritec.xfriend.entity.AdPic;
import com.alritec.xfriend.entity.HotCategory;
import com.alritec.xfriend.widget.TwelveLazyLoadButton;
import com.alritec.xfriend.widget.TwelveLazyloadImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener {

	private static final int REQUEST_CODE = 1;
	private static final String LOG_TAG = "XFRIEND_MainFragment";

	private View mView;
	private View mSelectCategory;
	private LinearLayout mContentContainer;
	private ACache mACache;
	private ApiClient mApiClient;

	/**
	 * Reference size of an ad picture; only the ratio is used, so the banner keeps the same aspect
	 * at screen width.
	 */
	private static final int ADPIC_WIDTH = 640;
	private static final int ADPIC_HEIGHT = 380;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return mView = inflater.inflate(R.layout.fragment_main, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSelectCategory = mView.findViewById(R.id.selectCategory);
		mSelectCategory.setOnClickListener(this);

		mContentContainer = (LinearLayout) mView.findViewById(R.id.contentContainer);

		mApiClient = ApiClient.getInstance();
		mACache = ACache.get(getActivity().getApplicationContext());
		// Loading starts only after mApiClient and mACache are set, since the task reads both on
		// its background thread.
		new LoadIndexDataTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.selectCategory: {
				// The generic entry opens the category picker at the top, with parent 0 and level
				// 0.
				selectCategory(0, 0);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE: {
				switch (resultCode) {
					// Result code 1 means the picker returned a "keyword" extra, which is
					// forwarded to QueryResultActivity; other codes do nothing.
					case 1: {
						String keyword = data.getExtras().getString("keyword");
						Intent intent = new Intent(getActivity(), QueryResultActivity.class);
						intent.putExtra("keyword", keyword);
						startActivity(intent);
						break;
					}
				}
			}
		}
	}
	private void selectCategory(int parentId, int level) {
		SharedPreferences preferences = getActivity().getSharedPreferences("UploadTime",
				Activity.MODE_PRIVATE);
		// A stored "REJECT" flag blocks navigation: an alert is shown and no activity starts. When
		// the flag is absent it defaults to false.
		boolean rejectUploadTime = preferences.getBoolean("REJECT", false);

		if (rejectUploadTime) {
			new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("您必需同意我们使用您的通讯录才能继续使用, 请修改设置")
					.setPositiveButton("确定", null)
					.show();
			return;
		}


		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.putExtra("parentId", parentId);
		intent.putExtra("level", level);
		// Started for a result, so the picker's outcome comes back to onActivityResult under
		// REQUEST_CODE.
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void renderIndexData(final IndexData indexData) {
		WindowManager wm = getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// The height keeps the 640:380 ratio at full width: for a 1080-pixel screen it is 1080 ×
		// 380 / 640 = 641.25, truncated to 641.
		int adpicHeight = (int) (width * (float) ADPIC_HEIGHT / ADPIC_WIDTH);

		LayoutParams viewPagerLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, adpicHeight);
		final ViewPager viewPage = new ViewPager(getActivity());
		viewPage.setAdapter(new AdPicPagerAdapter(indexData.getAdPics()));
		mContentContainer.addView(viewPage, viewPagerLayoutParam);

		assert indexData.getHotCategories().size() == 8;
		final int columns = 4;

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		List<HotCategory> hotCategories = indexData.getHotCategories();
		// Eight categories in four columns give 8 / 4 = 2 rows, each row a horizontal LinearLayout
		// of four buttons.
		int count = (int) Math.ceil(hotCategories.size() / columns);

		for (int i = 0; i < count; ++i) {
			LinearLayout layout = new LinearLayout(getActivity());
			for (int j = 0; j < columns; ++j) {
				// Items are taken row by row: row 1, column 2 picks item 1 × 4 + 2 = 6.
				int index = i * columns + j;
				HotCategory hotCategory = hotCategories.get(index);
				TwelveLazyLoadButton button = (TwelveLazyLoadButton) inflater
						.inflate(R.layout.item_hot_category, layout, false);
				button.setText(hotCategory.getName());
				button.setLazyloadDrawableTopUrl(hotCategory.getPic(), new Rect(0, 0,
						getResources().getDimensionPixelSize(R.dimen.hot_category_width),
						getResources().getDimensionPixelSize(R.dimen.hot_category_height)));
				button.setOnClickListener(new HotCategoryOnClickListener(hotCategory.getId(), hotCategory.getLevel()));
				layout.addView(button);
			}

			LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParam);

			mContentContainer.addView(layout);
		}
	}

	/**
	 * The task doubles as the Runnable for the background cache refresh, so both paths share
	 * fetchIndexData and cacheIndexData.
	 */
	class LoadIndexDataTask extends AsyncTask<Void, Void, IndexData> implements Runnable {
		private static final String INDEX_DATA_CACHE_KEY = "indexData";

		@Override
		protected IndexData doInBackground(Void... params) {
			IndexData indexData = (IndexData) mACache.getAsObject(INDEX_DATA_CACHE_KEY);
			if (indexData != null) {
				// Use the cached data and refresh the cache in the background
				new Thread(this).start();
			} else {
				// On a cache miss the fetch runs in this background call. The result is stored and
				// read back, so the returned object is whatever the cache then holds.
				indexData = fetchIndexData();
				cacheIndexData(indexData);
				indexData = (IndexData) mACache.getAsObject(INDEX_DATA_CACHE_KEY);
			}

			return indexData;
		}

		private void cacheIndexData(IndexData indexData) {
			// Entries are given a lifetime of 24 × 60 × 60 = 86400, one day counted in seconds.
			mACache.put(INDEX_DATA_CACHE_KEY, indexData, 24 * 60 * 60);
		}

		private IndexData fetchIndexData() {
			IndexData indexData = null;
			try {
				indexData = new IndexData();
				// Both requests are made synchronously, so this method must stay off the main
				// thread. It is called from doInBackground and from run on its own thread.
				JSONArray adPicsJArray = mApiClient.execute("query/adpics", (Map) null).getJSONArray("data");
				LinkedList<AdPic> adPicList = new LinkedList<AdPic>();
				for (int i = 0; i < adPicsJArray.length(); ++i) {
					JSONObject adPicObj = adPicsJArray.getJSONObject(i);
					// A JSON null "link" becomes a Java null, which AdPicOnClickListener treats as
					// no link; "pic" and "text" must be present or a JSONException is thrown.
					adPicList.add(new AdPic(
							!adPicObj.isNull("link") ? adPicObj.getString("link") : null,
							adPicObj.getString("pic"),
							adPicObj.getString("text")
					));
				}

				indexData.setAdPics(adPicList);

				JSONArray hotCategoryJArray = mApiClient.execute("category/home", (Map) null).getJSONArray("data");
				LinkedList<HotCategory> hotCategoryList = new LinkedList<HotCategory>();
				for (int i = 0; i < hotCategoryJArray.length(); ++i) {
					JSONObject hotCategoryObj = hotCategoryJArray.getJSONObject(i);
					// The server level is mapped by integer division: 20 gives 20 / 10 - 1 = 1, 10
					// gives 0, and 25 also gives 1.
					hotCategoryList.add(new HotCategory(
							hotCategoryObj.getInt("id"),
							hotCategoryObj.getString("name"),
							hotCategoryObj.getString("pic"),
							hotCategoryObj.getInt("level") / 10 - 1
					));
				}

				indexData.setHotCategories(hotCategoryList);
			} catch (ApiClient.ApiFailedException e) {
				//什么也不做, 因为是静默请求
				indexData = null;
			} catch (JSONException e) {
				// Malformed JSON becomes a RuntimeException, unlike an API failure, which yields
				// null.
				throw new RuntimeException(e);
			}
			return indexData;
		}

		@Override
		protected void onPostExecute(IndexData indexData) {
			super.onPostExecute(indexData);
			// The fragment may have left its activity, as on rotation, while the data loaded.
			if (getActivity() == null) {
				return;
			}
			// A null result means the fetch failed on a cache miss; the user gets a toast and
			// nothing is drawn.
			if (indexData != null) {
				renderIndexData(indexData);
			} else {
				Toast.makeText(getActivity(), "加载首页数据失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void run() {
			IndexData indexData = fetchIndexData();
			// The refresh overwrites the cache only on success, so a failed fetch keeps the old
			// entry.
			if (indexData != null) {
				cacheIndexData(indexData);
			}
		}
	}

	class HotCategoryOnClickListener implements View.OnClickListener {

		private int    categoryId;
		private int    level;

		public HotCategoryOnClickListener(int categoryId, int level) {
			this.categoryId = categoryId;
			this.level = level;
		}

		@Override
		public void onClick(View v) {
			selectCategory(categoryId, level);
		}
	}

	class AdPicOnClickListener implements View.OnClickListener {

		private String url;

		public AdPicOnClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// A null or empty link, such as one that came from a JSON null, makes the tap do
			// nothing.
			if (url != null && url.length() > 0) {
				Uri uri = Uri.parse(url);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(viewIntent);
			}
		}
	}

	class AdPicPagerAdapter extends PagerAdapter {

		private List<AdPic> adPics;

		public AdPicPagerAdapter(List<AdPic> adPics) {
			this.adPics = adPics;
		}

		@Override
		public int getCount() {
			return this.adPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the image view itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AdPic data = this.adPics.get(position);

			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			TwelveLazyloadImageView imageView = new TwelveLazyloadImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The image loads lazily from its URL, fills the pager page and is cropped to keep its
			// proportions.
			imageView.setLazyLoadImageUrl(data.getPic());
			imageView.setLayoutParams(param);
			imageView.setOnClickListener(new AdPicOnClickListener(data.getLink()));

			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the same view that instantiateItem added keeps the pager's children in step
			// with its pages.
			container.removeView((View) object);
		}
	}
}
