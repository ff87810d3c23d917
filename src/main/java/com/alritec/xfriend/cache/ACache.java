/*
 * Stores values as files in an "ACache" folder under the app's cache dir, one file per key, each
 * holding an expiry time in milliseconds and then the value, both written with Java serialization.
 * Drawables go in as PNG bytes and are decoded from them on the way out. Each read checks the
 * expiry before the value. Instances hold no entries themselves, so any two made by get see the
 * same files.
 */
package com.alritec.xfriend.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * File cache under the app's cache dir: one file a key, holding the time the entry runs out and
 * the value. An entry read after that time, or one that can't be read, is deleted and reads as
 * null.
 */
public class ACache {

    private static final String LOG_TAG = "XFRIEND_ACache";

    private File dir;
    private Resources resources;

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"), context.getResources());
    }

    private ACache(File dir, Resources resources) {
        this.dir = dir;
        this.resources = resources;
    }

    /**
     * @param saveTime 保存秒数
     */
    public void put(String key, Serializable value, int saveTime) {
        write(key, value, saveTime);
    }

    public void put(String key, Drawable value, int saveTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((BitmapDrawable) value).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        write(key, out.toByteArray(), saveTime);
    }

    public Object getAsObject(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The check is strictly later than now, so an entry whose time equals the current
            // millisecond has already run out.
            if (in.readLong() > System.currentTimeMillis()) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.e(LOG_TAG, "读取缓存失败: " + key, e);
        }
        file.delete();
        return null;
    }

    public Drawable getAsDrawable(String key) {
        // Only the Drawable put stores a byte array here; an entry of any other type fails this
        // cast.
        byte[] data = (byte[]) getAsObject(key);
        if (data == null) {
            return null;
        }
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    private void write(String key, Object value, int saveTime) {
        // Reads never create the folder, so it may be missing before the first write.
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            // Seconds become milliseconds in long arithmetic: 60 at now 1,000,000 gives 1,060,000,
            // and a negative count such as -1 gives a time already past.
            out.writeLong(System.currentTimeMillis() + saveTime * 1000L);
            out.writeObject(value);
        } catch (IOException e) {
            Log.e(LOG_TAG, "写入缓存失败: " + key, e);
        }
    }
}
