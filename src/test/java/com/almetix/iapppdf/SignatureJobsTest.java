package com.almetix.iapppdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.listener.*;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.uniplugin_iapppdf.DocumentActivity;
import com.almetix.uniplugin_iapppdf.R;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.function.BooleanSupplier;

import signserver.SignatureStandInServer;

/** PLAN jobs 11 and 14: signatures and seals checked, deleted and made; form filling; tap listeners. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest {
    static final byte[] TEXT = "BT /F1 12 Tf 72 760 Td (an apple a day) Tj ET".getBytes(StandardCharsets.US_ASCII);
    static final String PKCS7 = "adbe.pkcs7.detached";
    record Signer(PrivateKey key, X509CertificateHolder cert) {}
    static Signer alice, gm, sealer;
    final List<String> got = new ArrayList<>();
    IAppPDFView viewer;
    SPView pages;

    static Signer signer(String cn, boolean sm2) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", "BC");
        if (sm2) g.initialize(new ECGenParameterSpec("sm2p256v1")); else g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        X500Name n = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        return new Signer(kp.getPrivate(), new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(now - 86400000L),
                new Date(now + 86400000L * 365), n, kp.getPublic()).build(new JcaContentSignerBuilder(alg(sm2)).build(kp.getPrivate())));
    }

    static String alg(boolean sm2) {
        return sm2 ? "SM3withSM2" : "SHA256withRSA";
    }

    static COSDictionary annot(PDPage p, String subtype, float x, float y) throws IOException {
        COSDictionary d = new COSDictionary();
        d.setName(COSName.SUBTYPE, subtype);
        d.setString(COSName.T, "bob");
        d.setItem(COSName.RECT, new PDRectangle(x, y, 60, 60).getCOSArray());
        p.getAnnotations().add(PDAnnotation.createAnnotation(d));
        return d;
    }

    /**
     * Two pages of TEXT; on page 0 a note, a sound, a free text and fields f0..f5 (text, combo, list, radio, check,
     * and, signed by s if given, signature f5 with /ISP naming KEY-1); seals of sealer on both pages (same base info).
     */
    File pdf(String name, Signer s, String subFilter, boolean seals, boolean tamper) throws Exception {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 2; i++) {
            PDPage p = new PDPage(PDRectangle.A4);
            PDStream st = new PDStream(doc);
            try (OutputStream o = st.createOutputStream()) { o.write(TEXT); }
            p.setContents(st);
            doc.addPage(p);
        }
        PDPage p0 = doc.getPage(0);
        annot(p0, "Text", 300, 700);
        annot(p0, "Sound", 400, 700);
        annot(p0, "FreeText", 480, 700);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources dr = new PDResources();
        dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
        form.setDefaultResources(dr);
        form.setDefaultAppearance("/Helv 10 Tf 0 g");
        PDComboBox combo = new PDComboBox(form);
        combo.setOptions(List.of("red", "green"));
        PDListBox list = new PDListBox(form);
        list.setOptions(List.of("one", "two"));
        PDTerminalField[] fs = {new PDTextField(form), combo, list, new PDRadioButton(form), new PDCheckBox(form), new PDSignatureField(form)};
        for (int i = 0; i < (s == null ? 5 : 6); i++) {
            fs[i].setPartialName("f" + i);
            PDAnnotationWidget w = fs[i].getWidgets().get(0);
            w.setRectangle(new PDRectangle(100 + 80 * i, 600, 70, 30));
            w.setPage(p0);
            p0.getAnnotations().add(w);
            form.getFields().add(fs[i]);
            if (i == 3 || i == 4) {
                COSDictionary n = new COSDictionary();
                n.setItem(i == 3 ? "A" : "Yes", new PDAppearanceStream(doc));
                n.setItem(COSName.Off, new PDAppearanceStream(doc));
                w.setAppearance(new PDAppearanceDictionary());
                w.getAppearance().getCOSObject().setItem(COSName.N, n);
                w.setAppearanceState("Off");
            }
        }
        fs[5].getCOSObject().setString("ISP", Base64.toBase64String("SignatureKeySN:KEY-1".getBytes()));
        if (seals) {
            SM3Digest sm3 = new SM3Digest();
            byte[] h = new byte[32];
            for (int i = 0; i < 2; i++) sm3.update(TEXT, 0, TEXT.length);
            sm3.doFinal(h, 0);
            String hash = Hex.toHexString(h).toUpperCase();
            KGBase64 b64 = new KGBase64();
            b64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
            Signature sg = Signature.getInstance("SHA256withRSA");
            sg.initSign(sealer.key);
            sg.update(hash.getBytes());
            byte[] sig = sg.sign();
            for (int i = 0; i < 2; i++) {
                COSDictionary d = annot(doc.getPage(i), "GoldGrid:AddSeal", 100, 450);
                d.setItem("KGBaseInfo", new COSString(b64.encode(("UserName=Seal Co\nHash=" + hash).getBytes(StandardCharsets.UTF_16LE)).getBytes()));
                d.setItem("KGCert", new COSString(Base64.toBase64String(sealer.cert.getEncoded()).getBytes(StandardCharsets.UTF_16LE)));
                d.setItem("KGSignMsg", new COSString(Base64.toBase64String(sig).getBytes(StandardCharsets.UTF_16LE)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        byte[] bytes = out.toByteArray();
        if (s != null) {
            try (PDDocument d = PDDocument.load(bytes)) {
                PDSignature sig = new PDSignature();
                sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                sig.setSubFilter(COSName.getPDFName(subFilter));
                sig.setSignDate(Calendar.getInstance());
                d.getDocumentCatalog().getAcroForm().getField("f5").getCOSObject().setItem(COSName.V, sig);
                for (COSObject o : d.getDocument().getObjects()) {
                    if (o.getObject() instanceof COSUpdateInfo) ((COSUpdateInfo) o.getObject()).setNeedToBeUpdated(true);
                }
                d.addSignature(sig, content -> {
                    try {
                        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                                .build(new JcaContentSignerBuilder(alg(s == gm)).build(s.key), s.cert));
                        gen.addCertificate(s.cert);
                        return gen.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                });
                out.reset();
                d.saveIncremental(out);
                bytes = out.toByteArray();
            }
        }
        if (tamper) bytes[new String(bytes, StandardCharsets.ISO_8859_1).lastIndexOf("apple") + 4] = 'a';
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the file in DocumentActivity, taps the signature button: the dialog's rows ("user state"), or the toast. */
    static List<String> signatureButton(File f) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DocumentActivity a = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), app, DocumentActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        a.findViewById(R.id.tv_signature).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        List<String> rows = new ArrayList<>();
        if (ShadowToast.getLatestToast() != null) rows.add(ShadowToast.getTextOfLatestToast());
        else {
            ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_signature);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                ViewGroup row = (ViewGroup) lv.getAdapter().getView(i, null, lv);
                rows.add(((TextView) row.findViewById(R.id.sign_user)).getText() + " " + ((TextView) row.findViewById(R.id.sign_state)).getText());
            }
        }
        return rows;
    }

    @Test
    public void signatureButtonShowsRsaSignerValidThenInvalidOrNoSealToast() throws Exception {
        if (alice == null) alice = signer("Alice", false);
        assertEquals(List.of("Alice 签章有效"), signatureButton(pdf("rsa.pdf", alice, PKCS7, false, false)));
        assertEquals(List.of("Alice 签章无效"), signatureButton(pdf("rsa2.pdf", alice, PKCS7, false, true)));
        assertEquals(List.of("文档中没有印章。"), signatureButton(pdf("none.pdf", null, null, false, false)));
    }

    @Test
    public void gmSignatureAndSealsCheckedAlikeDuplicateSealOnce() throws Exception {
        if (gm == null) gm = signer("Bai", true);
        if (sealer == null) sealer = signer("Seal", false);
        assertEquals(List.of("Seal Co 签章有效", "Bai 签章有效"), signatureButton(pdf("gm.pdf", gm, "GM.sm2seal", true, false)));
        assertEquals(List.of("Seal Co 签章无效", "Bai 签章无效"), signatureButton(pdf("gm2.pdf", gm, "GM.sm2seal", true, true)));
    }

    /** Opens the file in an IAppPDFView of a plain activity; its listeners write into got. */
    void view(File f) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        viewer = new IAppPDFView(host);
        host.setContentView(viewer);
        assertEquals(0, viewer.openDocument(f.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        pages = (SPView) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        viewer.setOnVerifySignatureCompleteListener((ok, info, code) -> got.add(code + " " + ok + " " + info));
        viewer.setOnDeleteSignatureCompleteListener(code -> got.add("" + code));
        viewer.setOnFieldTouchListener((field, pt) -> got.add("field " + field.getFieldName()));
        viewer.setOnClickSignatureListener(new OnClickSignatureListener() {
            public void onClickSignature(SPAnnotation a) { got.add("signature " + a.getAssociatedField().getName()); }
            public void onClickOFDSignature(KgOfdSignature s) { }
        });
        viewer.setOnViewTouchShowAnnotListener(new OnViewTouchShowAnnotListener() {
            public void onTouchTextAnnot(Annotation a) { got.add("text " + a.getAuthorName()); }
            public void onTouchSoundAnnot(Annotation a) { got.add("sound " + a.getAuthorName()); }
            public void onTouchFreeTextAnnot(Annotation a) { got.add("free text " + a.getAuthorName()); }
        });
    }

    /** The annotation on page 0 that is the widget of field name, or has that subtype. */
    SPAnnotation find(String name) {
        for (SPAnnotation a = viewer.getDocument().getPages().getPage(0).loadAnnotation(); a != null; a = a.getNext()) {
            SPField f = a.getAssociatedField();
            if (name.equals(f != null ? f.getName() : a.getSubtype())) return a;
        }
        return null;
    }

    String value(String field) {
        return find(field).getAssociatedField().getValue();
    }

    void tap(String name) {
        SPRect r = find(name).getRect();
        float[] pt = {(r.llx + r.urx) / 2, (r.lly + r.ury) / 2};
        pages.coordinateUserToView(0, pt);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pt[0] - pages.getScrollX(), pt[1] - pages.getScrollY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    <T> T overlay(Class<T> c) {
        ViewGroup root = (ViewGroup) viewer.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (c.isInstance(root.getChildAt(i))) return c.cast(root.getChildAt(i));
        return null;
    }

    @Test
    public void doVerifySignatureReportsCodesAndResults() throws Exception {
        if (alice == null) alice = signer("Alice", false);
        if (sealer == null) sealer = signer("Seal", false);
        view(pdf("v.pdf", alice, PKCS7, true, false));
        viewer.doVerifySignature(null);
        viewer.doVerifySignature(find("Text"));
        viewer.doVerifySignature(find("f5"));
        waitFor(() -> got.size() == 3);
        viewer.doVerifySignature(find("GoldGrid:AddSeal"));
        waitFor(() -> got.size() == 4);
        assertEquals(List.of("3005 false null", "3006 false null"), got.subList(0, 2));
        assertTrue(got.get(2), got.get(2).startsWith("0 true 颁发者：Alice") && got.get(2).endsWith("使用者：Alice"));
        assertTrue(got.get(3), got.get(3).startsWith("0 true UserName=Seal Co"));
    }

    @Test
    public void doDeleteSignatureNeedsSameKeyServerAndPassword() throws Exception {
        if (alice == null) alice = signer("Alice", false);
        SignatureStandInServer server = new SignatureStandInServer(0);
        server.addKey("KEY-1", "U1", "张三", "示例公司", "111111", "pfx");
        server.start();
        view(pdf("d.pdf", alice, PKCS7, false, false));
        ConnectivityManager cm = viewer.getContext().getSystemService(ConnectivityManager.class);
        android.net.Network net = cm.getAllNetworks()[0];
        android.net.NetworkInfo info = cm.getNetworkInfo(net);
        shadowOf(cm).clearAllNetworks();
        viewer.doDeleteSignature("KEY-1", "111111", server.getAddress(), find("f5"));
        waitFor(() -> got.size() == 1);
        shadowOf(cm).addNetwork(net, info);
        for (String[] k : new String[][]{{"KEY-2", "111111"}, {"KEY-1", "000000"}, {"KEY-1", "111111"}}) {
            int n = got.size();
            viewer.doDeleteSignature(k[0], k[1], server.getAddress(), find("f5"));
            waitFor(() -> got.size() > n);
        }
        server.stop();
        assertEquals(List.of("3012", "3011", "3013", "0"), got);
        assertNull(find("f5"));
        assertEquals(0, viewer.getDocument().getFields().getSignatureCount());
    }
}
