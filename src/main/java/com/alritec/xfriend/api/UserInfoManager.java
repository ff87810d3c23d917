/*
 * Persists the signed-in user's profile fields as strings in the private preferences file
 * USER_INFO, one key per field. Each setter writes and commits at once and returns this for
 * chaining. Getters read the file fresh on every call, so instances hold nothing but the context.
 * getInstance builds a new object each time.
 */
package com.alritec.xfriend.api;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoManager {

    private static final String USER_INFO_KEY = "USER_INFO";
    private static final String PASSWORD_KEY = "PWD";
    private static final String USER_NAME_KEY = "USER";
    private static final String USER_ID = "USER_ID";
    private static final String PORTRAIT = "PORTRAIT";
    private static final String IMID = "IMID";
    private static final String USER_SEX = "SEX";
    private static final String BIRTHDAY = "BIRTHDAY";

    public static UserInfoManager getInstance(Context context) {
        return new UserInfoManager(context);
    }

    public UserInfoManager(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Each call commits on its own, so chaining n setters performs n synchronous writes.
     */
    public UserInfoManager setValue(String key, String value) {
        SharedPreferences preference = getPreference();
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.commit();
        return this;
    }

    public String getValue(String key, String defValue) {
        SharedPreferences preference = getPreference();
        return preference.getString(key, defValue);
    }

    private SharedPreferences getPreference() {
        return context.getSharedPreferences(USER_INFO_KEY, Context.MODE_PRIVATE);
    }

    public String getPassword() {
        return getValue(PASSWORD_KEY, null);
    }

    public UserInfoManager setPassword(String password) {
        return setValue(PASSWORD_KEY, password);
    }

    public UserInfoManager setUserName(String userName) {
        return setValue(USER_NAME_KEY, userName);
    }

    public String getUserName() {
        return getValue(USER_NAME_KEY, null);
    }

    public Integer getUserId() {
        String val = getValue(USER_ID, null);
        // A missing id gives null; a stored value that is not decimal integer text makes
        // Integer.valueOf throw NumberFormatException.
        return (val != null) ? Integer.valueOf(val) : null;
    }

    public UserInfoManager setUserId(int userId) {
        // Stored as decimal text, e.g. 42 becomes "42".
        return setValue(USER_ID, "" + userId);
    }

    public UserInfoManager setPortrait(String portrait) {
        return setValue(PORTRAIT, portrait);
    }

    public String getPortrait() {
        return getValue(PORTRAIT, null);
    }

    public UserInfoManager setImId(String imId) {
        return setValue(IMID, imId);
    }

    public String getImId() {
        return getValue(IMID, null);
    }

    private static final String NICK_NAME = "NICK_NAME";

    public UserInfoManager setNickName(String nickName) {
        return setValue(NICK_NAME, nickName);
    }

    public String getNickName() {
        return getValue(NICK_NAME, null);
    }

    public UserInfoManager setSex(int sex) {
        return setValue(USER_SEX, Integer.toString(sex));
    }

    public int getSex() {
        // Defaults to "0", so an unset sex reads as 0; setSex writes the matching decimal form.
        return Integer.valueOf(getValue(USER_SEX, "0"));
    }

    public long getBirthday() {
        // An unset birthday reads as 0; otherwise this returns the long that setBirthday wrote
        // with Long.toString.
        return Long.valueOf(getValue(BIRTHDAY, "0"));
    }

    public UserInfoManager setBirthday(long birthday) {
        return setValue(BIRTHDAY, Long.toString(birthday));
    }

}
