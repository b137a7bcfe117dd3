package com.almetix.uniplugin_iapppdf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileProviderUtils {
    private static final String TAG = "FileProviderUtils";

    /**
     * Returns a readable file path for a content Uri: the provider's _data path when that file can
     * be read, otherwise a copy of the Uri's stream in the cache directory under the provider's
     * display name. Returns null when neither works.
     */
    public static String getFileFromContentUri(Uri uri, Context context) {
        ContentResolver resolver = context.getContentResolver();
        String dataPath = queryColumn(resolver, uri, MediaStore.MediaColumns.DATA);
        if (dataPath != null && new File(dataPath).canRead()) {
            return dataPath;
        }
        String name = queryColumn(resolver, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "content");
        dir.mkdirs();
        File file = new File(dir, new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "====copy content uri failed: " + uri, e);
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    private static String queryColumn(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // A provider that does not know the column may refuse the query.
            Log.i(TAG, "====query " + column + " failed: " + e);
        }
        return null;
    }
}
