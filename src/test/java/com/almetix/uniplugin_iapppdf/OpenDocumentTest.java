/*
 * Robolectric tests that start DocumentActivity with an ACTION_VIEW Intent and check what the
 * screen shows. The start helper optionally grants the permissions, builds and sets up the
 * activity, then drains the main looper so posted work finishes before any assertion. The viewer
 * and text helpers read the result back from the container and the text views. Files come from the
 * TemporaryFolder rule, written with PDFBox by pdf. The content-URI test routes a file through
 * DocProvider by way of the static shared field.
 */
package com.almetix.uniplugin_iapppdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** The document screen opens a PDF from the Intent a calling app sends, or explains why it can't. */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentTest {
    /**
     * Order matters: the permission tests pass result arrays that pair with this array index by
     * index, phone state first and storage second.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Static because Robolectric creates DocProvider itself, so a static field is how the provider
     * reaches the test's file; it must be assigned before the provider opens it.
     */
    private static File shared;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Serves one file under its display name, as a document provider of another app does. */
    public static class DocProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection and always answers one row holding only
         * DISPLAY_NAME, so any caller reading the name gets shared.pdf whatever file is served.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"shared.pdf"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads shared at call time and opens it read-only.
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Writes a PDF of the given number of blank default-size pages into the temporary folder;
     * newFile throws if the name already exists, so each name is used once per test.
     */
    private File pdf(String name, int pages) throws IOException {
        File file = folder.newFile(name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /**
     * With grant false nothing is granted, so the activity's permission request path runs. setup()
     * drives create, start and resume, and the looper idle then runs anything posted to the main
     * thread.
     */
    private DocumentActivity start(Uri uri, boolean grant) {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), DocumentActivity.class);
        intent.putExtra("userName", "tester");
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The viewer is expected as the container's first child; null means no document was opened,
     * which the error and permission tests assert.
     */
    private static IAppPDFView viewer(DocumentActivity activity) {
        FrameLayout container = activity.findViewById(R.id.container);
        return container.getChildCount() == 0 ? null : (IAppPDFView) container.getChildAt(0);
    }

    private static String text(DocumentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fileUriOpensWithTitleLayoutAndReadModeLabel() throws IOException {
        DocumentActivity activity = start(Uri.fromFile(pdf("report.pdf", 2)), true);

        assertEquals("report.pdf", text(activity, R.id.tv_title));
        IAppPDFView view = viewer(activity);
        assertNotNull(view);
        assertEquals(2, view.getDocument().getPages().getCount());
        SPView pages = Views.find(view, SPView.class);
        RectF first = pages.getPageViewBounds(0), second = pages.getPageViewBounds(1);
        assertTrue(first.width() > 0 && second.width() > 0);
        // The label must match whichever read mode the viewer started in; in mode 1 (continuous)
        // page two must begin at or below the bottom of page one.
        assertEquals(view.getReadMode() == 0 ? "单页" : "连续", text(activity, R.id.tv_read_mode));
        if (view.getReadMode() == 1) assertTrue(second.top >= first.bottom);
    }

    @Test
    public void contentUriOpensThroughACopyUnderTheProvidersName() throws IOException {
        // shared must be assigned before the provider is set up and the activity started, because
        // openFile reads it when the URI is opened.
        shared = pdf("provider-file.pdf", 2);
        Robolectric.setupContentProvider(DocProvider.class, "test.docs");
        DocumentActivity activity = start(Uri.parse("content://test.docs/doc/7"), true);

        // The title is the provider's DISPLAY_NAME, not provider-file.pdf, so the activity must
        // take the name from the provider query.
        assertEquals("shared.pdf", text(activity, R.id.tv_title));
        assertEquals(2, viewer(activity).getDocument().getPages().getCount());
    }

    @Test
    public void missingOrDamagedFileShowsTheErrorDialogAndOkFinishes() throws IOException {
        File notPdf = folder.newFile("notes.pdf");
        Files.write(notPdf.toPath(), "plain text".getBytes());
        // Three failures share one path: a file that doesn't exist, a .pdf file holding plain
        // text, and an ftp URI. Each must show the same error_file message and open no viewer.
        for (Uri uri : new Uri[]{Uri.fromFile(new File(folder.getRoot(), "gone.pdf")), Uri.fromFile(notPdf), Uri.parse("ftp://host/doc.pdf")}) {
            DocumentActivity activity = start(uri, true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.error_file), ((TextView) shadowOf(dialog).getView()).getText().toString());
            assertEquals(null, viewer(activity));
            // Clicking OK and then idling lets the click handler run; after it the activity must
            // be finishing.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void permissionsAreAskedFirstDenialToastsAndGrantOpens() throws IOException {
        DocumentActivity activity = start(Uri.fromFile(pdf("ask.pdf", 1)), false);
        // With nothing granted, start must have requested permissions with code 1 and opened
        // nothing.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(null, viewer(activity));

        // Denying only the first of the two is enough for the hasPermissionDismiss toast, and
        // still nothing opens.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertEquals(activity.getString(R.string.hasPermissionDismiss), ShadowToast.getTextOfLatestToast());
        assertEquals(null, viewer(activity));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // A later result with both granted opens the file in the same activity instance, with one
        // page.
        activity.onRequestPermissionsResult(1, PERMISSIONS, granted);
        assertEquals(1, viewer(activity).getDocument().getPages().getCount());
    }

    @Test
    public void backAfterDenialCloses() throws IOException {
        DocumentActivity activity = start(Uri.fromFile(pdf("deny.pdf", 1)), false);
        // Both denied, then back must finish the activity.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
