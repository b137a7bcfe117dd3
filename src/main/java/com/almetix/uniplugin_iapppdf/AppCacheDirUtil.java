/*
 * Finds a per-app directory for cached files and creates it if absent, preferring external storage
 * and falling back to internal storage. An empty cacheName selects the platform cache directory,
 * while a non-empty one selects a folder of that name. getCacheDirectory tries
 * getExternalCacheDirectory first, which returns null when storage is not mounted or the folder
 * can't be made, and then tries getInternalCacheDirectory.
 */
package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AppCacheDirUtil {
    /**
     * 获取Cache目录
     */

    public static File getCacheDirectory(Context context, String cacheName) {
        File cacheDir = getExternalCacheDirectory(context, cacheName);
        if (cacheDir == null) {
            cacheDir = getInternalCacheDirectory(context, cacheName);
        }
        if (cacheDir == null) {
            Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
                }
            }
        }
        // The directory is returned even when mkdirs failed, so a caller may get a path that does
        // not exist.
        return cacheDir;
    }

    /**
     * 获取外部存储Cache目录
     */
    public static File getExternalCacheDirectory(Context context, String cacheName) {
        File appCacheDir = null;
        //如果外部储存可用
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (TextUtils.isEmpty(cacheName)) {
                appCacheDir = context.getExternalCacheDir();
            } else {
                appCacheDir = context.getExternalFilesDir(cacheName);
            }
            // Fallback path under the external storage root. For example, package "a.b" with
            // cacheName "pdf" gives Android/data/a.b/cache/pdf.
            if (appCacheDir == null) {
                String cacheDir = "Android/data/" + context.getPackageName() + "/cache/" + cacheName;
                appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
            }
            if (appCacheDir == null) {
                Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard unknown exception !");
            } else {
                if (!appCacheDir.exists()) {
                    if (!appCacheDir.mkdirs()) {
                        Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                        // Returning null lets getCacheDirectory fall back to internal storage.
                        appCacheDir = null;
                    }
                }
            }
        } else {
            Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return appCacheDir;
    }

    /**
     * 获取内部存储Cache目录
     */
    public static File getInternalCacheDirectory(Context context, String cacheName) {
        File appCacheDir;
        if (TextUtils.isEmpty(cacheName)) {
            appCacheDir = context.getCacheDir();
        } else {
            appCacheDir = new File(context.getFilesDir(), cacheName);
        }
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
            }
        }
        // Unlike the external variant, a failed mkdirs here still returns the path.
        return appCacheDir;
    }
}
