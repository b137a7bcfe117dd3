package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareUtils {

    /**
     * Offers the file to other apps through the system chooser. The file is handed on as a
     * content Uri of this package's FileProvider (authority: package name + ".fileprovider"),
     * with read permission granted to the receiver.
     */
    public static void shareFile(Context context, String path, String mimeType) {
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }
}
