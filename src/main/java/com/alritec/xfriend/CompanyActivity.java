/*
 * Shows the user's companies in two tabs, pending invitations and accepted companies. loadData
 * fetches the full list asynchronously, splits it on each entry's bind flag and gives each part to
 * its own adapter. Accept, reject and unbind actions each call the API and, on status 0, call
 * loadData again so both tabs refresh. A radio group switches tabs by bringing one list to the
 * front of the shared FrameLayout.
 */
package com.alritec.xfriend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.alritec.xfriend.api.APICallback;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.entity.Company;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends BaseActivity implements
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	private static final String LOG_TAG = "XFRIEND_CompanyActivity";

	private FrameLayout mContainer;

	private ListView mInvitationListView;

	private ListView mAcceptedListView;

	private InvitationDataAdapter mInvitationAdapter;

	private AcceptedDataAdapter mAcceptedAdapter;

	private ProgressDialog mProgressDialog;

	private ApiClient mApiClient;

	private RadioGroup mTabContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);

		mApiClient = ApiClient.getInstance();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在加载数据...");

		mContainer = (FrameLayout) findViewById(R.id.companyContent);
		mInvitationListView = (ListView) findViewById(R.id.companyInvitation);
		mAcceptedListView = (ListView) findViewById(R.id.companyAccepted);

		mInvitationAdapter = new InvitationDataAdapter();
		mAcceptedAdapter = new AcceptedDataAdapter();

		mInvitationListView.setAdapter(mInvitationAdapter);
		mAcceptedListView.setAdapter(mAcceptedAdapter);

		// Only accepted companies react to a long press, which offers to unbind; the invitation
		// list has no such handler.
		mAcceptedListView.setOnItemLongClickListener(this);
		mAcceptedListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View view,
							ContextMenu.ContextMenuInfo menuInfo) {
					}
				});

		mTabContainer = (RadioGroup) findViewById(R.id.companyTabContainer);
		// Both lists stay inside the FrameLayout; bringing one to the front makes it cover the
		// other.
		mTabContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.showInvitations:
					mContainer.bringChildToFront(mInvitationListView);
					break;
				case R.id.showAccepted:
					mContainer.bringChildToFront(mAcceptedListView);
					break;
				}
			}

		});
		// Picks the invitation tab; when this changes the selection, the listener above brings the
		// invitation list to the front.
		mTabContainer.check(R.id.showInvitations);

		loadData();
	}

	public void loadData() {
		// Shown here and dismissed at the end of the success callback.
		mProgressDialog.show();

		mApiClient.executeAsync("orgnizer/mine", null, new APICallback() {
			@Override
			public void success(JSONObject json) {
				try {
					if (json.getInt("status") == 0) {
						List<Company> list = new ArrayList<Company>();
						JSONArray data = json.getJSONArray("data");
						for (int i = 0; i < data.length(); ++i) {
							JSONObject row = data.getJSONObject(i);
							Company company = new Company();
							// Only bind == 1 counts as accepted; any other value makes the entry
							// an invitation. Null logo or url fields are skipped, so the Company
							// keeps its defaults for them.
							company.setBind(row.getInt("bind") == 1);
							if (!row.isNull("logo")) {
								company.setLogo(row.getString("logo"));
							}
							company.setOrgnizer(row.getString("orgnizer"));
							if (!row.isNull("url")) {
								company.setUrl(row.getString("url"));
							}
							company.setId(row.getInt("oid"));
							list.add(company);
						}

						List<Company> listInvitation = new ArrayList<Company>();
						List<Company> listAccepted = new ArrayList<Company>();

						// For example, rows with bind 1, 0 and 1 give two accepted companies and
						// one invitation.
						for (Company company : list) {
							if (company.isBind()) {
								listAccepted.add(company);
							} else {
								listInvitation.add(company);
							}
						}

						mInvitationAdapter.setData(listInvitation);
						mAcceptedAdapter.setData(listAccepted);
					} else {
						// A non-zero status keeps the lists as they were; the dialog is still
						// dismissed below.
						Log.e(LOG_TAG, "状态码不理想");
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "数据异常", e);
					throw new RuntimeException(e);
				}
				mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * On status 0 shows a toast and reloads so the company leaves the accepted tab; other statuses
	 * change nothing.
	 */
	private void unbindCompany(int companyId) {
		mApiClient.executeAsync("orgnizer/unbind",
				ParamMaker.create().set("orgnizerId", companyId).make(),
				new APICallback() {
					@Override
					public void success(JSONObject json) {
						try {
							if (json.getInt("status") == 0) {
								Toast.makeText(CompanyActivity.this,
										"已解除与此公司的绑定", Toast.LENGTH_SHORT)
										.show();
								loadData();
							}
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}
				});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, final long id) {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("是否解除与这家公司的绑定")
				.setPositiveButton("解除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unbindCompany((int) id);
					}
				})
				.setNegativeButton("保留", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing to do
					}
				}).create().show();
		return false;
	}

	/**
	 * One object serves as both the button listener and the API callback, so the response is
	 * handled for the same company whose button was pressed. On status 0 it reloads, and the
	 * accepted company moves from the invitation tab to the accepted tab.
	 */
	class AcceptEventListener extends APICallback implements View.OnClickListener {

		private long oid;

		public AcceptEventListener(long oid) {
			this.oid = oid;
		}

		@Override
		public void onClick(View v) {
			mApiClient.executeAsync("orgnizer/accept",
					ParamMaker.create().set("orgnizerId", oid).make(), this);
		}

		@Override
		public void success(JSONObject json) {
			try {
				if (json.getInt("status") == 0) {
					Toast.makeText(CompanyActivity.this, "接受邀请成功",
							Toast.LENGTH_SHORT).show();
					loadData();
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Works like AcceptEventListener but calls "orgnizer/delete"; after a status 0 reload the
	 * company drops out of the invitation list.
	 */
	class RejectEventListener extends APICallback implements View.OnClickListener {

		private long oid;

		public RejectEventListener(long oid) {
			this.oid = oid;
		}

		@Override
		public void onClick(View v) {
			mApiClient.executeAsync("orgnizer/delete",
					ParamMaker.create().set("orgnizerId", oid).make(), this);
		}

		@Override
		public void success(JSONObject json) {
			try {
				if (json.getInt("status") == 0) {
					Toast.makeText(CompanyActivity.this, "已拒绝此公司的邀请",
							Toast.LENGTH_SHORT).show();
					loadData();
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Shared list state for both tabs; getItemId yields the company id, and setData keeps the
	 * given list itself and redraws.
	 */
	abstract class CompanyDataAdapter extends BaseAdapter {

		protected LayoutInflater mInflater;

		private List<Company> data = new ArrayList<Company>();

		public CompanyDataAdapter() {
			mInflater = LayoutInflater.from(CompanyActivity.this);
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
			return data.get(position).getId();
		}

		public List<Company> getData() {
			return data;
		}

		public void setData(List<Company> data) {
			this.data = data;
			notifyDataSetChanged();
		}
	}

	class InvitationDataAdapter extends CompanyDataAdapter {

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(
						R.layout.listitem_company_invitation, parent, false);
			}

			Company company = (Company) getItem(position);

			TextView companyNameTextView = (TextView) view
					.findViewById(R.id.companyName);
			companyNameTextView.setText(company.getOrgnizer());

			// Listeners are set again on every call because convertView may be a recycled row;
			// without this, its buttons would act on the company it showed before.
			view.findViewById(R.id.goAccept).setOnClickListener(
					new AcceptEventListener(company.getId()));
			view.findViewById(R.id.goReject).setOnClickListener(
					new RejectEventListener(company.getId()));

			return view;
		}

	}

	/**
	 * Opens ShareActivity with the company name as the "companyName" extra.
	 */
	class ShareEventListener implements View.OnClickListener {

		private String companyName;

		public ShareEventListener(String companyName) {
			this.companyName = companyName;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CompanyActivity.this,
					ShareActivity.class);
			intent.putExtra("companyName", companyName);
			CompanyActivity.this.startActivity(intent);
		}
	}

	class AcceptedDataAdapter extends CompanyDataAdapter {

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.listitem_company_accepted,
						parent, false);
			}
			Company company = (Company) getItem(position);
			TextView companyNameTextView = (TextView) view
					.findViewById(R.id.companyName);
			companyNameTextView.setText(company.getOrgnizer());

			// Reset per call for the same reason as the invitation buttons, so a recycled row
			// shares the company it now shows.
			view.findViewById(R.id.goShare).setOnClickListener(
					new ShareEventListener(company.getOrgnizer()));

			return view;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public String getTitleText() {
		return "我的公司";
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

}
