/*
 * Callback through which LoadImageTask delivers a successfully loaded drawable to a view.
 */
package com.alritec.xfriend.widget;

import android.graphics.drawable.Drawable;

public interface OnDrawableReadyListener {
	void onDrawableReady(Drawable drawable);
}
