/*
 * Builds PDFs with PDFBox, signs them with Bouncy Castle keys made once per class, and drives
 * DocumentActivity's signature check and IAppPDFView through Robolectric. The class is itself the
 * signature-click and annotation-touch listener, so those callbacks append to events, like the
 * viewer's other listeners set in the second test. viewer and pages are set at the start of that
 * test and then used by find, tap and top. callAndWait and waitFor pump the main looper, with
 * sleeps between rounds, until a new event or condition shows up.
 */
package com.almetix.iapppdf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.listener.OnViewTouchShowAnnotListener;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.uniplugin_iapppdf.DocumentActivity;
import com.almetix.uniplugin_iapppdf.R;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import signserver.SignatureStandInServer;

/** Signature and seal checks in the document screen; signing, taps, form filling and deleting in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest implements OnClickSignatureListener, OnViewTouchShowAnnotListener {
    /**
     * Content stream of every page; the seal hash covers it twice, once per page, and tampering
     * edits the word in it.
     */
    private static final String TEXT = "BT (apple) Tj ET";
    /**
     * Set once in makeKeys and shared by all tests.
     */
    private static Signer alice;
    private static Signer bai;
    private final List<String> events = new ArrayList<>();
    private IAppPDFView viewer;
    private SPView pages;

    /** A key, its self-signed certificate and the algorithm it signs with. */
    private static final class Signer {
        private final PrivateKey key;
        private final X509CertificateHolder cert;
        private final String algorithm;

        private Signer(String name, KeyPair pair, String algorithm) throws Exception {
            X500Name subject = new X500Name("CN=" + name);
            key = pair.getPrivate();
            // Self-signed: issuer equals subject and the certificate is signed with its own key;
            // serial 1, valid from the epoch for 4 << 40 ms, about 139 years.
            cert = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(0), new Date(4L << 40), subject,
                    pair.getPublic()).build(new JcaContentSignerBuilder(algorithm).build(key));
            this.algorithm = algorithm;
        }
    }

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Registers Bouncy Castle, which the EC generator asks for by name and which supplies the
        // SM2 curve, SM3withSM2 and the SM3 digest used in pdf.
        Security.addProvider(new BouncyCastleProvider());
        alice = new Signer("Alice", KeyPairGenerator.getInstance("RSA").generateKeyPair(), "SHA256withRSA");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        bai = new Signer("Bai", generator.generateKeyPair(), "SM3withSM2");
    }

    private static COSDictionary annotate(PDPage page, String subtype, int left, int bottom) throws IOException {
        COSDictionary annotation = new COSDictionary();
        annotation.setName(COSName.SUBTYPE, subtype);
        // PDRectangle takes left, bottom, width and height, so each annotation is 60x60.
        annotation.setItem(COSName.RECT, new PDRectangle(left, bottom, 60, 60).getCOSArray());
        page.getAnnotations().add(PDAnnotation.createAnnotation(annotation));
        return annotation;
    }

    /** Two pages: notes; text, combo, radio, check fields f0..f3, list box f6; per signer a signature field (K1..), null: unsigned; seals. */
    private static File pdf(Signer sealer, boolean tamper, Signer... signers) throws Exception {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 2; i++) {
            doc.addPage(new PDPage());
            doc.getPage(i).setContents(new PDStream(doc, new ByteArrayInputStream(TEXT.getBytes())));
        }
        PDPage page = doc.getPage(0);
        // Left edges are 60 times the subtype's length: Text 240, Sound 300, FreeText 480, all at
        // bottom 700, so the three don't overlap.
        for (String subtype : new String[]{"Text", "Sound", "FreeText"}) annotate(page, subtype, 60 * subtype.length(), 700);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        // Yes and Off appearance states, shared by the radio button and check box, whose values
        // later read Yes.
        COSDictionary states = new COSDictionary();
        states.setItem("Yes", new COSStream());
        states.setItem(COSName.Off, new COSStream());
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setItem(COSName.N, states);
        PDComboBox combo = new PDComboBox(form);
        // Export values PD and XH with display names; picking row 1 later yields XH.
        combo.setOptions(List.of("PD", "XH"), List.of("Pudong", "Xuhui"));
        PDTerminalField[] fields = {new PDTextField(form), combo, new PDRadioButton(form), new PDCheckBox(form),
                new PDSignatureField(form), new PDSignatureField(form)};
        // Four form fields plus one signature field per signers entry, null entries included.
        for (int i = 0; i < 4 + signers.length; i++) {
            // Worked: i - 3 gives K-3 to K0 for f0 to f3, K1 for f4 and K2 for f5, stored as
            // base64 under ISP.
            fields[i].getCOSObject().setString("ISP", base64(("SignatureKeySN:K" + (i - 3)).getBytes()));
            fields[i].setPartialName("f" + i);
            PDAnnotationWidget widget = fields[i].getWidgets().get(0);
            // x = 100 + 80i: f0 at 100 up to f5 at 500.
            widget.setRectangle(new PDRectangle(100 + 80 * i, 600, 70, 30));
            // Only the radio button (2) and check box (3) get the Yes/Off appearance.
            widget.setAppearance(i == 2 || i == 3 ? appearance : null);
            page.getAnnotations().add(widget);
            form.getFields().add(fields[i]);
        }
        // The list box is added outside the loop, below the others at 520, with no ISP entry.
        PDListBox list = new PDListBox(form);
        list.setOptions(List.of("A", "B"));
        list.setPartialName("f6");
        list.getWidgets().get(0).setRectangle(new PDRectangle(100, 520, 70, 30));
        page.getAnnotations().add(list.getWidgets().get(0));
        form.getFields().add(list);
        if (sealer != null) {
            // Upper-case hex SM3 of both pages' text; the sealer signs these hex characters, not
            // the raw digest.
            String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SM3").digest((TEXT + TEXT).getBytes()));
            KGBase64 codec = new KGBase64();
            codec.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
            Signature signature = Signature.getInstance(sealer.algorithm);
            signature.initSign(sealer.key);
            signature.update(hash.getBytes());
            // Base info is UTF-16LE text with the user name and hash, run through the custom-table
            // codec; certificate and signature use the default table.
            String[] values = {codec.encode(("UserName=Seal Co\nHash=" + hash).getBytes(UTF_16LE)),
                    base64(sealer.cert.getEncoded()), base64(signature.sign())};
            // The same seal, with the same three entries, goes on both pages at (100, 450).
            for (int i = 0; i < 2; i++) {
                COSDictionary seal = annotate(doc.getPage(i), "GoldGrid:AddSeal", 100, 450);
                seal.setItem("KGBaseInfo", new COSString(values[0].getBytes()));
                // Certificate and signature are stored as UTF-16LE bytes of their base64 text; the
                // base info uses the platform default charset.
                seal.setItem("KGCert", new COSString(values[1].getBytes(UTF_16LE)));
                seal.setItem("KGSignMsg", new COSString(values[2].getBytes(UTF_16LE)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // First full save; each signer below reloads the latest bytes and appends a revision, so
        // earlier signatures keep the bytes they cover.
        doc.save(out);
        for (int i = 0; i < signers.length; i++) {
            Signer signer = signers[i];
            // A null entry leaves its field unsigned but present.
            if (signer == null) continue;
            doc = PDDocument.load(out.toByteArray());
            PDSignature signature = new PDSignature();
            // The SM2 signer's signature is marked GM.sm2seal, and any other is marked
            // adbe.pkcs7.detached.
            signature.setSubFilter(COSName.getPDFName(signer == bai ? "GM.sm2seal" : "adbe.pkcs7.detached"));
            PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("f" + (4 + i));
            field.getCOSObject().setItem(COSName.V, signature);
            // Signs the byte-range content as CMS with the signer's certificate embedded; the
            // lambda may only throw IOException, so other failures are wrapped.
            doc.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(
                            new JcaSimpleSignerInfoGeneratorBuilder().build(signer.algorithm, signer.key, signer.cert));
                    generator.addCertificate(signer.cert);
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes())).getEncoded();
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            });
            // Same x as at creation, since 420 + 80i equals 100 + 80(4 + i).
            field.getWidgets().get(0).setRectangle(new PDRectangle(420 + 80 * i, 600, 70, 30));
            // Cleared because saveIncremental writes the whole file, the loaded bytes plus the new
            // revision.
            out.reset();
            doc.saveIncremental(out);
        }
        File file = File.createTempFile("sig", ".pdf");
        // ISO-8859-1 maps each byte to one char and back, so the binary file survives a string
        // replace. appla has the length of apple, so offsets and byte ranges stay put while the
        // covered content no longer matches.
        String bytes = out.toString(ISO_8859_1);
        Files.writeString(file.toPath(), tamper ? bytes.replace("apple", "appla") : bytes, ISO_8859_1);
        return file;
    }

    /** The file with a word replaced by one of the same length. */
    private static File replace(File file, String word, String other) throws IOException {
        // Same-length words keep every offset in the file valid.
        Files.writeString(file.toPath(), Files.readString(file.toPath(), ISO_8859_1).replace(word, other), ISO_8859_1);
        return file;
    }

    private static String base64(byte[] bytes) {
        return new KGBase64().encode(bytes);
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms so delayed tasks run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, idling the main looper and sleeping so
        // other threads can progress; the final assert fails on time-out.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The file in DocumentActivity, signature button pressed: the result rows, or the toast. */
    private static String check(File file) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(DocumentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
                .findViewById(R.id.tv_signature).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // A toast wins over any dialog: its text is returned instead of rows.
        if (ShadowToast.getLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        String rows = "";
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_signature);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh through the adapter with no recycled view; each adds user then
            // state, each followed by a space.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.sign_user, R.id.sign_state}) rows += ((TextView) row.findViewById(id)).getText() + " ";
        }
        return rows;
    }

    @Test
    public void signatureButtonChecksRsaGmAndSeals() throws Exception {
        // RSA seal plus RSA and SM2 signatures: all three rows valid.
        assertEquals("Seal Co 签章有效 Alice 签章有效 Bai 签章有效 ", check(pdf(alice, false, alice, bai)));
        // The word swap breaks the seal and both signatures.
        assertEquals("Seal Co 签章无效 Alice 签章无效 Bai 签章无效 ", check(pdf(alice, true, alice, bai)));
        // SM2 seal and no signatures: a single row.
        assertEquals("Seal Co 签章有效 ", check(pdf(bai, false)));
        // With the certificate key renamed, the seal is reported invalid.
        assertEquals("Seal Co 签章无效 ", check(replace(pdf(bai, false), "/KGCert", "/KGCerX")));
        // No seal: a toast instead of a dialog.
        assertEquals("文档中没有印章。", check(pdf(null, false)));
    }

    @Override
    public void onClickSignature(SPAnnotation annotation) {
        // Logged with the associated field's name; a tap on a signature field also logs the field
        // touch after it.
        events.add("signature " + annotation.getAssociatedField().getName());
    }

    @Override
    public void onClickOFDSignature(KgOfdSignature signature) {
    }

    @Override
    public void onTouchTextAnnot(Annotation annotation) {
        events.add("text");
    }

    @Override
    public void onTouchSoundAnnot(Annotation annotation) {
        events.add("sound");
    }

    @Override
    public void onTouchFreeTextAnnot(Annotation annotation) {
        events.add("free text");
    }

    /** The annotation of that subtype, or the widget of that field. */
    private SPAnnotation find(String name) {
        // Walks page 0's annotation chain, matching a field's name when the annotation has a
        // field, else the subtype; find(null) never matches and returns null.
        SPAnnotation found = viewer.getDocument().getPages().getPage(0).loadAnnotation();
        while (found != null) {
            SPField field = found.getAssociatedField();
            if ((field != null ? field.getName() : found.getSubtype()).equals(name)) return found;
            found = found.getNext();
        }
        return null;
    }

    private String value(String field) {
        return find(field).getAssociatedField().getValue();
    }

    private void tap(String name) {
        SPRect rect = find(name).getRect();
        // 5 units inside the lower-left corner in PDF user space, turned into view coordinates and
        // then offset by the current scroll.
        float[] point = {rect.llx + 5, rect.lly + 5};
        pages.coordinateUserToView(0, point);
        long time = SystemClock.uptimeMillis();
        // ACTION_DOWN is 0 and ACTION_UP is 1, so this sends a down then an up at the same point.
        for (int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point[0] - pages.getScrollX(),
                    point[1] - pages.getScrollY(), 0));
        }
        idle();
    }

    /** The view added last over the pages. */
    private View top() {
        // The viewer's first child holds the pages at index 0 and later overlays after them.
        ViewGroup root = (ViewGroup) viewer.getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private void callAndWait(Runnable call) throws Exception {
        // Counts before the call, so any event it adds ends the wait.
        int count = events.size();
        call.run();
        waitFor(() -> events.size() > count);
    }

    @Test
    public void viewerSignsTapsFillsVerifiesDeletes() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        viewer = new IAppPDFView(host);
        host.setContentView(viewer);
        // Renaming the RSA signature's subfilter gives f4 the format the last verify rejects; f5
        // stays unsigned.
        assertEquals(0, viewer.openDocument(replace(pdf(null, false, alice, null), "adbe.pkcs7.detached", "ETSI.CAdES.detached").getPath()));
        idle();
        viewer.layout(0, 50, 320, 530);
        // The pages' container sits at 0 inside the viewer even though the viewer itself starts at
        // 50.
        assertEquals(0, viewer.getChildAt(0).getTop());
        pages = (SPView) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        viewer.setOnVerifySignatureCompleteListener((valid, info, code) -> events.add(code + " " + valid + " " + info));
        viewer.setOnDeleteSignatureCompleteListener(code -> events.add("" + code));
        viewer.setOnFieldTouchListener((field, point) -> events.add(field.getFieldName()));
        viewer.setOnClickSignatureListener(this);
        viewer.setOnViewTouchShowAnnotListener(this);
        Intent signing = new Intent().putExtra("KeyFile", "pdfsign.pfx").putExtra("KeyPwd", "123456")
                .putExtra("SignResult", "pdfsign").putExtra("SignRect", new float[]{300, 100, 450, 160});
        // After request code 1001, a Signature2 field exists for the taps below.
        viewer.onExecuteSignResult(1001, 0, signing);
        for (String name : new String[]{"Signature2", "Text", "Sound", "FreeText", "f5"}) tap(name);
        // Signature fields log both the signature click and the field touch; plain annotations log
        // only their own touch.
        assertEquals(List.of("signature Signature2", "Signature2", "text", "sound", "free text", "signature f5", "f5"), events);
        viewer.onExecuteSignResult(1002, 0, signing);
        viewer.setFormFillEnabled(true);
        tap("f6");
        // After the list box tap, back is consumed.
        assertTrue(viewer.onBackPressed());
        tap("f0");
        // The newest overlay is the text editor: child 0 takes the text and child 1 commits it.
        ViewGroup editor = (ViewGroup) top();
        ((EditText) editor.getChildAt(0)).setText("hello");
        editor.getChildAt(1).performClick();
        // Tapping the combo makes a list the newest overlay; position 1 picks XH, the second
        // export value.
        tap("f1");
        ((ListView) top()).performItemClick(null, 1, 1);
        tap("f2");
        tap("f3");
        assertEquals(List.of("hello", "XH", "Yes", "Yes"), List.of(value("f0"), value("f1"), value("f2"), value("f3")));

        events.clear();
        // Events in call order: null annotation 3005, Text annotation 3006, Signature2 and f5
        // valid and naming pdfsign, f4 the unsupported-format message.
        for (String name : new String[]{null, "Text", "Signature2", "f5", "f4"}) {
            callAndWait(() -> viewer.doVerifySignature(find(name)));
        }
        assertEquals(List.of("3005 false null", "3006 false null"), events.subList(0, 2));
        assertTrue(events.get(2).startsWith("0 true 颁发者：pdfsign"));
        assertTrue(events.get(3).startsWith("0 true 颁发者：pdfsign"));
        assertEquals("-1 false 不支持的签名格式：ETSI.CAdES.detached，无法验证。", events.get(4));

        events.clear();
        SignatureStandInServer server = new SignatureStandInServer(0);
        server.addKey("K1", "u", "n", "c", "1", "p");
        server.start();
        NetworkInfo[] networks = host.getSystemService(ConnectivityManager.class).getAllNetworkInfo();
        // Every network is offline for the first attempt only; the loop reconnects them after each
        // try.
        for (NetworkInfo network : networks) shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Worked: offline gives 3012, unknown key K2 gives 3011, K1 with password 0 gives 3013,
        // and K1 with password 1 succeeds with 0.
        for (String attempt : new String[]{"K1 1", "K2 1", "K1 0", "K1 1"}) {
            String[] keyAndPassword = attempt.split(" ");
            callAndWait(() -> viewer.doDeleteSignature(keyAndPassword[0], keyAndPassword[1], server.getAddress(), find("f4")));
            for (NetworkInfo network : networks) shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        server.stop();
        assertEquals(List.of("3012", "3011", "3013", "0"), events);
        // Two signatures remain after f4's is deleted.
        assertEquals(2, viewer.getDocument().getFields().getSignatureCount());
    }
}
