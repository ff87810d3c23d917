/*
 * Sends form-encoded POST requests to API endpoints under a configurable URL prefix and parses
 * each reply as JSON. Callers go through the singleton. getEntity turns a parameter map plus the
 * stored token into a form body. execute posts that body and returns the JSON or throws
 * ApiFailedException. executeAsync wraps the same path in an ApiCallTask, whose outcome reaches an
 * APICallback on the UI thread. The token lives in TokenManager; a reply with status 11 clears it,
 * opens the login screen and ends the process. initialize must run before the first getInstance,
 * because construction reads the static context.
 */
package com.alritec.xfriend.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.alritec.xfriend.LoginActivity;
import com.alritec.xfriend.utils.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient implements Handler.Callback {

    private static final String LOG_TAG = "XFRIEND_ApiClient";
    // 前缀
    private static final String PREFIX = System.getProperty("xfriend.api", "http://api.example:8080/FriendsFirst/api/");
    /**
     * Shared by the singleton, its handler and the login redirect; stays null until initialize is
     * called.
     */
    private static Context context;
    private static ApiClient ins;
    private static TokenManager mTokenManager;
    // Ui handler
    private Handler mHandler = new Handler(context.getMainLooper(), this);

    public static void initialize(Context _context) {
        context = _context;
    }

    public static void uninitialize() {
        context = null;
    }

    /**
     * 获取单例
     * 
     * @return 单例
     */
    public static ApiClient getInstance() {
        if (ins == null) {
            ins = new ApiClient();
        }
        return ins;
    }

    /**
     * 构造函数
     */
    private ApiClient() {
        mTokenManager = TokenManager.getInstance(context);
    }

    /**
     * 更新Token
     * 
     * @param _token
     *            新的Token
     */
    public void updateToken(String _token) {
        mTokenManager.setToken(_token);
    }

    /**
     * 将Param组装成HttpEntity对象
     * 
     * @param params
     *            参数MAP
     * @return 转化成的HttpEntity对象
     */
    private HttpEntity getEntity(Map<String, String> params) {
        // A null map becomes an empty one, so a request with no parameters still carries the
        // token.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // The token is written into the caller's own map under apiKey, so the passed map is
        // changed; the log line hides its value.
        if (mTokenManager.getToken() != null) {
            params.put("apiKey", mTokenManager.getToken());
            Log.i(LOG_TAG, "Token: ***");
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (String name : params.keySet()) {
            nvps.add(new BasicNameValuePair(name, params.get(name)));
        }
        try {
            return new UrlEncodedFormEntity(nvps, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 异步调用API
     * 
     * @param apiName
     *            API名字
     * @param params
     *            参数
     * @param callback
     *            回调
     */
    public void executeAsync(String apiName, Map<String, String> params, APICallback callback) {
        // The entity, including the token lookup, is built on the calling thread; only the HTTP
        // call runs in the background.
        new ApiCallTask(apiName, getEntity(params), callback).execute();
    }

    /**
     * 调用API
     * 
     * @param apiName
     *            API名字
     * @param params
     *            参数
     * @return API返回的信息
     * @throws ApiFailedException
     *             当API调用失败时
     */
    public JSONObject execute(String apiName, Map<String, String> params) throws ApiFailedException {
        return execute(apiName, getEntity(params));
    }

    /**
     * 调用API
     * 
     * @param apiName
     *            API名字
     * @param entity
     *            参数
     * @return API返回的信息
     * @throws ApiFailedException
     *             当API调用失败时
     */
    public JSONObject execute(String apiName, HttpEntity entity) throws ApiFailedException {
        Log.i(LOG_TAG, "调用: " + (PREFIX + apiName));
        HttpPost post = new HttpPost(PREFIX + apiName);
        if (entity != null) {
            post.setEntity(entity);
        }
        try {
            byte[] bytes = HttpUtil.performRequest(post);
            String jsonStr = new String(bytes);
            Log.i(LOG_TAG, "返回: " + jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            // Status 11 triggers the expired-key handling; the relogin is only scheduled, and this
            // call still fails for the caller.
            if (json.has("status")) {
                if (json.getInt("status") == 11) {
                    handleApiKeyExpires();
                    throw new ApiFailedException();
                }
            }
            return json;
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new ApiFailedException();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new ApiFailedException();
        } catch (HttpUtil.UnexpectedStatusCodeException e) {
            Log.e(LOG_TAG, "服务器返回不正确的状态码", e);
            throw new ApiFailedException();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new ApiFailedException();
        }
    }

    /**
     * 处理API失效情况
     */
    private void handleApiKeyExpires() {
        // Posted rather than run inline because execute is often on an AsyncTask thread. The
        // runnable clears the stored token and starts LoginActivity with FLAG_ACTIVITY_NEW_TASK,
        // which a non-Activity context requires. It then lets MobclickAgent record the shutdown
        // and exits the process.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "需要登录了");
                mTokenManager.setToken(null);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                MobclickAgent.onKillProcess(context);
                System.exit(0);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * API调用任务
     */
    class ApiCallTask extends AsyncTask<Void, Void, Integer> {
        private static final int STATUS_SUCCESS = 0;
        private static final int STATUS_FAILED = 1;

        private String apiName;
        private HttpEntity entity;
        private APICallback callback;
        /**
         * Holds the parsed reply between doInBackground and onPostExecute; stays null on failure.
         */
        private JSONObject result;

        public ApiCallTask(String apiName, HttpEntity entity, APICallback callback) {
            this.apiName = apiName;
            this.entity = entity;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Any ApiFailedException, including the expired-key case, maps to STATUS_FAILED.
                result = ApiClient.this.execute(apiName, entity);
                return STATUS_SUCCESS;
            } catch (ApiFailedException e) {
                return STATUS_FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Here result is the status code shadowing the field, while this.result is the JSON;
            // only success or fail is called, never exception.
            if (result == STATUS_SUCCESS) {
                callback.success(this.result);
            } else {
                callback.fail();
            }
        }
    }

    /**
     * 接口调用失败异常
     */
    public static class ApiFailedException extends Exception {

        private static final long serialVersionUID = 8239326890820087736L;
    }
}
