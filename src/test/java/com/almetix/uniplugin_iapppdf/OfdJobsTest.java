package com.almetix.uniplugin_iapppdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.almetix.iapppdf.util.SPStringConstant;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.viewer.SPView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** PLAN job 12 (issue 7): an OFD document in DocumentActivity, driven as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class OfdJobsTest {
    private static final String NS = " xmlns=\"http://www.ofdspec.org/2016\"";
    private static final String CONTENT = "<Page" + NS + "><Content><Layer ID=\"9\"><TextObject ID=\"10\" Boundary=\"20 20 100 10\" Font=\"8\""
            + " Size=\"5\"><TextCode X=\"0\" Y=\"5\">invoice</TextCode></TextObject></Layer></Content></Page>";
    private DocumentActivity activity;
    private IAppPDFView viewer;
    private SPView pages;

    /** 3 A4 pages; notes by ann and bob on page 1; outline to pages 1, 3; tags on pages 3, 2; a signature of CONTENT unless signed is null, page 1 = signed. */
    private void open(String signed) throws Exception {
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("OFD.xml", "<OFD" + NS + " Version=\"1.1\" DocType=\"OFD\"><DocBody><DocInfo><DocID>a1</DocID><Author>Ann</Author>"
                + "<CreationDate>2023-01-02</CreationDate><ModDate>2024-06-07</ModDate></DocInfo><DocRoot>Doc_0/Document.xml</DocRoot>"
                + (signed == null ? "" : "<Signatures>Doc_0/Signs/Signatures.xml</Signatures>") + "</DocBody></OFD>");
        parts.put("Doc_0/Document.xml", "<Document" + NS + "><CommonData><MaxUnitID>20</MaxUnitID><PageArea><PhysicalBox>0 0 210 297</PhysicalBox>"
                + "</PageArea></CommonData><Pages><Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/><Page ID=\"2\" BaseLoc=\"Pages/Page_1/Content.xml\"/>"
                + "<Page ID=\"3\" BaseLoc=\"Pages/Page_2/Content.xml\"/></Pages><Outlines>" + outline("Intro", 1) + outline("End", 3)
                + "</Outlines><Annotations>Annots/Annotations.xml</Annotations><CustomTags>Tags/CustomTags.xml</CustomTags></Document>");
        for (int i = 0; i < 3; i++) parts.put("Doc_0/Pages/Page_" + i + "/Content.xml", CONTENT);
        parts.put("Doc_0/Annots/Annotations.xml", "<Annotations" + NS + "><Page PageID=\"1\"><FileLoc>Page_0/Annotation.xml</FileLoc></Page></Annotations>");
        parts.put("Doc_0/Annots/Page_0/Annotation.xml", "<PageAnnot" + NS + ">" + annot("ann", "2024-03-05", 20) + annot("bob", "2024-03-06", 100) + "</PageAnnot>");
        parts.put("Doc_0/Tags/CustomTags.xml", "<CustomTags" + NS + "><CustomTag><FileLoc>Tag_0.xml</FileLoc></CustomTag></CustomTags>");
        parts.put("Doc_0/Tags/Tag_0.xml", "<Invoice xmlns:ofd=\"http://www.ofdspec.org/2016\"><Buyer><ofd:ObjectRef PageRef=\"3\">10</ofd:ObjectRef></Buyer>"
                + "<Seller><ofd:ObjectRef PageRef=\"2\">10</ofd:ObjectRef></Seller></Invoice>");
        if (signed != null) {
            String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(CONTENT.getBytes(StandardCharsets.UTF_8)));
            parts.put("Doc_0/Pages/Page_0/Content.xml", signed);
            parts.put("Doc_0/Signs/Signatures.xml", "<Signatures" + NS + "><Signature ID=\"1\" BaseLoc=\"Sign_0/Signature.xml\"/></Signatures>");
            parts.put("Doc_0/Signs/Sign_0/Signature.xml", "<Signature" + NS + "><SignedInfo><Provider ProviderName=\"Signer\"/>"
                    + "<SignatureDateTime>2024-01-01 10:00:00</SignatureDateTime><References CheckMethod=\"SHA256\">"
                    + "<Reference FileRef=\"/Doc_0/Pages/Page_0/Content.xml\"><CheckValue>" + digest + "</CheckValue></Reference></References></SignedInfo></Signature>");
        }
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "sample.ofd");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, DocumentActivity.class);
        intent.putExtra("userName", "ann");
        activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle(1000);
        viewer = (IAppPDFView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        pages = find(viewer, SPView.class);
    }

    private static String outline(String title, int page) {
        return "<OutlineElem Title=\"" + title + "\"><Actions><Action Event=\"CLICK\"><Goto><Dest Type=\"XYZ\" PageID=\"" + page
                + "\"/></Goto></Action></Actions></OutlineElem>";
    }

    private static String annot(String creator, String date, int left) {
        return "<Annot ID=\"" + left + "\" Type=\"Stamp\" Creator=\"" + creator + "\" LastModDate=\"" + date + "\"><Appearance Boundary=\""
                + left + " 40 40 20\"/></Annot>";
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && (!(v instanceof ListView) || v.getVisibility() == View.VISIBLE)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Page 0 millimetres -> view point. */
    private float[] onPage0(float x, float y) {
        float[] pt = {x, y};
        pages.coordinatePageToView(0, pt);
        return new float[]{pt[0] - pages.getScrollX(), pt[1] - pages.getScrollY()};
    }

    private void touch(float[] pt, long hold) {
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
        idle(hold);
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
        idle(600);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleAndPenLayerOff() throws Exception {
        ShadowBuild.setManufacturer("Ebensz");
        open(null);
        assertEquals("sample.ofd", text(activity.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(1, viewer.getDocType());
        assertTrue(pages.getPageViewBounds(2).top > pages.getPageViewBounds(1).bottom);
        click(R.id.tv_handwrite);
        assertTrue(find(viewer, PDFHandWriteView.class) != null);
        assertNull(find(viewer, PennableLayout.class));
    }

    @Test
    public void propertiesShowAuthorAndDates() throws Exception {
        open(null);
        click(R.id.btn_more);
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.doc_property_layout).performClick();
        idle(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("sample.ofd", text(dialog, R.id.doc_name));
        assertEquals("Ann", text(dialog, R.id.doc_author));
        assertEquals("2023-01-02", text(dialog, R.id.doc_create_date));
        assertEquals("2024-06-07", text(dialog, R.id.doc_last_modify));
    }

    private ListView bookmarkList(int id) {
        click(R.id.tv_bookmark);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 400);
        return content.findViewById(id);
    }

    @Test
    public void outlineListsEntriesAndTapJumps() throws Exception {
        open(null);
        ListView list = bookmarkList(R.id.outline_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("End", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);
        idle(100);
        assertEquals(2, pages.getCurrentPage());
    }

    @Test
    public void customTagsListAndTapGoesToTheTagsPage() throws Exception {
        open(null);
        ListView list = bookmarkList(R.id.customtag_listview);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle(100);
        assertEquals(2, pages.getCurrentPage());
        list.performItemClick(null, 1, 1);
        idle(100);
        assertEquals(1, pages.getCurrentPage());
    }

    @Test
    public void tapShowsAuthorAndLongPressDeletesOnlyOwnAnnotation() throws Exception {
        open(null);
        touch(onPage0(120, 50), 50);
        assertEquals("用户名：bob\n创建时间：2024-03-06", ShadowToast.getTextOfLatestToast());

        touch(onPage0(120, 50), 1000);
        find(viewer, ListView.class).performItemClick(null, 0, 0);
        assertEquals(SPStringConstant.NO_LIMIT_EDIT_ANNOT, ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isDocumentModified());

        touch(onPage0(40, 50), 1000);
        find(viewer, ListView.class).performItemClick(null, 0, 0);
        assertTrue(viewer.isDocumentModified());
        assertEquals(1, viewer.getOfdDocument().getAnnotations(0).size());
        assertEquals("bob", viewer.getOfdDocument().getAnnotations(0).get(0).getTitle());
    }

    /** Presses the signature button and waits for the worker: the result row's state, or the toast. */
    private String verify() throws Exception {
        ShadowToast.reset();
        click(R.id.tv_signature);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lv_signature);
        return text(rows.getAdapter().getView(0, null, rows), R.id.sign_state);
    }

    @Test
    public void signatureButtonReportsValidChangedAndNone() throws Exception {
        open(CONTENT);
        assertEquals("签章有效", verify());
        assertEquals("签章有效", verify());
        open(CONTENT.replace("invoice", "invoiced"));
        assertEquals("签章无效", verify());
        open(null);
        assertEquals("文档中没有印章。", verify());
    }
}
