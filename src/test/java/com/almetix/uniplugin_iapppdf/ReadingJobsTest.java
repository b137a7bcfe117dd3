/*
 * Robolectric tests that open one generated three-page PDF in DocumentActivity, drive it with
 * touches, clicks and key events, and then check the bars, zoom, current page, toasts, popups and
 * dialogs. open builds the file with PDFBox, grants the permissions, starts the activity and
 * stores the viewer and its SPView in fields every other helper uses, so each test calls open
 * first. tap, click and search each advance the main looper's clock after dispatching, so delayed
 * handlers settle before assertions. onPage0 turns page points into touch coordinates through the
 * SPView's own mapping and scroll.
 */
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** Taps, read mode, bookmarks, search and properties on a PDF, driven through DocumentActivity as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    /**
     * Set by open; the helpers below read these fields, so calling them before open fails on null.
     */
    private DocumentActivity activity;
    private IAppPDFView viewer;
    private SPView pages;
    private File file;

    /** 3 pages, "apple" on pages 1 and 3, a note by bob on page 1, an outline to pages 1 and 3 if asked. */
    private void open(boolean outline) throws Exception {
        // A fixed name in the app cache dir, so each test overwrites the last file; the properties
        // test asserts both this name and this path.
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reading.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Outline items are always built but attached to the catalog only when outline is
            // true.
            PDDocumentOutline items = new PDDocumentOutline();
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    // PDF user space has y growing upward from the bottom, so 72,700 puts the text
                    // near the top left of an A4 page.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(i == 1 ? "pears only" : "an apple a day");
                    cs.endText();
                }
                // Page 1, the only page without "apple", gets no outline entry, so the outline has
                // two items, for pages 0 and 2.
                if (i != 1) {
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle("Part " + i);
                    item.setDestination(page);
                    items.addLast(item);
                }
            }
            if (outline) doc.getDocumentCatalog().setDocumentOutline(items);
            PDAnnotationText note = new PDAnnotationText();
            // PDRectangle takes x, y, width, height, so the note covers 300 to 340 by 400 to 440
            // on page 0; the note test taps 320,420, its centre.
            note.setRectangle(new PDRectangle(300, 400, 40, 40));
            note.setTitlePopup("bob");
            // A fixed creation time makes the note toast comparable as an exact string.
            note.setCreationDate(new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30));
            doc.getPage(0).getAnnotations().add(note);
            doc.getDocumentInformation().setAuthor("Ann");
            doc.getDocumentInformation().setCreationDate(new GregorianCalendar(2023, Calendar.JANUARY, 2, 3, 4, 5));
            doc.getDocumentInformation().setModificationDate(new GregorianCalendar(2024, Calendar.JUNE, 7, 8, 9, 10));
            doc.save(file);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, DocumentActivity.class);
        intent.putExtra("userName", "ann");
        activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        // A full second of looper time lets the open finish before the container is read.
        idle(1000);
        viewer = (IAppPDFView) ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        // Views.find returns the first visible SPView under the viewer; touches and layout checks
        // go to it.
        pages = Views.find(viewer, SPView.class);
    }

    /**
     * idleFor advances the main looper's fake clock, running handlers posted with delays up to ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void tap(float x, float y) {
        // DOWN and UP 50 ms apart at one point form a tap. Only 100 ms idles afterwards, so two
        // tap calls in a row fall inside the double-tap window and count as a double tap.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * The 500 ms idle lets posted or delayed work from the click finish.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    /** User point (points) on page 0 -> view point. */
    private float[] onPage0(float x, float y) {
        float[] pt = {x, y};
        // coordinateUserToView writes the mapped point back into pt, in the SPView's content
        // space. Subtracting the scroll offsets gives coordinates relative to the visible view,
        // which dispatchTouchEvent expects.
        pages.coordinateUserToView(0, pt);
        pt[0] -= pages.getScrollX();
        pt[1] -= pages.getScrollY();
        return pt;
    }

    @Test
    public void tapHidesAndShowsBothBars() throws Exception {
        open(true);
        // The 600 ms idle passes the double-tap window, so the tap resolves as a single tap that
        // toggles both bars.
        tap(10, 10);
        idle(600);
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        tap(10, 10);
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void doubleTapZoomsToThreeAndBack() throws Exception {
        open(true);
        // The width is measured at zoom 1 first; after a double tap the zoom must be exactly 3 and
        // the page about three times as wide, within 1 pixel.
        float width = pages.getPageViewBounds(0).width();
        tap(100, 100);
        tap(100, 100);
        assertEquals(3f, pages.getZoom(), 0f);
        assertEquals(3 * width, pages.getPageViewBounds(0).width(), 1f);
        // Waiting past the double-tap window makes the next two taps a new double tap, which must
        // bring the zoom back to 1.
        idle(600);
        tap(100, 100);
        tap(100, 100);
        assertEquals(1f, pages.getZoom(), 0f);
    }

    @Test
    public void tapOnNoteShowsAuthorAndDate() throws Exception {
        open(true);
        // 320,420 is the note's centre in page points; the toast must give the author bob and the
        // time formatted as yyyy-MM-dd HH:mm:ss.
        float[] pt = onPage0(320, 420);
        tap(pt[0], pt[1]);
        idle(600);
        assertEquals("用户名：bob\n创建时间：2024-03-05 10:20:30", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readModeSwitchesBothWays() throws Exception {
        open(true);
        TextView label = activity.findViewById(R.id.tv_read_mode);
        assertEquals("连续", label.getText().toString());
        // The viewer starts in continuous mode, with page 1 entirely below page 0.
        assertTrue(pages.getPageViewBounds(1).top > pages.getPageViewBounds(0).bottom);
        click(R.id.tv_read_mode);
        assertEquals("单页", label.getText().toString());
        assertEquals(0, viewer.getReadMode());
        // After switching to read mode 0 both pages must report equal bounds.
        assertEquals(pages.getPageViewBounds(0), pages.getPageViewBounds(1));
        click(R.id.tv_read_mode);
        assertEquals("连续", label.getText().toString());
        assertEquals(1, viewer.getReadMode());
    }

    @Test
    public void sidewaysSwipeTurnsSinglePages() throws Exception {
        open(true);
        // Switches to single-page mode first; the swipe then moves 200 pixels right to left within
        // 20 ms and must move from page 0 to page 1.
        click(R.id.tv_read_mode);
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(1, pages.getCurrentPage());
    }

    private View bookmarkPopup() {
        // The bookmark click opens a PopupWindow. Its content is measured and laid out by hand at
        // 320 by 400, so the views inside have a size before the test reads them.
        click(R.id.tv_bookmark);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 400);
        return content;
    }

    @Test
    public void outlineListsEntriesAndTapJumps() throws Exception {
        open(true);
        ListView list = bookmarkPopup().findViewById(R.id.outline_listview);
        // Two entries, for pages 0 and 2; clicking position 1 must jump to page 2.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        idle(100);
        assertEquals(2, pages.getCurrentPage());
    }

    @Test
    public void noOutlineShowsTipAndPdfHasNoCustomTags() throws Exception {
        open(false);
        View content = bookmarkPopup();
        // Without an outline the no-outline tip shows; the PDF has no custom tags either, so that
        // tip shows too.
        assertEquals(View.VISIBLE, content.findViewById(R.id.no_outline_tip).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.no_customtag_tip).getVisibility());
    }

    private void search(String key) {
        // Sets the key, gives the field focus both on the view and in the activity's shadow, then
        // sends only an ENTER key-down to run the search.
        EditText text = activity.findViewById(R.id.search_text);
        text.setText(key);
        text.requestFocus();
        shadowOf(activity).setCurrentFocus(text);
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(100);
    }

    @Test
    public void searchFindsHitsWrapsBothWaysAndCancelClears() throws Exception {
        open(true);
        click(R.id.btn_search);
        // Case is ignored: "Apple" matches on pages 0 and 2, so the toast reports two results.
        search("Apple");
        assertEquals("搜索到2个结果。", ShadowToast.getTextOfLatestToast());
        // The first next moves from page 0's hit to page 2's. Another next wraps to the first hit
        // with a toast, and prev from there wraps to the last hit.
        click(R.id.search_next);
        assertEquals(2, pages.getCurrentPage());
        click(R.id.search_next);
        assertEquals("查找完毕，返回第一项搜索结果", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages.getCurrentPage());
        click(R.id.search_prev);
        assertEquals("已是第一项搜索结果，去往最后一项", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages.getCurrentPage());
        click(R.id.search_cancel);
        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
        // After cancel the search bar is gone and the viewer's searchTextNext(true) must return 0.
        assertEquals(0, viewer.searchTextNext(true));
    }

    @Test
    public void searchWithoutHitTellsSoAndEmptyKeySearchesNothing() throws Exception {
        open(true);
        click(R.id.btn_search);
        // "plum" is on no page; next and prev must end with the no-result toast.
        search("plum");
        click(R.id.search_next);
        click(R.id.search_prev);
        assertEquals("未搜索到结果。", ShadowToast.getTextOfLatestToast());
        // Clears the toast history, so the test can show that the empty search raises no toast at
        // all.
        ShadowToast.reset();
        search("");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void newSearchStartsAtItsFirstHit() throws Exception {
        open(true);
        click(R.id.btn_search);
        // A next inside the "apple" results must not carry over: "day" is also on pages 0 and 2,
        // and its first next must again go to page 2.
        search("apple");
        click(R.id.search_next);
        search("day");
        click(R.id.search_next);
        assertEquals("搜索到2个结果。", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages.getCurrentPage());
    }

    @Test
    public void propertiesDialogShowsFileAndDocumentInfo() throws Exception {
        open(true);
        click(R.id.btn_more);
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The properties dialog is reached through the property row of the popup opened by the
        // more button.
        more.getContentView().findViewById(R.id.doc_property_layout).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("reading.pdf", text(dialog, R.id.doc_name));
        assertEquals(file.getAbsolutePath(), text(dialog, R.id.doc_path));
        // The size is checked only as non-empty, since the test fixes no format for it.
        assertFalse(text(dialog, R.id.doc_size).isEmpty());
        assertEquals("Ann", text(dialog, R.id.doc_author));
        // Document info dates appear as yyyy-MM-dd HH:mm:ss, matching the values set in open.
        assertEquals("2023-01-02 03:04:05", text(dialog, R.id.doc_create_date));
        assertEquals("2024-06-07 08:09:10", text(dialog, R.id.doc_last_modify));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
