/*
 * Lets the user write a message about a company and share it. onCreate shows the "companyName"
 * extra, and the title bar's right button, labeled by getRightMenuButtonText, calls
 * onRightMenuClick. That method sends the typed text, plus a fixed HTML link, through the system
 * share chooser.
 */
package com.alritec.xfriend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class ShareActivity extends BaseActivity {

    private TextView mCompanyNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        mCompanyNameTextView = (TextView) findViewById(R.id.companyName);
        Intent intent = getIntent();
        String companyName = intent.getStringExtra("companyName");
        mCompanyNameTextView.setText(companyName);
    }

    @Override
    public String getRightMenuButtonText() {
        // A non-null label here makes TitleFragment show its right button.
        return "发送";
    }

    @Override
    public String getTitleText() {
        return "分享";
    }

    @Override
    public void onRightMenuClick() {
        super.onRightMenuClick();
        TextView shareContentView = (TextView) findViewById(R.id.shareContent);
        String shareContent = shareContentView.getText().toString();
        // The fixed HTML anchor goes on its own line after whatever the user typed, even when that
        // text is empty.
        shareContent = shareContent + "\n" + "<a href=\"http://www.share-app.example/\">来自示例</a>";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser asks the user every time which app should receive the text.
        startActivity(Intent.createChooser(intent,"分享到哪?"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
