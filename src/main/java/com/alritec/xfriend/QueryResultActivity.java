/*
 * Shows the results of a keyword query. onCreate reads the "keyword" extra, and query sends it to
 * the "query/list" endpoint through the shared ApiClient while a progress dialog is on screen. The
 * success callback turns the JSON reply into QueryResultRow objects, each holding paths made of a
 * friend with phone numbers and a list of workers, and hands the list to QueryResultAdapter, which
 * replaces its data and redraws. The adapter builds one list item per row and one nested view per
 * path. It attaches click listeners that open the row's URL, start a dial intent for the
 * organizer, or show a pick-list of friend or worker numbers before dialing.
 */
package com.alritec.xfriend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.alritec.xfriend.api.APICallback;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.entity.QueryResultPath;
import com.alritec.xfriend.entity.QueryResultRow;
import com.alritec.xfriend.entity.QueryResultWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResultActivity extends BaseActivity {

    /**
     * Shown when query starts and dismissed at the end of the success callback.
     */
    private ProgressDialog mProgressDialog;
    private ApiClient mApiClient;
    private QueryResultAdapter mAdapter;
    private String mKeyword;
    private ListView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_result);
        mApiClient = ApiClient.getInstance();
        mResultView = (ListView) findViewById(R.id.resultListView);
        // The adapter is attached before query runs, so the list first shows nothing (getCount is
        // 0) and is filled later by setData.
        mAdapter = new QueryResultAdapter();
        mResultView.setAdapter(mAdapter);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在查询, 请稍候..");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The keyword comes only from the launching intent's extras and is passed straight to
        // query.
        mKeyword = bundle.getString("keyword");
        query(mKeyword);
    }

    private void query(String keyword) {
        mProgressDialog.show();
        // The request carries a single parameter, "queryStr", holding the keyword.
        mApiClient.executeAsync("query/list", ParamMaker.create().set("queryStr", keyword).make(), new APICallback() {
            @Override
            public void success(JSONObject json) {
                ArrayList<QueryResultRow> list = new ArrayList<>();
                try {
                    // Only status 0 fills the list; any other status leaves the adapter's current
                    // rows untouched and just closes the dialog below.
                    int status = json.getInt("status");
                    if (status == 0) {
                        JSONArray data = json.getJSONArray("data");
                        for(int i = 0; i< data.length(); i ++) {
                            JSONObject row = data.getJSONObject(i);
                            QueryResultRow queryResultRow = new QueryResultRow();
                            // "orgnizer" and "phone" are required, because getString throws
                            // JSONException when a key is absent. "logo" and "url" are optional:
                            // isNull is true for a missing key or a JSON null, and then the setter
                            // is skipped.
                            queryResultRow.setOrgnizer(row.getString("orgnizer"));
                            queryResultRow.setPhone(row.getString("phone"));
                            if (!row.isNull("logo")){
                                queryResultRow.setLogo(row.getString("logo"));
                            }
                            if (!row.isNull("url")){
                                queryResultRow.setUrl(row.getString("url"));
                            }
                            List<QueryResultPath> pathList = new ArrayList<>();
                            JSONArray paths = row.getJSONArray("paths");
                            for(int j =0; j<paths.length(); j++) {
                                JSONObject path = paths.getJSONObject(j);
                                QueryResultPath queryResultPath = new QueryResultPath();
                                queryResultPath.setFriendName(path.getString("friend"));
                                List<String> friendPhones = new ArrayList<>();
                                // Here "phone" is an array and null entries are dropped, so
                                // ["123", null, "456"] keeps two numbers and the friend dialog
                                // lists two items.
                                JSONArray phones = path.getJSONArray("phone");
                                for (int k =0; k<phones.length(); k++) {
                                    if (!phones.isNull(k)) {
                                        String phone = phones.getString(k);
                                        friendPhones.add(phone);
                                    }
                                }
                                queryResultPath.setFriendPhones(friendPhones);
                                JSONArray workers = path.getJSONArray("workers");
                                List<QueryResultWorker> queryResultWorkers = new ArrayList<>();
                                for(int k =0; k<workers.length(); k++) {
                                    JSONObject worker = workers.getJSONObject(k);
                                    QueryResultWorker queryResultWorker = new QueryResultWorker();
                                    // Each worker object must carry both "worker" (the display
                                    // name) and "phone".
                                    queryResultWorker.setName(worker.getString("worker"));
                                    queryResultWorker.setPhone(worker.getString("phone"));
                                    queryResultWorkers.add(queryResultWorker);
                                }
                                queryResultPath.setWorkers(queryResultWorkers);
                                pathList.add(queryResultPath);
                            }
                            queryResultRow.setPaths(pathList);
                            list.add(queryResultRow);
                        }
                        // setData runs only after the whole reply has parsed, so the list never
                        // shows a half-built result.
                        mAdapter.setData(list);
                    }


                } catch (JSONException e) {
                    // Any JSONException, such as a missing required key or a wrong type, is
                    // rethrown unchecked from the callback.
                    throw new RuntimeException(e);
                }
                mProgressDialog.dismiss();
            }
        });
    }

    @Override
    public String getTitleText() {
        // TitleFragment reads this through getTitleText and puts it in the title bar.
        return "查询结果";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause closes it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Opens the stored URL with ACTION_VIEW, so the system picks an app to show it. The adapter
     * creates one only for rows whose url is non-null.
     */
    class ViewDetailEventListener implements View.OnClickListener {

        private String url;

        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        }

        public ViewDetailEventListener(String url){
            this.url = url;
        }
    }

    class DialCompanyEventListener implements View.OnClickListener {
        private String number;

        public DialCompanyEventListener(String number) {
            this.number = number;
        }

        @Override
        public void onClick(View v) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    /**
     * Handles both the tap on the view and the tap on a dialog item. The view click builds the
     * dialog with this object as the item listener, so the index it receives maps straight back
     * into workers.
     */
    class DialEmployeeEventListener implements View.OnClickListener, DialogInterface.OnClickListener {

        private List<QueryResultWorker> workers;

        public DialEmployeeEventListener(List<QueryResultWorker> workers) {
            this.workers = workers;
        }

        @Override
        public void onClick(View v) {
            // Items are built in list order. For example, workers [A 111, B 222] give "A 111" and
            // "B 222"; tapping the second item passes which = 1, which dials B's phone.
            String[] items = new String[workers.size()];
            int i=0;
            for (QueryResultWorker worker : workers) {
                items[i++] = String.format("%s %s", worker.getName(), worker.getPhone());
            }
            new AlertDialog.Builder(QueryResultActivity.this)
                    .setTitle("打电话给这个员工")
                    .setItems(items, this).create().show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            QueryResultWorker worker = workers.get(which);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + worker.getPhone()));
            startActivity(intent);
        }
    }

    /**
     * Uses the same two-step pattern for one friend's numbers; each dialog item repeats the
     * friend's name before the number.
     */
    class DialFriendEventListener implements View.OnClickListener, DialogInterface.OnClickListener {

        private String name;
        private List<String> phones;

        public DialFriendEventListener(String name, List<String> phones) {
            this.name = name;
            this.phones = phones;
        }

        @Override
        public void onClick(View v) {
            String[] items = new String[phones.size()];
            int i=0;
            for (String phone : phones) {
                items[i++] = name + " " + phone;
            }
            new AlertDialog.Builder(QueryResultActivity.this)
                    .setTitle("打电话给朋友")
                    .setItems(items, this).create().show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog items were built in the same order as phones, so which indexes the
            // matching number.
            String phone = phones.get(which);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }

    class QueryResultAdapter extends BaseAdapter {

        /**
         * Starts empty so the list can be drawn before the first reply arrives. setData swaps in
         * the caller's list reference.
         */
        private List<QueryResultRow> data = new ArrayList<>();
        private LayoutInflater mInflater;

        public QueryResultAdapter() {
            mInflater = LayoutInflater.from(QueryResultActivity.this);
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
            // Uses the position as the id, so ids change whenever setData replaces the rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView still holds the previous row's text and listeners, so every
            // field below is set again for this row.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_result, parent, false);
            }
            QueryResultRow result = data.get(position);

            TextView companyName = (TextView) view.findViewById(R.id.companyName);
            companyName.setText(result.getOrgnizer());

            View goCallCompany = view.findViewById(R.id.goCallCompany);
            goCallCompany.setOnClickListener(new DialCompanyEventListener(result.getPhone()));

            TextView detailView = (TextView) view.findViewById(R.id.goViewDetail);
            if (result.getUrl() != null) {
                detailView.setOnClickListener(new ViewDetailEventListener(result.getUrl()));
            } else {
                // a recycled row must not keep another row's link
                detailView.setOnClickListener(null);
            }

            LinearLayout pathContainer = (LinearLayout) view.findViewById(R.id.resultRowContainer);
            // Clears path views left from the row this view showed before; without it, recycled
            // items would pile up old paths.
            pathContainer.removeAllViews();

            for(QueryResultPath path : result.getPaths()) {
                // Inflated with attachToRoot false so the container's layout params apply; the
                // view is attached by addView at the end of the loop.
                View viewPath = mInflater.inflate(R.layout.listitem_result_item, pathContainer, false);
                TextView contactView = (TextView) viewPath.findViewById(R.id.contactName);
                contactView.setText(path.getFriendName());
                contactView.setOnClickListener(new DialFriendEventListener(path.getFriendName(), path.getFriendPhones()));

                TextView employeeView = (TextView) viewPath.findViewById(R.id.employee);
                // A "/" is added only between names: [A, B, C] gives "A/B/C", and an empty worker
                // list gives an empty text.
                StringBuilder builder = new StringBuilder();
                for (QueryResultWorker employee : path.getWorkers()){
                    if (builder.length() > 0) {
                        builder.append("/");
                    }
                    builder.append(employee.getName());
                }
                employeeView.setText(builder.toString());

                View goCallEmployee = viewPath.findViewById(R.id.goCallEmployee);
                goCallEmployee.setOnClickListener(new DialEmployeeEventListener(path.getWorkers()));

                pathContainer.addView(viewPath);
            }

            return view;
        }

        public void setData(List<QueryResultRow> data) {
            this.data = data;
            // notifyDataSetChanged makes the ListView ask again for getCount and getView with the
            // new rows.
            notifyDataSetChanged();
        }
    }
}
