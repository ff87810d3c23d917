/*
 * Base screen whose title bar lives in the fragment with id titleBar. setContentView looks that
 * fragment up again each time a layout is set, so a subclass must set its layout before calling
 * setTitleText. The other methods are defaults, such as getTitleText and hasMenu, that subclasses
 * override.
 */
package com.alritec.xfriend;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

	private TitleFragment mTitleFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mTitleFragment = (TitleFragment)getSupportFragmentManager()
			.findFragmentById(R.id.titleBar);
	}
	
	public void setTitleText(String title) {
		mTitleFragment.setTitleText(title);
	}
	
	public boolean hasGoBack() {
		return true;
	}
	
	public String getTitleText() {
		return "先问朋友";
	}
	
	public boolean hasMenu() {
		return false;
	}
	
	public void onMenuClick() {
		// nothing to do
	}
	
	public String getRightMenuButtonText() {
		return null;
	}
	
	public void onRightMenuClick() {
		// nothing to do
	}
}
