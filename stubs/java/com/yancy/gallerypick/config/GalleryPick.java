// Stand-in for the GalleryPick library, which is not served. There is no photo-picking screen:
// open() takes the newest images in MediaStore, at most the configured number (1 unless
// multiSelect), and reports them to the config's IHandlerCallBack on the calling thread: onStart,
// then onSuccess(paths) (a new list), onCancel when there are none, or onError when the query
// fails, then onFinish.
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.yancy.gallerypick.inter.IHandlerCallBack;

import java.util.ArrayList;
import java.util.List;

public class GalleryPick {
    private static final GalleryPick INSTANCE = new GalleryPick();
    private GalleryConfig config;

    public static GalleryPick getInstance() { return INSTANCE; }

    public GalleryPick setGalleryConfig(GalleryConfig config) { this.config = config; return this; }

    public void open(Activity activity) {
        if (config == null || config.callBack == null || activity == null) return;
        IHandlerCallBack cb = config.callBack;
        cb.onStart();
        int max = config.multiSelect ? Math.max(1, config.maxSize) : 1;
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && paths.size() < max && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) paths.add(path);
            }
        } catch (RuntimeException e) {
            Log.e("GalleryPickStandIn", "image query failed", e);
            cb.onError();
            cb.onFinish();
            return;
        }
        if (paths.isEmpty()) cb.onCancel(); else cb.onSuccess(paths);
        cb.onFinish();
    }
}
