package com.alritec.xfriend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Home screen: the title bar and MainFragment. The title bar's menu button opens the side menu,
 * the way to the member center and the user's companies.
 */
public class MainActivity extends BaseActivity implements DialogInterface.OnClickListener {

	private static final String[] MENU_ITEMS = { "个人中心", "我的公司" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public boolean hasGoBack() {
		return false;
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

	@Override
	public void onMenuClick() {
		new AlertDialog.Builder(this).setItems(MENU_ITEMS, this).create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The items are in MENU_ITEMS order.
		Class<?> target = which == 0 ? MemberActivity.class : CompanyActivity.class;
		startActivity(new Intent(this, target));
	}
}
