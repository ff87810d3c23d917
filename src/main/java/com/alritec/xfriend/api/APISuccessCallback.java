/*
 * Callback receiving the parsed JSON response of a successful API call.
 */
package com.alritec.xfriend.api;

import org.json.JSONObject;

public interface APISuccessCallback {

    /**
     * 调用API成功回调
     * 
     * @param result
     *            返回值
     */
    void success(JSONObject result);
}
