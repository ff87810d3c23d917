/*
 * Shows and edits the user's nickname. The label starts from the name kept in UserInfoManager, and
 * tapping it opens EditActivity with the current text. A saved result is sent to the user/setName
 * endpoint, and only on status 0 are the stored name and the label updated. A lazily built
 * progress dialog covers the request, and analytics calls record the edit tap and track resume and
 * pause.
 */
package com.alritec.xfriend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.alritec.xfriend.api.APICallback;
import com.alritec.xfriend.api.ApiClient;
import com.alritec.xfriend.api.ParamMaker;
import com.alritec.xfriend.api.UserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends BaseActivity {
    private ProgressDialog mProgressDialog = null;
    private ApiClient mApiClient;
    private TextView goChangeNickName;

    private static final String LOG_TAG = "XFRIEND_MemberActivity";
    private static final int REQUEST_EDIT_NICK_NAME = 1;
    private UserInfoManager mUserInfoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memeber);
        mApiClient = ApiClient.getInstance();
        goChangeNickName = (TextView) findViewById(R.id.goChangeNickName);
        goChangeNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNickName();
            }
        });
        //init data
        mUserInfoManager = UserInfoManager.getInstance(this);
        String nickName = mUserInfoManager.getNickName();
        goChangeNickName.setText(nickName);
    }

    /**
     * The dialog is created once and reused, so the show in doChangeNickName and the dismiss in
     * its callback act on the same dialog.
     */
    private ProgressDialog getProgressDialog(){
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("正在保存...");
        }
        return mProgressDialog;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_EDIT_NICK_NAME: {
                // RESULT_SAVED means EditActivity returned the new text in the "value" extra.
                if(resultCode == EditActivity.RESULT_SAVED){
                    final String value = data.getStringExtra("value");
                    doChangeNickName(value);
                }
                break;
            }
        }
    }

    void doChangeNickName(final String nickName){
        getProgressDialog().show();
        // The new name is sent under the "userName" key. On a non-zero status neither the stored
        // name nor the label changes, but the dialog is still dismissed.
        mApiClient.executeAsync(
                "user/setName", ParamMaker.create().set("userName", nickName).make(), new APICallback() {
                    @Override
                    public void success(JSONObject json) {
                        try{
                            if(json.getInt("status")==0){
                                Toast.makeText(MemberActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                // The local store is updated only after the server accepts, so a
                                // later onCreate shows the new name.
                                mUserInfoManager.setNickName(nickName);
                                goChangeNickName.setText(nickName);
                            }
                        }catch (JSONException e){
                            throw new RuntimeException(e);
                        }
                        getProgressDialog().dismiss();
                    }
                }
        );
    }

    void changeNickName(){
        Log.i(LOG_TAG, "changeNickName");
        MobclickAgent.onEvent(this, "editNickName");
        Intent intent = new Intent(this, EditActivity.class);
        // The editor is seeded with the label's current text, which is the stored nickname or the
        // last accepted edit.
        intent.putExtra("default", goChangeNickName.getText().toString());
        startActivityForResult(intent, REQUEST_EDIT_NICK_NAME);
    }

    @Override
    public String getTitleText() {
        return "个人中心";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume and pause calls are paired across the two lifecycle methods for
        // session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
