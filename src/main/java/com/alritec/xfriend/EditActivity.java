package com.alritec.xfriend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Edits one text, given in the "default" extra. "保存" hands it back in the "value" extra with
 * result code 1.
 */
public class EditActivity extends BaseActivity {

	static final int RESULT_SAVED = 1;

	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		mEditText = (EditText) findViewById(R.id.editValue);
		mEditText.setText(getIntent().getStringExtra("default"));
	}

	@Override
	public String getTitleText() {
		return "编辑";
	}

	@Override
	public String getRightMenuButtonText() {
		return "保存";
	}

	@Override
	public void onRightMenuClick() {
		Intent intent = new Intent();
		intent.putExtra("value", mEditText.getText().toString());
		setResult(RESULT_SAVED, intent);
		finish();
	}
}
