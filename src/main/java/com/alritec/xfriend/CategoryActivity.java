/*
 * Lets the user walk down a category tree, one screen per level, and hands the chosen category
 * back to whoever started the first screen. Each screen reads its level and parentId from the
 * launching intent. It loads that parent's children in a background task, from the cache or the
 * API, into the list. A click below level 2 opens another instance for the next level. A click at
 * level 2 returns the category id and name, and every earlier instance relays that result upward
 * and finishes, so the whole chain of screens closes.
 */
package com.alritec.xfriend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.cache.ACache;
import com.alritec.xfriend.entity.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {

	private static final String LOG_TAG = "XFRIEND_CategoryActivity";

	/**
	 * Used both as the request code and as the result code that marks a real pick; a back press
	 * yields RESULT_CANCELED (0), so onActivityResult relays nothing.
	 */
	private static final int REQUEST_CODE = 1;

	private int level = 0;

	private int parentId = 0;

	private ListView mListView;

	private ApiClient mApiClient;

	private ACache mACache;

	private CategoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		mApiClient = ApiClient.getInstance();
		mACache = ACache.get(getApplicationContext());

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Bundle.getInt gives 0 for a missing key, so an absent extra reads as level 0 or parentId
		// 0.
		level = extras.getInt("level");
		parentId = extras.getInt("parentId");

		mListView = (ListView) findViewById(R.id.categoryList);
		adapter = new CategoryAdapter();
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id argument is the category id, because CategoryAdapter.getItemId returns
				// it; with a start at 0, screens go 0 → 1 → 2 and the third one returns.
				if (level == 2) {
					Category category = (Category) adapter.getItem(position);
					String keyword = category.getName();
					Intent intent = new Intent();
					intent.putExtra("categoryId", (int) id);
					intent.putExtra("keyword", keyword);
					setResult(REQUEST_CODE, intent);
					finish();
				} else {
					Intent intent = new Intent(CategoryActivity.this,
							CategoryActivity.class);
					intent.putExtra("parentId", (int) id);
					intent.putExtra("level", level + 1);
					startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});

		new LoadCategoryTask().execute(parentId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a pick made deeper in the chain to this screen's own caller and closes this
		// screen, so each level unwinds in turn.
		if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE) {
			int id = data.getExtras().getInt("categoryId");
			String keyword = data.getExtras().getString("keyword");

			Intent intent = new Intent();
			intent.putExtra("categoryId", id);
			intent.putExtra("keyword", keyword);
			setResult(REQUEST_CODE, intent);
			finish();
		}
	}

	@Override
	public String getTitleText() {
		return "选择分类";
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

	class LoadCategoryTask extends AsyncTask<Integer, Void, List<Category>> {

		private static final String CACHE_KEY_PREFIX = "CATE_";

		@SuppressWarnings("unchecked")
		@Override
		protected List<Category> doInBackground(Integer... params) {
			int parentId = params[0];
			// Each parent gets its own cached child list, e.g. parentId 5 uses key "CATE_5".
			String cacheKey = CACHE_KEY_PREFIX + parentId;
			ArrayList<Category> cache = (ArrayList<Category>) mACache
					.getAsObject(cacheKey);
			if (cache == null) {
				try {
					JSONObject json = mApiClient.execute("category/children",
							ParamMaker.create().set("parentId", parentId)
									.make());
					ArrayList<Category> list = new ArrayList<Category>();
					// Only status 0 fills and caches the list; any other status returns an empty,
					// uncached list, so the next load asks the API again.
					if (json.getInt("status") == 0) {
						JSONArray data = json.getJSONArray("data");
						for (int i = 0; i < data.length(); ++i) {
							JSONObject row = data.getJSONObject(i);
							Category category = new Category();
							category.setId(row.getInt("categoryId"));
							category.setName(row.getString("categoryName"));
							category.setParentId(row.getInt("parentId"));
							list.add(category);
						}
						mACache.put(cacheKey, list, 86400/* 1天 */);
					}
					cache = list;
				} catch (ApiClient.ApiFailedException e) {
					Log.e(LOG_TAG, "调用API失败");
					cache = null;
				} catch (JSONException e) {
					Log.e(LOG_TAG, "数据异常", e);
					throw new RuntimeException(e);
				}
			}
			return cache;
		}

		@Override
		protected void onPostExecute(List<Category> result) {
			super.onPostExecute(result);
			if (result != null) {
				adapter.setData(result);
			}
		}

	}

	class CategoryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<Category> data = new ArrayList<Category>();

		public CategoryAdapter() {
			mInflater = LayoutInflater.from(CategoryActivity.this);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Supplies the category id that onItemClick receives as id.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.listitem_category, parent,
						false);
			}

			Category category = (Category) getItem(position);

			TextView mCategoryName = (TextView) view
					.findViewById(R.id.categoryName);
			mCategoryName.setText(category.getName());
			return view;
		}

		/**
		 * Keeps the given list itself and redraws; it is called from onPostExecute, which runs on
		 * the UI thread.
		 */
		void setData(List<Category> data) {
			this.data = data;
			notifyDataSetChanged();
		}
	}

}
