/*
 * Sets up process-wide state at startup: it tags analytics with a distribution channel read
 * reflectively from the build config, then initializes the API client with the application
 * context.
 */
package com.alritec.xfriend.app;

import android.app.Application;

import com.umeng.analytics.AnalyticsConfig;
import com.alritec.xfriend.BuildConfig;
import com.alritec.xfriend.api.ApiClient;

import java.lang.reflect.Field;

public class XFriendApplication extends Application {
	
	@Override
	public void onCreate() {
		
		AnalyticsConfig.setChannel(getChannel());
		
		ApiClient.initialize(this);
	}
	
	private String getChannel() {
		String channel = "normal";
		// Reflection lets builds without a CHANNEL field fall back to "normal" instead of failing
		// to compile.
		try {
			Field field = BuildConfig.class.getField("CHANNEL");
			channel = (String) field.get(null);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
		}
		return channel;
	}
}
