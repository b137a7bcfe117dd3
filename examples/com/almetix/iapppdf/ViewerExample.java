/*
 * Exercises IAppPDFView as an app would: open, sign, verify, fill a field, delete a signature.
 * makePdf writes the test file. find walks page 0's annotation list of the currently open
 * document, so it can only be called after openDocument. tap converts a widget's PDF-space centre
 * into view coordinates and sends a down/up pair. The verify and delete results arrive through
 * listeners that call report. report bumps the shared reports counter, and await polls that
 * counter while pumping the main looper, so those listeners must be registered before any await.
 */
package com.almetix.iapppdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.signatureserver.PfxInfo;
import com.almetix.signatureserver.SignatureServer;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Base64;

import signserver.SignatureStandInServer;

/**
 * Uses the viewer library as a calling app does: opens a PDF (made here with PDFBox: a text field
 * "name" and a signature field prepared for the key KEY-0001 of the stand-in signature server) in an
 * IAppPDFView, signs that field with the key's PKCS#12 from the server, signs the document through
 * onExecuteSignResult with the asset key, checks that signature with doVerifySignature, fills the
 * text field with form filling on, and deletes the server key's signature with doDeleteSignature
 * (wrong, then right server password), printing each result.
 * Run (see README): mvn -q -B test -Dtest=ViewerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {
    /**
     * Shared by run, find and tap; set once at the start of run.
     */
    private IAppPDFView viewer;
    /**
     * Count of listener callbacks seen so far; await compares it with its value before the call.
     */
    private int reports;

    @Test
    public void run() throws Exception {
        // 0 is passed as the port, and the address the later calls use is read back from
        // getAddress after start.
        SignatureStandInServer server = new SignatureStandInServer(0);
        // The fifth argument, "111111", is the value the second doDeleteSignature call passes; the
        // first call passes "000000".
        server.addKey("KEY-0001", "U001", "张三", "示例公司", "111111", "pfx-123");
        server.start();
        String addr = server.getAddress();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        viewer = new IAppPDFView(activity);
        activity.setContentView(viewer);
        viewer.setUserName("张三");
        // The 600 ms idle lets delayed main-looper work from opening the document run before
        // fields are looked up.
        System.out.println("openDocument: " + viewer.openDocument(makePdf().getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        viewer.setOnVerifySignatureCompleteListener((valid, info, code) -> report("doVerifySignature: code " + code + ", valid " + valid + "\n  " + info));
        viewer.setOnDeleteSignatureCompleteListener(code -> report("doDeleteSignature: code " + code));
        // Prints directly instead of through report, so field taps never count toward an await.
        viewer.setOnFieldTouchListener((field, point) -> System.out.println("field touched: " + field.getFieldName()));

        PfxInfo pfx = SignatureServer.getCertByKeySN("KEY-0001", addr);
        // The signature object comes from the PDF field, while the certificate bytes and password
        // come from the server's PfxInfo. free is called once signSave has returned.
        SPSignature serverSignature = find("ServerSignature").getAssociatedField().createSignature();
        serverSignature.setName("张三");
        System.out.println("signSave with the server's key: " + serverSignature.signSave("", pfx.getCert(), pfx.getPassword()));
        serverSignature.free();

        // Request code 1001, result code 0. The rect (320, 600)-(520, 680) is 200 wide and 80
        // high, matching FormWidth and FormHeight.
        viewer.onExecuteSignResult(1001, 0, new Intent().putExtra("KeyFile", "pdfsign.pfx").putExtra("KeyPwd", "123456")
                .putExtra("SignName", "pdfsign").putExtra("SignResult", "pdfsign").putExtra("SignPage", 0)
                .putExtra("SignRect", new float[]{320, 600, 520, 680}).putExtra("FormWidth", 200f).putExtra("FormHeight", 80f));
        System.out.println("onExecuteSignResult: signatures in the document " + viewer.getDocument().getFields().getSignatureCount());
        // If no field named "Signature2" is on page 0, find returns null and that null is what
        // doVerifySignature receives.
        await(() -> viewer.doVerifySignature(find("Signature2")));

        viewer.setFormFillEnabled(true);
        // After the tap, the editor is taken as the last child of the viewer's first child. Its
        // child 0 is the text box and child 1 the view clicked to apply the value, so this order
        // of steps is needed.
        tap(find("name"));
        ViewGroup root = (ViewGroup) viewer.getChildAt(0);
        ViewGroup editor = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        ((EditText) editor.getChildAt(0)).setText("Zhang San");
        editor.getChildAt(1).performClick();
        System.out.println("field name now: " + find("name").getAssociatedField().getValue());

        // Looked up once and reused, so both delete attempts target the same annotation object.
        SPAnnotation signed = find("ServerSignature");
        // The wrong password goes first, then the right one; each call waits for its own listener
        // report.
        await(() -> viewer.doDeleteSignature("KEY-0001", "000000", addr, signed));
        await(() -> viewer.doDeleteSignature("KEY-0001", "111111", addr, signed));
        System.out.println("signatures in the document: " + viewer.getDocument().getFields().getSignatureCount());
        server.stop();
    }

    /** One page with a title, a text field "name" and a signature field whose /ISP names KEY-0001. */
    private static File makePdf() throws Exception {
        // Written to the app cache directory under a fixed name, so each run overwrites the
        // previous file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contract.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA_BOLD, 20);
                // The title baseline starts at (72, 760) in PDF user space on the A4 page.
                cs.newLineAtOffset(72, 760);
                cs.showText("Contract");
                cs.endText();
            }
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            // The form needs a default font resource "Helv" and a default appearance that names
            // it, so the text field has something to draw its value with.
            form.setDefaultResources(new PDResources());
            form.getDefaultResources().put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            // Index 0 is the text field and index 1 the signature field; the loop below relies on
            // that order.
            PDTerminalField[] fields = {new PDTextField(form), new PDSignatureField(form)};
            fields[0].setPartialName("name");
            fields[1].setPartialName("ServerSignature");
            // The /ISP entry holds the Base64 of the plain text "SignatureKeySN:KEY-0001".
            fields[1].getCOSObject().setString("ISP", Base64.getEncoder().encodeToString("SignatureKeySN:KEY-0001".getBytes()));
            for (int i = 0; i < 2; i++) {
                PDAnnotationWidget widget = fields[i].getWidgets().get(0);
                // PDRectangle takes x, y, width, height. i = 0 gives the name field at (72, 700),
                // 200x24; i = 1 gives the signature field at (72, 580), 200x80.
                widget.setRectangle(new PDRectangle(72, 700 - 120 * i, 200, i == 0 ? 24 : 80));
                widget.setPage(page);
                // Each widget must be in both the page's annotation list and the form's field list
                // to act as a form field on that page.
                page.getAnnotations().add(widget);
                form.getFields().add(fields[i]);
            }
            doc.save(file);
        }
        return file;
    }

    /** Page 0's widget of the named field. */
    private SPAnnotation find(String fieldName) {
        // Walks page 0's linked annotation list through getNext and returns the first widget whose
        // field name matches; other pages are never searched.
        for (SPAnnotation a = viewer.getDocument().getPages().getPage(0).loadAnnotation(); a != null; a = a.getNext()) {
            SPField field = a.getAssociatedField();
            if (field != null && field.getName().equals(fieldName)) return a;
        }
        return null;
    }

    /** A finger tap on the middle of the annotation. */
    private void tap(SPAnnotation annotation) {
        // The page view is child 0 of the viewer's first child.
        SPView pages = (SPView) ((ViewGroup) viewer.getChildAt(0)).getChildAt(0);
        SPRect r = annotation.getRect();
        // For the name field this is ((72+272)/2, (700+724)/2) = (172, 712) in user space;
        // coordinateUserToView then rewrites pt in place for page 0.
        float[] pt = {(r.llx + r.urx) / 2, (r.lly + r.ury) / 2};
        pages.coordinateUserToView(0, pt);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Subtracting the scroll offset turns the converted point into a coordinate relative
            // to the view's visible area. Both events use the same timestamp t.
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pt[0] - pages.getScrollX(), pt[1] - pages.getScrollY(), 0));
        }
        // Lets delayed handlers, such as one that opens the field editor, run before the caller
        // reads the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void report(String text) {
        System.out.println(text);
        reports++;
    }

    /** Makes a call whose result comes to a listener from a worker thread, and waits for it. */
    private void await(Runnable call) throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about 10 s. It stops as soon as reports
        // changes and returns quietly on timeout. The idle on each round runs listener calls that
        // were posted to the main looper.
        int before = reports;
        call.run();
        for (int i = 0; i < 400 && reports == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
