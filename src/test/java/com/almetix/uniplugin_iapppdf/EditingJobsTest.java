/*
 * Builds a two-page A4 PDF with PDFBox, opens it in DocumentActivity under Robolectric as user
 * ann, drives the editing UI with clicks, synthetic touches and main-looper idling, and then
 * reloads the saved file with PDFBox to check what was written. The helpers share state: open()
 * sets activity, viewer and pages, and every test calls it first. pageIndex chooses the page that
 * at() maps coordinates on and that saved() reads back. The UI timing depends on idle() advancing
 * the paused main looper's clock, so the waits after presses and clicks give posted work and
 * long-press timers their chance to run.
 */
package com.almetix.uniplugin_iapppdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.almetix.iapppdf.ui.viewer.*;
import com.almetix.iapppdf.util.SPStringConstant;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Free text, handwriting, annotation edits, save, save as and share through DocumentActivity, checked in the saved file. */
@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests save back to this path, and saved() reads it from here.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "doc.pdf");
    private DocumentActivity activity;
    private IAppPDFView viewer;
    /** The page that at() and saved() work on. */
    private int pageIndex;
    private SPView pages;

    /** A4 page: square by ann (user) at 100,600, note by bob at 300,300. */
    private void open() throws Exception {
        // Creates the storage directory so doc.save(file) below has somewhere to write.
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // The second, empty page is used by penLayerStrokesAreSaved, which sets pageIndex to
            // 1.
            doc.addPage(new PDPage(PDRectangle.A4));
            PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
            // PDRectangle takes x, y, width and height, so the square covers 100..200 by 600..700
            // and its centre, 150,650, is where the tests press.
            square.setRectangle(new PDRectangle(100, 600, 100, 100));
            square.setTitlePopup("ann");
            PDAnnotationText note = new PDAnnotationText();
            // Covers 300..340 on both axes, so a press at 320,320 lands on bob's note.
            note.setRectangle(new PDRectangle(300, 300, 40, 40));
            note.setTitlePopup("bob");
            page.getAnnotations().add(square);
            page.getAnnotations().add(note);
            doc.save(file);
        }
        // Grants these permissions before the activity is built, so they are already held when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, DocumentActivity.class).putExtra("userName", "ann");
        // setup() runs the activity through create, start and resume, and idle(1000) then lets the
        // work it posted run before the views are looked up.
        activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle(1000);
        viewer = (IAppPDFView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        pages = Views.find(viewer, SPView.class);
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due
     * within ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Down at the first point, hold, move, up at the last. */
    private static void touch(View view, long hold, float... xy) {
        // The first x,y pair gets ACTION_DOWN, the last gets ACTION_UP, and any pair between them
        // gets ACTION_MOVE. For example, 60,60,120,90,150,100 sends DOWN at 60,60, MOVE at 120,90
        // and UP at 150,100. Event times grow as t+hold+i, while the down time stays at t. A
        // single pair sends only a DOWN.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + i, action, xy[i], xy[i + 1], 0));
            // Holding after the DOWN lets timers fire: with hold 800 a press becomes a long press.
            if (i == 0) idle(hold);
        }
    }

    /**
     * Maps a user-space point on pageIndex to view coordinates, then subtracts the scroll so the
     * point is relative to what pages currently shows, which is what dispatchTouchEvent takes.
     */
    private float[] at(float x, float y) {
        float[] pt = {x, y};
        pages.coordinateUserToView(pageIndex, pt);
        return new float[]{pt[0] - pages.getScrollX(), pt[1] - pages.getScrollY()};
    }

    private void press(float x, float y, long hold) {
        float[] pt = at(x, y);
        // A DOWN and an UP at the same point, with the hold between them deciding tap or long
        // press; the 600 ms wait lets the result show.
        touch(pages, hold, pt[0], pt[1], pt[0], pt[1]);
        idle(600);
    }

    private void click(int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(500);
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Opens the overflow menu, then clicks the item with the given id in the popup it shows.
     */
    private void more(int id) {
        click(R.id.btn_more);
        click(popup(), id);
    }

    private void freeText(String text) {
        // Enters annotation mode, taps user point 100,300, sets the size bar to 14 in the config
        // dialog and confirms the text. The first test expects this setting to save as a 20.0 Tf
        // font size.
        click(R.id.tv_annotation);
        press(100, 300, 50);
        click(popup(), R.id.free_text_config);
        ((SeekBar) dialog(R.id.size_bar)).setProgress(14);
        ShadowDialog.getLatestDialog().dismiss();
        idle(100);
        ((EditText) popup().findViewById(R.id.free_text_content)).setText(text);
        click(popup(), R.id.ok);
    }

    /**
     * Opens the file afresh on each call, so it sees only what was last written to disk. It
     * returns the last annotation of the given subtype on pageIndex, or null if there is none.
     */
    private PDAnnotation saved(String subtype) throws Exception {
        PDAnnotation found = null;
        try (PDDocument doc = PDDocument.load(file)) {
            for (PDAnnotation a : doc.getPage(pageIndex).getAnnotations()) found = subtype.equals(a.getSubtype()) ? a : found;
        }
        return found;
    }

    /**
     * Reads the raw string stored under key in the annotation dictionary, such as T for the title
     * or DA for the default appearance.
     */
    private static String info(PDAnnotation a, COSName key) {
        return a.getCOSObject().getString(key);
    }

    /**
     * With empty text the first save must report that nothing changed. After text is added, the
     * save succeeds and the FreeText carries the text, ann's name and the size from freeText().
     */
    @Test
    public void freeTextAddedOrNotAndSaveTellsWhich() throws Exception {
        open();
        freeText("");
        more(R.id.doc_save_layout);
        assertEquals(activity.getString(R.string.doc_no_modify), toast());
        freeText("hello");
        more(R.id.doc_save_layout);
        assertEquals(activity.getString(R.string.save_success), toast());
        PDAnnotation text = saved("FreeText");
        assertEquals("hello ann", text.getContents() + " " + info(text, COSName.T));
        assertTrue(info(text, COSName.DA).contains("20.0 Tf"));
    }

    /**
     * Two strokes, then undo leaves one and redo restores two, and clear leaves nothing to save.
     * The pen settings then pick size progress 9 and the second swatch, and one saved stroke must
     * come back as ink by ann in red.
     */
    @Test
    public void handwritingEditsSavesKeepsPenBackDiscards() throws Exception {
        open();
        click(R.id.tv_handwrite);
        PDFHandWriteView pen = Views.find(viewer, PDFHandWriteView.class);
        touch(pen, 0, 60, 60, 120, 90, 150, 100);
        touch(pen, 0, 60, 200, 160, 200);
        click(R.id.undo);
        assertEquals(1, pen.getStrokes().size());
        click(R.id.redo);
        assertEquals(2, pen.getStrokes().size());
        click(R.id.clear);
        assertFalse(pen.canSave());

        click(R.id.setting);
        ((SeekBar) popup().findViewById(R.id.size_bar)).setProgress(9);
        ((ViewGroup) popup().findViewById(R.id.color_row)).getChildAt(1).performClick();
        touch(pen, 0, 60, 60, 120, 90, 150, 100);
        click(R.id.save);
        PDAnnotation ink = saved("Ink");
        assertEquals("ann", info(ink, COSName.T));
        // toRGB drops alpha, so OR-ing in 0xFF000000 makes the value comparable with the opaque
        // Color.RED int.
        assertEquals(Color.RED, ink.getColor().toRGB() | 0xFF000000);

        // Reopening the pen must keep the last colour and width, and pressing back must remove the
        // pen view without marking the document modified.
        click(R.id.tv_handwrite);
        pen = Views.find(viewer, PDFHandWriteView.class);
        touch(pen, 0, 60, 300, 160, 300);
        PDFHandWriteView.Stroke drawn = pen.getStrokes().get(0);
        assertEquals(Color.RED, drawn.getColor());
        assertEquals(10f, drawn.getWidth(), 0f);
        activity.onBackPressed();
        assertNull(Views.find(viewer, PDFHandWriteView.class));
        assertFalse(viewer.isDocumentModified());
    }

    /**
     * Long-presses to bring up the annotation menu, then clicks every row whose adapter item is
     * the same object as item.
     */
    private void menu(float x, float y, String item) {
        press(x, y, 800);
        ListView list = Views.find(viewer, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) list.performItemClick(null, i, i);
        }
        idle(100);
    }

    /**
     * Edits the square's contents, then its border width (5) and its colour (the eleventh swatch,
     * expected blue), and drags it. It then checks that ann can delete only her own annotation.
     */
    @Test
    public void annotationMenuEditsStylesDragsDeletesOwnOnly() throws Exception {
        open();
        menu(150, 650, SPStringConstant.TIPS);
        EditText content = Views.find(viewer, EditText.class);
        content.setText("edited");
        ((ViewGroup) ((ViewGroup) content.getParent()).getChildAt(2)).getChildAt(1).performClick();
        menu(150, 650, SPStringConstant.BORDER);
        ((SeekBar) dialog(android.R.id.progress)).setProgress(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menu(150, 650, SPStringConstant.COLOR);
        ((ViewGroup) ((ViewGroup) dialog(android.R.id.content)).getChildAt(0)).getChildAt(10).performClick();

        // A second long press selects the square again before the drag.
        press(150, 650, 800);
        ViewGroup root = (ViewGroup) pages.getParent();
        // The drag moves the square by +100 in x and -100 in y, so its lower-left corner goes from
        // 100,600 to 200,500, checked within 2 units.
        float[] from = at(150, 650), to = at(250, 550);
        // the selection, under the menu
        touch(root.getChildAt(root.getChildCount() - 2), 0, from[0], from[1], to[0], to[1], to[0], to[1]);
        more(R.id.doc_save_layout);

        PDAnnotationSquareCircle square = (PDAnnotationSquareCircle) saved("Square");
        assertEquals("edited", square.getContents());
        assertEquals(5f, square.getBorderStyle().getWidth(), 0f);
        assertEquals(Color.BLUE, square.getColor().toRGB() | 0xFF000000);
        assertEquals(200f, square.getRectangle().getLowerLeftX(), 2f);
        assertEquals(500f, square.getRectangle().getLowerLeftY(), 2f);

        // bob's note must be refused with the no-edit toast, while ann's square, now centred at
        // 250,550, is deleted and missing after the save.
        menu(320, 320, SPStringConstant.DELETE);
        assertEquals(SPStringConstant.NO_LIMIT_EDIT_ANNOT, toast());
        menu(250, 550, SPStringConstant.DELETE);
        more(R.id.doc_save_layout);
        assertNull(saved("Square"));
        assertNotNull(saved("Text"));
    }

    /**
     * Opens save as, types base and presses ok on the latest dialog twice, each time on whichever
     * dialog is then on top. Returns the latest toast.
     */
    private String saveAs(EditText name, String base) {
        more(R.id.doc_save_as_layout);
        name.setText(base);
        dialog(R.id.ok).performClick();
        dialog(R.id.ok).performClick();
        return toast();
    }

    /**
     * The proposed name is doc-2, and an empty name shows the tips view. "doc" collides with the
     * open file, while "doc-2" writes to the same folder and keeps both annotations.
     */
    @Test
    public void saveAsAndShare() throws Exception {
        open();
        more(R.id.doc_save_as_layout);
        EditText name = (EditText) dialog(R.id.file_name_edit_text);
        assertEquals("doc-2", name.getText().toString());
        name.setText("");
        dialog(R.id.ok).performClick();
        assertEquals(View.VISIBLE, dialog(R.id.empty_name_tips).getVisibility());
        assertEquals("文件已存在！", saveAs(name, "doc"));
        assertEquals("文件已另存至" + file.getParent(), saveAs(name, "doc-2"));
        try (PDDocument doc = PDDocument.load(new File(file.getParent(), "doc-2.pdf"))) {
            assertEquals(2, doc.getPage(0).getAnnotations().size());
        }

        // The share item starts a chooser whose EXTRA_INTENT carries a PDF send intent whose
        // stream path ends with the file's absolute path.
        more(R.id.doc_share_layout);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(file.getAbsolutePath()));
    }

    @Test
    public void saveAsBrowserListsTheNewCopy() throws Exception {
        open();
        more(R.id.doc_save_as_layout);
        saveAs((EditText) dialog(R.id.file_name_edit_text), "copy");
        more(R.id.doc_save_as_layout);
        dialog(R.id.ok).performClick();
        ListView list = (ListView) dialog(R.id.floder_list_view);
        assertTrue(((FloderAdapter) list.getAdapter()).getPosition(new File(file.getParent(), "copy.pdf")) >= 0);
    }

    @Test
    public void backWithChangesPrompts() throws Exception {
        // open() rewrites doc.pdf on each pass, so the cancel pass starts from a file with no
        // FreeText. Both buttons must finish the activity, but only ok may save.
        for (int button : new int[]{R.id.ok, R.id.cancel}) {
            open();
            freeText("kept");
            activity.onBackPressed();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
            assertTrue(activity.isFinishing());
            assertEquals(button == R.id.ok, saved("FreeText") != null);
        }
    }

    @Test
    public void penLayerStrokesAreSaved() throws Exception {
        // With the manufacturer set to Ebensz, the test expects the viewer to contain a
        // PennableLayout pen layer.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Ebensz");
        open();
        // Zooming and scrolling mean at() must undo both the zoom and the scroll, and pageIndex 1
        // makes at() and saved() use the second page.
        pages.setZoom(2);
        pages.commitZoom();
        pages.scrollTo(100, 1000);
        pageIndex = 1;
        click(R.id.tv_handwrite);
        click(R.id.setting);
        ((SeekBar) popup().findViewById(R.id.size_bar)).setProgress(9);
        ((ViewGroup) popup().findViewById(R.id.color_row)).getChildAt(1).performClick();
        PennableLayout layer = Views.find(viewer, PennableLayout.class);
        float[] a = at(100, 500), b = at(150, 450);
        // Stroke one is cleared. Stroke two, a to b, survives undo plus redo. Stroke three is
        // undone, so only a path from 100,500 to 150,450 is saved.
        touch(layer, 0, b[0], b[1], a[0], a[1]);
        click(R.id.clear);
        touch(layer, 0, a[0], a[1], b[0], b[1]);
        click(R.id.undo);
        click(R.id.redo);
        touch(layer, 0, b[0], b[1], a[0], a[1]);
        click(R.id.undo);
        click(R.id.save);
        // Alternates real sleeps with looper idling until the layer leaves its parent, for at most
        // 100 rounds.
        for (int i = 0; i < 100 && layer.getParent() != null; i++) {
            Thread.sleep(20);
            idle(50);
        }
        PDAnnotationMarkup ink = (PDAnnotationMarkup) saved("Ink");
        assertEquals("ann", info(ink, COSName.T));
        assertEquals(Color.RED, ink.getColor().toRGB() | 0xFF000000);
        // The expected width is 10 scaled by the A4 width in points over page 0's width in view
        // units.
        assertEquals(10 * PDRectangle.A4.getWidth() / pages.getPageView1fBounds(0).width(), ink.getBorderStyle().getWidth(), 0.01f);
        float[][] paths = ink.getInkList();
        assertEquals(1, paths.length);
        assertArrayEquals(new float[]{100, 500, 150, 450}, paths[0], 1);
    }
}
