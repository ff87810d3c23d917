/*
 * Loads portrait images by URL and keeps the decoded drawables in ACache for one day.
 * getPortraitDrawable turns the URL into a cache key and returns the cached drawable when there is
 * one. On a miss it downloads the image with HttpUtil, decodes the bytes into a Bitmap, and stores
 * the result before returning it. Download and decode problems surface as
 * LoadImageFailedException.
 */
package com.alritec.xfriend.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alritec.xfriend.cache.ACache;
import com.alritec.xfriend.utils.HashUtils;
import com.alritec.xfriend.utils.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpGet;

public class PortraitCache {

    private static final String CACHE_KEY_PREFIX = "PC_";

    /**
     * Filled by getInstance from the first context passed; contexts given in later calls are not
     * used.
     */
    public static PortraitCache ins;

    public static PortraitCache getInstance(Context context) {
        if (ins == null) {
            ins = new PortraitCache(context);
        }
        return ins;
    }

    public PortraitCache(Context context) {
        this.context = context;
        // ACache gets the application context, while the given context is kept for getResources
        // when building drawables.
        mACache = ACache.get(context.getApplicationContext());
        File dir = new File(context.getCacheDir(), "portrait");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.portraitDir = dir;
    }

    private File portraitDir;
    private Context context;
    private ACache mACache;

    public Drawable getPortraitDrawable(final String portrait) throws MalformedURLException,
            LoadImageFailedException {
        // The key is PC_ plus the hash of the URL bytes, so equal URLs share one entry; a null URL
        // throws NullPointerException here.
        String hash = HashUtils.getMD5(portrait.getBytes());
        String cacheKey = CACHE_KEY_PREFIX + hash;
        Drawable cacheDrawable = mACache.getAsDrawable(cacheKey);
        if (cacheDrawable == null) {
            try {
                HttpGet request = new HttpGet(portrait);
                byte[] data = HttpUtil.performRequest(request);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null for bytes it cannot decode, such as a non-image
                // response body.
                if (bmp == null) {
                    throw new LoadImageFailedException("图片数据无法解码, URL: " + portrait);
                }
                // 缓存1天
                cacheDrawable = new BitmapDrawable(context.getResources(), bmp);
                // 86400 seconds is 24 hours.
                mACache.put(cacheKey, cacheDrawable, 86400);
            } catch (IOException e) {
                throw new LoadImageFailedException("下载图片数据失败, URL: " + portrait, e);
            } catch (HttpUtil.UnexpectedStatusCodeException e) {
                throw new LoadImageFailedException("下载图片数据失败, URL: " + portrait, e);
            }
        }
        return cacheDrawable;
    }

    public static class LoadImageFailedException extends Exception {
        private static final long serialVersionUID = 3306518420217542233L;

        public LoadImageFailedException(String msg) {
            super(msg);
        }

        public LoadImageFailedException(String msg, Exception e) {
            super(msg, e);
        }
    }
}
