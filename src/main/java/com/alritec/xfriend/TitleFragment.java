/*
 * Draws the shared title bar for its hosting activity. onCreateView inflates the bar and keeps its
 * title text and three buttons. onActivityCreated, which runs after that, wires the clicks and
 * asks a BaseActivity host whether to hide the back and menu buttons, what right-button label to
 * show and what title to use. Clicks go back to the host: back finishes the activity, and the
 * other two call the host's onMenuClick or onRightMenuClick.
 */
package com.alritec.xfriend;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleFragment extends Fragment implements View.OnClickListener {

    private TextView mTitleTextView;
    private RelativeLayout mView;
    private Button mButtonGoBack;
    private Button mButtonMenu;
    private Button mRightMenuButton;

    public TitleFragment() {
    }


    /**
     * Needs the button fields set by onCreateView. If the host is not a BaseActivity, the buttons
     * keep their layout defaults and the title is never set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mButtonGoBack.setOnClickListener(this);
        mButtonMenu.setOnClickListener(this);
        mRightMenuButton.setOnClickListener(this);

        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            if (!((BaseActivity) activity).hasGoBack()) {
                mButtonGoBack.setVisibility(View.GONE);
            }
            if (!((BaseActivity) activity).hasMenu()) {
                mButtonMenu.setVisibility(View.GONE);
            }

            String text = ((BaseActivity) activity).getRightMenuButtonText();
            if (text != null) {
                mRightMenuButton.setText(text);
                // The right button is only ever made visible here; a null label leaves whatever
                // visibility the layout gives it.
                mRightMenuButton.setVisibility(View.VISIBLE);
            }

            String title = ((BaseActivity) activity).getTitleText();
            setTitleText(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = (RelativeLayout) inflater.inflate(R.layout.fragment_title, container, false);
        mTitleTextView = (TextView) mView.findViewById(R.id.titleBarText);
        mButtonGoBack = (Button) mView.findViewById(R.id.goBack);
        mButtonMenu = (Button) mView.findViewById(R.id.openSide);
        mRightMenuButton = (Button) mView.findViewById(R.id.rightMenuButton);
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                getActivity().finish();
                break;
            case R.id.openSide:
                onMenuClick();
                break;
            case R.id.rightMenuButton:
                onRightMenuButtonClick();
                break;
        }
    }

    /**
     * Taps are ignored when the host is not a BaseActivity.
     */
    private void onRightMenuButtonClick() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onRightMenuClick();
        }
    }

    private void onMenuClick() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onMenuClick();
        }
    }

    /**
     * Public so the host can change the title later. It works only after onCreateView has set
     * mTitleTextView.
     */
    public void setTitleText(String title) {
        mTitleTextView.setText(title);
    }
}
