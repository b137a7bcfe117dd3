/*
 * Drives DocumentActivity's cloud jobs against a local CloudDocServer built with token-1. The jobs
 * are upload, PDF and OFD conversion, and replacing the cloud copy after a menu save, a
 * handwriting save and the back-press save prompt. The server's URL reaches the activity through
 * the baseUrl preference, the token and document id through intent extras, and upload writes the
 * new id back to the cloudDocId preference. Jobs finish asynchronously, so tests wait for the
 * result toast while idling the main looper, then compare the file on disk with the server's copy.
 */
package com.almetix.uniplugin_iapppdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cloudserver.CloudDocServer;

/** Cloud upload, conversion and replacement through DocumentActivity against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * The token the server is built with; open passes it as the token extra.
     */
    private static final String TOKEN = "token-1";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudDocServer server;
    private File pdf;
    private byte[] before;
    private String id;

    @Before
    public void setUp() throws Exception {
        server = new CloudDocServer(TOKEN);
        server.start(0);
        // The activity finds the server through this preference, so it is set before any activity
        // is built.
        SharedPreferenceUtils.putValue(app, "baseUrl", server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-page blank PDF written with PDFBox into the app's files directory.
        pdf = new File(app.getFilesDir(), "cloud.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DocumentActivity open(File file, String token, String cloudDocId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, DocumentActivity.class);
        // Extras are added only when non-null, so a test can open a document without a token or a
        // cloud id.
        if (token != null) intent.putExtra("token", token);
        if (cloudDocId != null) intent.putExtra("cloudDocId", cloudDocId);
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms, running tasks posted or due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View more(DocumentActivity activity) {
        activity.findViewById(R.id.btn_more).performClick();
        // Each call opens the menu anew and returns the popup's content, so entry visibility
        // reflects the current state.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Polls against a 15-second wall-clock deadline, sleeping 10 ms and idling the looper each
        // round so results of asynchronous work reach the toast. On timeout it fails with the last
        // toast seen.
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) fail("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
            Thread.sleep(10);
            idle();
        }
    }

    /** Opens the PDF as a cloud document stored under id; modify adds a free-text annotation. */
    private DocumentActivity openCloudDoc(boolean modify) throws Exception {
        // Snapshot of the unsaved file, used later to prove that a save changed it and that a
        // failed save left the server copy alone.
        before = Files.readAllBytes(pdf.toPath());
        id = server.store(before);
        DocumentActivity activity = open(pdf, TOKEN, id);
        if (modify) {
            // The PDF view is the first child of the container.
            IAppPDFView view = (IAppPDFView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
            Annotation free = new Annotation();
            free.setAuthorName("admin");
            free.setAnnoContent("cloud");
            free.setAnnotFontColor(Color.BLACK);
            free.setAnnotFontSize(12);
            // A free-text note at (100, 100) marks the document modified, which gives the save
            // paths something to write.
            view.doSaveFreeTextAnnot(free, 100, 100);
            assertTrue(view.isDocumentModified());
        }
        return activity;
    }

    private void assertCloudCopyIsSavedFile() throws Exception {
        byte[] now = Files.readAllBytes(pdf.toPath());
        // The file on disk must differ from the snapshot, and the server copy must equal it byte
        // for byte.
        assertFalse("file saved", Arrays.equals(before, now));
        assertArrayEquals(now, server.getFile(id));
    }

    @Test
    public void uploadStoresFileShowsProgressKeepsIdAndHidesUploadEntry() throws Exception {
        DocumentActivity activity = open(pdf, TOKEN, null);
        more(activity).findViewById(R.id.doc_upload_layout).performClick();
        waitForToast("上传成功！");
        // Upload stores the id the server assigned in the cloudDocId preference.
        String id = SharedPreferenceUtils.getValue(app, "cloudDocId", "");
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), server.getFile(id));
        // The progress dialog reached 100 and was dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // After a successful upload the menu hides its upload entry.
        assertEquals(View.GONE, more(activity).findViewById(R.id.doc_upload_layout).getVisibility());
    }

    @Test
    public void uploadWithoutTokenSendsNothing() {
        DocumentActivity activity = open(pdf, null, null);
        more(activity).findViewById(R.id.doc_upload_layout).performClick();
        idle();
        // Without a token, the activity shows the same no_network toast as without connectivity.
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noConnectivityShowsToast() {
        DocumentActivity activity = open(pdf, TOKEN, null);
        // No active network makes the activity report that there is no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        more(activity).findViewById(R.id.doc_convert_layout).performClick();
        idle();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertSendsDirectionByDocType() throws Exception {
        more(open(pdf, TOKEN, null)).findViewById(R.id.doc_convert_layout).performClick();
        waitForToast("转换成功！");
        // Cleared so the second wait cannot match the first conversion's toast.
        ShadowToast.reset();

        File ofd = new File(app.getFilesDir(), "cloud.ofd");
        String ns = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        // A minimal OFD package: OFD.xml points its DocRoot at Doc_0/Document.xml, which declares
        // one page on a 210 by 297 box.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ofd))) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write(("<ofd:OFD " + ns + "><ofd:DocBody><ofd:DocInfo/><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                    + "</ofd:DocBody></ofd:OFD>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Doc_0/Document.xml"));
            zip.write(("<ofd:Document " + ns + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox>"
                    + "</ofd:PageArea></ofd:CommonData><ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/>"
                    + "</ofd:Pages></ofd:Document>").getBytes(StandardCharsets.UTF_8));
        }
        more(open(ofd, TOKEN, null)).findViewById(R.id.doc_convert_layout).performClick();
        waitForToast("转换成功！");
        // The server logs each job by direction and file name, in call order, with the direction
        // chosen from the document type.
        assertEquals(Arrays.asList("Pdf2Ofd cloud.pdf", "Ofd2Pdf cloud.ofd"), server.getConversions());
    }

    @Test
    public void saveReplacesCloudCopy() throws Exception {
        DocumentActivity activity = openCloudDoc(true);
        more(activity).findViewById(R.id.doc_save_layout).performClick();
        waitForToast("云文档已更新");
        assertCloudCopyIsSavedFile();
    }

    @Test
    public void handwritingSaveReplacesCloudCopy() throws Exception {
        DocumentActivity activity = openCloudDoc(false);
        // Enters handwriting mode; the idle lets the pen view attach before it is searched for.
        activity.findViewById(R.id.tv_handwrite).performClick();
        idle();
        PDFHandWriteView pen = Views.find(activity.getWindow().getDecorView(), PDFHandWriteView.class);
        long t = SystemClock.uptimeMillis();
        // A down, move, up sequence draws one stroke, which gives the handwriting save content to
        // write.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 140, 0));
        activity.findViewById(R.id.save).performClick();
        waitForToast("云文档已更新");
        assertCloudCopyIsSavedFile();
    }

    @Test
    public void savePromptOkReplacesCloudCopyThenFinishes() throws Exception {
        DocumentActivity activity = openCloudDoc(true);
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The activity waits for the upload to finish before it closes.
        assertFalse(activity.isFinishing());
        waitForToast("云文档已更新");
        assertTrue(activity.isFinishing());
        assertCloudCopyIsSavedFile();
    }

    @Test
    public void serverErrorStatusShowsFailureToast() throws Exception {
        DocumentActivity activity = openCloudDoc(true);
        // Points the save at a different id, so the server answers with an error status and the
        // stored copy keeps its original bytes.
        SharedPreferenceUtils.putValue(app, "cloudDocId", "999");
        more(activity).findViewById(R.id.doc_save_layout).performClick();
        waitForToast("服务器响应失败");
        assertArrayEquals(before, server.getFile(id));
    }

}
