/*
 * Loads a portrait drawable for one URL on a background thread through PortraitCache and hands it
 * to a listener on the UI thread. Load failures are logged and yield null. The listener is called
 * only when a drawable was obtained.
 */
package com.alritec.xfriend.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.alritec.xfriend.api.PortraitCache;

import java.net.MalformedURLException;

class LoadImageTask extends AsyncTask<String, Integer, Drawable> {
	
    private static final String LOG_TAG = "XFRIEND_LoadImageTask";
    private Context context;
    private OnDrawableReadyListener listener;
	
    public LoadImageTask(Context context, OnDrawableReadyListener listener) {
        this.context = context;
        this.listener = listener;
    }
	
    @Override
    protected Drawable doInBackground(String... params) {
        // Only the first parameter is used, so any extra URLs passed to execute are ignored.
        String url = params[0];
				
        Drawable drawable = null;
        if (url != null) {
            try {
                drawable = PortraitCache.getInstance(context).getPortraitDrawable(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (PortraitCache.LoadImageFailedException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        // Skipping null means a failed load leaves the target view's current image unchanged.
        if (null != drawable) {
            listener.onDrawableReady(drawable);
        }
        super.onPostExecute(drawable);
    }
}
