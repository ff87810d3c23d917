/*
 * Stores the API token as one string in the private preferences file API, under key Token.
 * getInstance keeps one instance per Context in a static map. Every instance reads and writes the
 * same file, so all of them see the same token.
 */
package com.alritec.xfriend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Token管理
 */
public class TokenManager {
    private static final String LOG_TAG = "TokenManager";

    private static final String PreferencesName = "API";
    private static final String TokenKey = "Token";
    private static Map<Context, TokenManager> insMap = new HashMap<Context, TokenManager>();
    private Context context;

    public TokenManager(Context context) {
        this.context = context;
    }

    public String getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName,
                Context.MODE_PRIVATE);
        // Null means no token has been saved, or it was cleared.
        String result = preferences.getString(TokenKey, null);
        if (result != null) {
            Log.d(LOG_TAG, "成功获取API TOKEN");
        } else {
            Log.d(LOG_TAG, "还没有API TOKEN");
        }
        return result;
    }

    public void setToken(String token) {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, which is how ApiClient clears the token; commit writes
        // synchronously.
        editor.putString(TokenKey, token);
        editor.commit();
    }

    public static TokenManager getInstance(Context _context) {
        TokenManager ins;
        if (insMap.containsKey(_context)) {
            ins = insMap.get(_context);
        } else {
            ins = new TokenManager(_context);
            insMap.put(_context, ins);
        }
        return ins;
    }
}
