/*
 * Launches DocumentActivity on a file named by system properties and prints either its error
 * dialog or its title, read mode, document type and page count. Optional properties feed a stored
 * base URL and the intent extras, which must be in place before setup runs the activity's
 * creation. After an idle of the main looper, the latest alert dialog decides which branch prints.
 * The activity is then taken down through pause, stop and destroy.
 */
package com.almetix.uniplugin_iapppdf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Starts the document screen in Robolectric (the Android host here) the way a calling app does:
 * a VIEW intent with the file Uri and the extras DocumentActivity reads, the permissions the
 * screen asks for already granted. Prints what the screen shows. Run (see README):
 * mvn -q -B test -Dtest=DocumentLauncher -Ddoc=/path/to/file.pdf [-DuserName=.. -Dtoken=.. -DcloudDocId=.. -DbaseUrl=http://127.0.0.1:PORT/]
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentLauncher {

    @Test
    public void launch() {
        String path = System.getProperty("doc");
        // Without a document path there is nothing to open, so the run stops here.
        if (path == null) throw new IllegalArgumentException("name the document with -Ddoc=FILE");
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow before the activity is built, so the checks made
        // during setup already see them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Written only when -DbaseUrl is given; otherwise whatever value is already stored under
        // "baseUrl" stays.
        if (System.getProperty("baseUrl") != null) {
            SharedPreferenceUtils.putValue(app, "baseUrl", System.getProperty("baseUrl"));
        }
        // The absolute path makes the file Uri independent of the working directory the build runs
        // in.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()), app, DocumentActivity.class);
        // Each extra is copied only if its property is set; the names are the keys the activity
        // reads, spelled as they stand.
        for (String extra : new String[]{"userName", "token", "refleshtoken", "cloudDocId"}) {
            if (System.getProperty(extra) != null) intent.putExtra(extra, System.getProperty(extra));
        }
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        // Runs work the activity posted during creation before its views or dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();
        DocumentActivity activity = controller.get();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that exists but is no longer showing counts as no error. The dialog's view is
        // read as a TextView.
        if (error != null && error.isShowing()) {
            System.out.println("error dialog: " + ((TextView) shadowOf(error).getView()).getText());
        } else {
            FrameLayout container = activity.findViewById(R.id.container);
            // The viewer is expected as the container's first child.
            IAppPDFView view = (IAppPDFView) container.getChildAt(0);
            System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());
            System.out.println("read mode: " + ((TextView) activity.findViewById(R.id.tv_read_mode)).getText());
            // 0 is printed as PDF and any other value as OFD; the page count is read from the
            // matching document object.
            System.out.println("doc type: " + (view.getDocType() == 0 ? "PDF" : "OFD"));
            System.out.println("pages: " + (view.getDocType() == 0 ? view.getDocument().getPages().getCount() : view.getOfdDocument().getPageCount()));
        }
        controller.pause().stop().destroy();
    }
}
