/*
 * Button that loads a drawable from a URL in the background and shows it above its text, sized to
 * a rectangle the caller supplies.
 */
package com.alritec.xfriend.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class TwelveLazyLoadButton extends Button implements OnDrawableReadyListener {

	private Rect rect;
	private String url;

	public TwelveLazyLoadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setLazyloadDrawableTopUrl(String url,Rect rect) {
		this.url=url;
		this.rect=rect;
		// url must be non-null, and the text "null" means no image is loaded.
		if (!url.equals("null")) {
			new LoadImageTask(getContext(), this).execute(url);
		}
	}

	@Override
	public void onDrawableReady(Drawable drawable) {
		// setCompoundDrawables draws with the drawable's bounds, so they must be set first.
		drawable.setBounds(rect); // 根据它的大小参数这个getBounds返回的Rectangle大小画

		setCompoundDrawables(null, drawable, null, null);
	}
}
