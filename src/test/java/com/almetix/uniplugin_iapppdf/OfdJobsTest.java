/*
 * Zips a small OFD document from XML strings into the cache directory and opens it in
 * DocumentActivity as user ann, then drives taps, long presses, popups and dialogs. The document
 * has three pages, two outline entries, two custom tags, stamp annotations by ann and bob on page
 * 1, and optionally a signature. That signature has a SHA-256 check value over a chosen text and a
 * detached CMS signature in SV.dat. open() writes the file and calls start(), which sets activity,
 * screen, viewer and pages, so every test calls open() first. Touch helpers take page 0
 * coordinates in millimetres.
 */
package com.almetix.uniplugin_iapppdf;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.ireader.core.KgOfdSignature;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SPView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An OFD document in DocumentActivity, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class OfdJobsTest {
    /**
     * Appended to each XML root so every part uses the same namespace.
     */
    private static final String NS = " xmlns='http://www.ofdspec.org/2016'";
    /**
     * Pages 2 and 3 always use this body. The signature tests swap the layer ID 9 for 8 to change
     * page 1's bytes.
     */
    private static final String CONTENT = "<Page" + NS + "><Content><Layer ID='9'/></Content></Page>";
    private DocumentActivity activity;
    private View screen;
    private IAppPDFView viewer;
    private SPView pages;

    /** 3 pages, notes by ann and bob on page 1; page 1 = page0, signed as CONTENT unless null. */
    private void open(String page0) throws Exception {
        // The digest stays over CONTENT, so any page0 other than CONTENT no longer matches the
        // check value.
        open(page0, CONTENT);
    }

    /** As open(page0), the signature's digest then recomputed over digested. */
    private void open(String page0, String digested) throws Exception {
        // The Boundary 150 120 40 40 spans 150..190 by 120..160, and its centre, 170,140, is where
        // the seal is tapped.
        String s0 = "<Signature" + NS + "><SignedInfo><Provider ProviderName='Signer'/><SignatureDateTime>2024-01-01</SignatureDateTime><References"
                + " CheckMethod='SHA256'><Reference FileRef='/P0.xml'><CheckValue>" + digest(CONTENT) + "</CheckValue></Reference></References>"
                + "<StampAnnot ID='30' PageRef='1' Boundary='150 120 40 40'/></SignedInfo><SignedValue>SV.dat</SignedValue></Signature>";
        // Names and contents alternate in this array. A null page0 leaves out the Signatures entry
        // and gives page 1 the plain CONTENT.
        String[] parts = {"OFD.xml", "<OFD" + NS + "><DocBody><DocInfo><Author>Ann</Author><CreationDate>2023-01-02</CreationDate><ModDate>2024-06-07</ModDate>"
                + "</DocInfo><DocRoot>Doc.xml</DocRoot>" + (page0 == null ? "" : "<Signatures>S.xml</Signatures>") + "</DocBody></OFD>",
            "Doc.xml", "<Document" + NS + "><CommonData><MaxUnitID>20</MaxUnitID><PageArea><PhysicalBox>0 0 210 297</PhysicalBox></PageArea></CommonData>"
                + "<Pages><Page ID='1' BaseLoc='P0.xml'/><Page ID='2' BaseLoc='P1.xml'/><Page ID='3' BaseLoc='P2.xml'/></Pages><Outlines>"
                + outline("Intro", 1) + outline("End", 3) + "</Outlines><Annotations>A.xml</Annotations><CustomTags>T.xml</CustomTags></Document>",
            "P0.xml", page0 == null ? CONTENT : page0,
            "A.xml", "<Annotations" + NS + "><Page PageID='1'><FileLoc>A0.xml</FileLoc></Page></Annotations>",
            "A0.xml", "<PageAnnot" + NS + ">" + annot("ann", "2024-03-05", 20) + annot("bob", "2024-03-06", 100) + "</PageAnnot>",
            "T.xml", "<CustomTags" + NS + "><CustomTag><FileLoc>T0.xml</FileLoc></CustomTag></CustomTags>",
            "T0.xml", "<Invoice" + NS + "><Buyer><ObjectRef PageRef='3'>10</ObjectRef></Buyer><Seller><ObjectRef PageRef='2'>10</ObjectRef></Seller></Invoice>",
            "S.xml", "<Signatures" + NS + "><Signature ID='1' BaseLoc='S0.xml'/></Signatures>",
            "S0.xml", s0.replace(digest(CONTENT), digest(digested))};
        Application app = RuntimeEnvironment.getApplication();
        // Writes to the same cache path each time, so a later open() replaces the earlier file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getCacheDir(), "sample.ofd")))) {
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(parts[i + 1].getBytes());
            }
            zip.putNextEntry(new ZipEntry("SV.dat"));
            zip.write(sign(s0.getBytes()));
        }
        start();
    }

    /**
     * Base64 of SHA-256 over the string's bytes in the platform default charset.
     */
    private static String digest(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }

    /** A detached CMS signature of data by a new RSA key, carrying its certificate. */
    private static byte[] sign(byte[] data) throws Exception {
        Provider bc = new BouncyCastleProvider();
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA", bc);
        keys.initialize(1024);
        KeyPair key = keys.generateKeyPair();
        // Subject and issuer share one name, so the certificate is self-signed. Its validity runs
        // from the epoch to 4<<40 ms after it.
        X500Name name = new X500Name("CN=Signer");
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4L << 40), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(key.getPrivate()));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(bc).build("SHA256withRSA", key.getPrivate(), cert));
        generator.addCertificate(cert);
        // generate without the encapsulate flag leaves the data out, so the result is a detached
        // signature.
        return generator.generate(new CMSProcessableByteArray(data)).getEncoded();
    }

    /** Shows sample.ofd on a new screen, user ann. */
    private void start() {
        // A test also calls this on its own to reopen the saved file without rebuilding it.
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "sample.ofd");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, DocumentActivity.class).putExtra("userName", "ann");
        activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle(1000);
        screen = activity.getWindow().getDecorView();
        viewer = (IAppPDFView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        pages = Views.find(viewer, SPView.class);
    }

    /**
     * The outline entry jumps to the given PageID, so "End" targets page 3.
     */
    private static String outline(String title, int page) {
        return "<OutlineElem Title='" + title + "'><Actions><Action Event='CLICK'><Goto><Dest Type='XYZ' PageID='" + page + "'/></Goto></Action></Actions></OutlineElem>";
    }

    private static String annot(String creator, String date, int left) {
        // ID equals left, and the Boundary reads x, y, width, height: ann's stamp covers x 20..60
        // and bob's covers 100..140, both at y 40..60.
        return "<Annot ID='" + left + "' Type='Stamp' Creator='" + creator + "' LastModDate='" + date + "'><Appearance Boundary='" + left + " 40 40 20'/></Annot>";
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** View point of page 0's point (x, y) mm. */
    private float[] view(float x, float y) {
        // Converts a page 0 point to content coordinates in place, then removes the scroll so the
        // point is relative to the visible view.
        float[] pt = {x, y};
        pages.coordinatePageToView(0, pt);
        pt[0] -= pages.getScrollX();
        pt[1] -= pages.getScrollY();
        return pt;
    }

    /** Presses page 0 at (x, y) mm. */
    private void touch(float x, float y, long hold) {
        // A hold of 50 ms gives a tap and 1000 ms gives a long press. The 600 ms wait after the UP
        // lets the result show.
        float[] pt = view(x, y);
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
        idle(hold);
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
        idle(600);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(500);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void opensWithPenLayerOffAndKeepsHandwritingAsUsersAnnotation() throws Exception {
        // On an OFD document the pen must be the plain PDFHandWriteView with no PennableLayout. A
        // DOWN at 40,90 and an UP at 80,110 draw the stroke.
        ShadowBuild.setManufacturer("Ebensz");
        open(null);
        assertEquals("sample.ofd", text(screen, R.id.tv_title));
        click(screen, R.id.tv_handwrite);
        PDFHandWriteView pen = Views.find(viewer, PDFHandWriteView.class);
        assertTrue(pen != null && Views.find(viewer, PennableLayout.class) == null);
        float[] from = view(40, 90), to = view(80, 110);
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
        click(screen, R.id.save);
        assertEquals(View.GONE, screen.findViewById(R.id.handwrite_layout).getVisibility());
        // Reopening the saved file and tapping 60,100, the middle of the stroke, must toast ann as
        // the user with today's date from the default time zone.
        start();
        touch(60, 100, 50);
        assertEquals("用户名：ann\n创建时间：" + LocalDate.now(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void propertiesShowAuthorAndDates() throws Exception {
        open(null);
        click(screen, R.id.btn_more);
        click(popup(), R.id.doc_property_layout);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // These values come from the DocInfo block in OFD.xml.
        assertEquals("Ann", text(dialog, R.id.doc_author));
        assertEquals("2023-01-02", text(dialog, R.id.doc_create_date));
        assertEquals("2024-06-07", text(dialog, R.id.doc_last_modify));
    }

    /** Taps entry `tap` of bookmark list `id`; returns the entries. */
    private String bookmarks(int id, int tap) {
        click(screen, R.id.tv_bookmark);
        View content = popup();
        // Measuring and laying out the popup at 320x400 gives the list a size before its rows are
        // built. EXACTLY OR-ed with a small size is the same spec makeMeasureSpec would give.
        content.measure(View.MeasureSpec.EXACTLY | 320, View.MeasureSpec.EXACTLY | 400);
        content.layout(0, 0, 320, 400);
        ListView list = content.findViewById(id);
        String entries = "";
        // Joins every row's text with a trailing ";" per entry.
        for (int i = 0; i < list.getCount(); i++) entries += ((TextView) list.getAdapter().getView(i, null, list)).getText() + ";";
        list.performItemClick(null, tap, tap);
        idle(100);
        return entries;
    }

    @Test
    public void outlineAndCustomTagsListEntriesAndTapsJump() throws Exception {
        open(null);
        // Tapping "End", which targets PageID 3, must leave current page 2, so getCurrentPage
        // counts from zero. "Seller" refers to page 2 and gives 1.
        assertEquals("Intro;End;", bookmarks(R.id.outline_listview, 1));
        assertEquals(2, pages.getCurrentPage());
        assertEquals("Buyer;Seller;", bookmarks(R.id.customtag_listview, 1));
        assertEquals(1, pages.getCurrentPage());
    }

    @Test
    public void tapShowsAuthorLongPressDeletesOwnAnnotation() throws Exception {
        open(null);
        // 120,50 lies inside bob's stamp, so a tap toasts his name and date. Deleting it from the
        // long-press menu is refused.
        touch(120, 50, 50);
        assertEquals("用户名：bob\n创建时间：2024-03-06", ShadowToast.getTextOfLatestToast());
        touch(120, 50, 1000);
        Views.find(viewer, ListView.class).performItemClick(null, 0, 0);
        assertEquals(SPStringConstant.NO_LIMIT_EDIT_ANNOT, ShadowToast.getTextOfLatestToast());
        // 40,50 is inside ann's stamp, so deleting it marks the document modified and leaves one
        // annotation on page 0.
        touch(40, 50, 1000);
        Views.find(viewer, ListView.class).performItemClick(null, 0, 0);
        assertTrue(viewer.isDocumentModified());
        assertEquals(1, viewer.getOfdDocument().getAnnotations(0).size());
    }

    @Test
    public void tapOnSealTellsSignatureListener() throws Exception {
        // Passing CONTENT gives a signed file whose check value matches page 1.
        open(CONTENT);
        List<KgOfdSignature> tapped = new ArrayList<>();
        viewer.setOnClickSignatureListener(new OnClickSignatureListener() {
            @Override
            public void onClickSignature(SPAnnotation annotation) {
            }

            @Override
            public void onClickOFDSignature(KgOfdSignature signature) {
                tapped.add(signature);
            }
        });
        // Tapping the stamp's centre must hand the listener exactly the viewer's signature list,
        // in the same order.
        touch(170, 140, 50);
        assertEquals(viewer.getOfdSignatureList(), tapped);
    }

    /** The first result row's state, or the toast. */
    private String verify() throws Exception {
        // Clears toasts first so a toast left from an earlier call is not mistaken for this
        // result.
        ShadowToast.reset();
        click(screen, R.id.tv_signature);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls for up to 500 rounds of 10 ms until the progress dialog closes.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle(0);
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
        open(CONTENT.replace("'9'", "'8'"));
        assertEquals("签章无效", verify());
        open(CONTENT.replace("'9'", "'8'"), CONTENT.replace("'9'", "'8'"));
        assertEquals("签章无效", verify());
        open(null);
        assertEquals("文档中没有印章。", verify());
    }
}
