/*
 * ImageView whose image is fetched asynchronously from a URL through LoadImageTask and set once
 * the load succeeds. The last requested URL is kept so it can be read back.
 */
package com.alritec.xfriend.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwelveLazyloadImageView extends ImageView implements OnDrawableReadyListener {

	private static final String LOG_TAG = "TWELVE_LazyloadImageView";

    private String url;
    
	public TwelveLazyloadImageView(Context context) {
		super(context);
	}
	
	public TwelveLazyloadImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public void setLazyLoadImageUrl(String url) {
	    this.url = url;
	    // url must be non-null. The text "null" means no image is loaded, although it is still
	    // stored and returned by the getter.
	    if (!url.equals("null")) {
            new LoadImageTask(getContext(), this).execute(url);
        }
	}
	
	public String getLazyLoadImageUrl() {
	    return url;
	}

	@Override
	public void onDrawableReady(Drawable drawable) {
		this.setImageDrawable(drawable);
	}
}
