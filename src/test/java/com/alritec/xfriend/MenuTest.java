/*
 * Covers the side menu, the member center's nickname edit, and the company list with its accept,
 * reject, unbind and share actions. Each test logs in, builds the screen with Robolectric, and
 * waits for its background loads. Screens reached through started intents are built by hand from
 * those intents, and a result is handed back with callOnActivityResult.
 */
package com.alritec.xfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alritec.xfriend.api.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends BackendTest {

	@Test
	public void sideMenuLeadsToMemberCenterAndCompanies() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.openSide).performClick();
		// Item 0 leads to the member center and item 1 to the companies, in the side menu's order.
		assertEquals("个人中心", shadowOf(latestDialog()).getItems()[0]);
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals(MemberActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.openSide).performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(CompanyActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void titleBarBackFinishesTheScreen() throws Exception {
		logIn();
		MemberActivity activity = Robolectric.buildActivity(MemberActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// One bar high, with the screen's content below it.
		View bar = activity.findViewById(R.id.titleBar);
		// 48 dp in pixels, rounded: density 1.0 gives 48 and 2.0 gives 96.
		assertEquals(Math.round(48 * activity.getResources().getDisplayMetrics().density), bar.getHeight());
		// A content view with height shows the screen's content laid out below the bar.
		assertTrue(activity.findViewById(R.id.goChangeNickName).getHeight() > 0);
		activity.findViewById(R.id.goBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nicknameIsEditedAndSaved() throws Exception {
		logIn();
		MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
		TextView nickName = (TextView) member.findViewById(R.id.goChangeNickName);
		assertEquals("小王", nickName.getText().toString());
		nickName.performClick();
		IntentForResult toEdit = shadowOf(member).getNextStartedActivityForResult();
		// The current nickname goes to the edit screen in the "default" extra and is shown there
		// as its text.
		assertEquals("小王", toEdit.intent.getStringExtra("default"));

		EditActivity edit = Robolectric.buildActivity(EditActivity.class, toEdit.intent).setup().get();
		EditText text = (EditText) edit.findViewById(R.id.editValue);
		assertEquals("小王", text.getText().toString());
		text.setText("老王");
		assertEquals("保存", ((TextView) edit.findViewById(R.id.rightMenuButton)).getText().toString());
		edit.findViewById(R.id.rightMenuButton).performClick();
		assertTrue(edit.isFinishing());
		// Result code 1 is EditActivity's saved code; the new text comes back in its result
		// intent.
		assertEquals(1, shadowOf(edit).getResultCode());
		shadowOf(member).callOnActivityResult(toEdit.requestCode, 1, shadowOf(edit).getResultIntent());

		// Saving goes to the backend in the background; after the success toast the label, the
		// local user store and the backend all hold the new name.
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("老王", nickName.getText().toString());
		assertEquals("老王", UserInfoManager.getInstance(member).getNickName());
		assertEquals("老王", backend.nicknameOf(MOBILE));
	}

	private static String names(ListView list) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each company name is followed by ';', so two rows give "A;B;" and an empty list
			// gives "".
			builder.append(((TextView) row(list, i).findViewById(R.id.companyName)).getText()).append(';');
		}
		return builder.toString();
	}

	@Test
	public void companiesAreAcceptedRejectedAndUnbound() throws Exception {
		logIn();
		CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class).setup().get();
		ListView invitations = (ListView) activity.findViewById(R.id.companyInvitation);
		ListView accepted = (ListView) activity.findViewById(R.id.companyAccepted);
		waitFor(() -> invitations.getCount() == 2);
		// The backend starts with two invitations and one accepted company.
		assertEquals("正义律师事务所;仁心医院;", names(invitations));
		assertEquals("明理律师事务所;", names(accepted));

		// Accepting the first invitation moves it to the accepted list.
		row(invitations, 0).findViewById(R.id.goAccept).performClick();
		waitFor(() -> accepted.getCount() == 2);
		assertEquals("仁心医院;", names(invitations));
		assertEquals("接受邀请成功", ShadowToast.getTextOfLatestToast());

		// Rejecting the remaining invitation empties that list and leaves the accepted ones as
		// they were.
		row(invitations, 0).findViewById(R.id.goReject).performClick();
		waitFor(() -> invitations.getCount() == 0);
		assertEquals("明理律师事务所;正义律师事务所;", names(accepted));

		// Calls the long-click handler directly; confirming the dialog's positive button unbinds
		// the first accepted company.
		activity.onItemLongClick(accepted, row(accepted, 0), 0, accepted.getItemIdAtPosition(0));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> accepted.getCount() == 1);
		assertEquals("正义律师事务所;", names(accepted));
	}

	@Test
	public void acceptedCompanyIsShared() throws Exception {
		logIn();
		CompanyActivity companies = Robolectric.buildActivity(CompanyActivity.class).setup().get();
		ListView accepted = (ListView) companies.findViewById(R.id.companyAccepted);
		waitFor(() -> accepted.getCount() == 1);
		row(accepted, 0).findViewById(R.id.goShare).performClick();
		Intent toShare = nextStarted();
		assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
		assertEquals("明理律师事务所", ((TextView) share.findViewById(R.id.companyName)).getText().toString());
		((EditText) share.findViewById(R.id.shareContent)).setText("推荐这家");
		share.findViewById(R.id.rightMenuButton).performClick();
		// Sharing starts a chooser that wraps a send intent.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		// The text is the entered content, a newline, and then an HTML link.
		assertEquals("推荐这家\n<a href=\"http://www.share-app.example/\">来自示例</a>", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
