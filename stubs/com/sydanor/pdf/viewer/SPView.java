// Stand-in for the native PDF viewer's page view (com.sydanor.pdf.viewer.SPView). No rendering
// engine: pages are painted white with the outlines of their annotations and the search hits.
// The geometry is real:
// - SERIAL: pages one under another, fitted to the view width, `gap` pixels between them at zoom 1
//   (the whole layout scales with the zoom); the first page starts at (0, 0).
//   SINGLE: only the current page, fitted into the view, centred.
// - zoom multiplies the fitted size (1 = fitted); the content scrolls (View scrollX/scrollY).
// - Coordinates: "user" = PDF user space of a page (points, y up); "page" = points from the
//   top-left corner of the page's crop box; "content" = pixels of the laid-out content.
//   coordinateUserToView/coordinatePageToView and the bounds getters give content coordinates;
//   coordinateViewToUser, pageIndexFromPoint and the hit tests take points of the view itself
//   (touch coordinates), to which the scroll position is added.
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;

import java.util.List;
import java.util.Map;

public class SPView extends View {
    public enum ReadMode {
        SINGLE, SERIAL
    }

    public enum DocType {
        PDF, OFD
    }

    /** Told when the content moves, zooms, or the fitted size changes (relative to the first layout). */
    public interface OnSPViewMovedListener {
        void onSPViewMoved(int dx, int dy);

        void onSPViewZoomChanged(float zoomX, float zoomY);

        void onSPViewSizeChanged(float sizeScale);
    }

    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 10f;

    private final SPDocument doc;
    private final KgOfdDocument ofdDoc;
    private final int gap;
    private final float[] pageW;
    private final float[] pageH;
    private ReadMode readMode = ReadMode.SERIAL;
    private float zoom = 1;
    private float committedZoom = 1;
    private float baseScale;
    private float firstBaseScale;
    private int currentPage;
    private boolean highlightField;
    private boolean zoomState = true;
    private String timeLine;

    private List<Integer> hitPages;
    private List<RectF> hitRects;
    private int hitColor;
    private int hitCurrent = -1;

    private OnSPViewMovedListener movedListener;
    private OnPageLoadFinishListener pageLoadFinishListener;
    private OnPageChangeListener pageChangeListener;
    private OnViewMovedListener viewMovedListener;
    private OnSingleViewSaveListener singleViewSaveListener;

    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** userName: the native viewer's user; nothing here depends on it. */
    public SPView(Context context, SPDocument doc, String userName) {
        this(context, doc, null, (int) doc.getPages().getCount());
        for (int i = 0; i < pageW.length; i++) {
            SPPage p = doc.getPages().getPage(i);
            pageW[i] = p.getWidth();
            pageH[i] = p.getHeight();
        }
    }

    /** An OFD document: its pages are laid out in millimetres (page coordinates of OFD). */
    public SPView(Context context, KgOfdDocument ofdDoc, String userName) {
        this(context, null, ofdDoc, ofdDoc.getPageCount());
        ofdDoc.setPageView(this);
        for (int i = 0; i < pageW.length; i++) {
            pageW[i] = ofdDoc.getPageWidth(i);
            pageH[i] = ofdDoc.getPageHeight(i);
        }
    }

    private SPView(Context context, SPDocument doc, KgOfdDocument ofdDoc, int pageCount) {
        super(context);
        this.doc = doc;
        this.ofdDoc = ofdDoc;
        pageW = new float[pageCount];
        pageH = new float[pageCount];
        gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
        scroller = new OverScroller(context);
        Gestures listener = new Gestures();
        gestures = new GestureDetector(context, listener);
        scaleGestures = new ScaleGestureDetector(context, listener);
    }

    /** Drag scrolls, fling scrolls on (SINGLE: a sideways fling turns the page), pinch zooms. */
    private class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            stopVelocity();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            scrollBy(Math.round(dx), Math.round(dy));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            if (readMode == ReadMode.SINGLE && Math.abs(vx) > Math.abs(vy) * 2 && Math.round(contentWidth()) <= getWidth()) {
                gotoPage(currentPage + (vx < 0 ? 1 : -1));
            } else {
                scroller.fling(getScrollX(), getScrollY(), -Math.round(vx), -Math.round(vy),
                        0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector d) {
            if (!zoomState) return false;
            setZoom(zoom * d.getScaleFactor());
            commitZoom();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector d) {
            return zoomState;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector d) {
        }
    }

    public SPDocument getDocument() {
        return doc;
    }

    // ---- layout ----

    /**
     * Lays the pages out in the given mode and keeps the current page in view (the document
     * type is known from the constructor).
     */
    public void showDocument(ReadMode mode, DocType type) {
        int page = currentPage;
        readMode = mode;
        layoutPages();
        gotoPage(page);
        if (pageLoadFinishListener != null) pageLoadFinishListener.onPageLoadFinish(pageW.length);
    }

    private void layoutPages() {
        int vw = getWidth(), vh = getHeight();
        if (vw == 0 || vh == 0 || pageW.length == 0) return;
        float maxW = 0, maxH = 0;
        for (int i = 0; i < pageW.length; i++) {
            maxW = Math.max(maxW, pageW[i]);
            maxH = Math.max(maxH, pageH[i]);
        }
        baseScale = readMode == ReadMode.SERIAL ? vw / maxW : Math.min(vw / maxW, vh / maxH);
        if (firstBaseScale == 0) firstBaseScale = baseScale;
        if (movedListener != null) movedListener.onSPViewSizeChanged(baseScale / firstBaseScale);
        scrollTo(getScrollX(), getScrollY());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int page = currentPage;
        layoutPages();
        gotoPage(page);
    }

    private RectF pageRect(int i, float z) {
        float s = baseScale * z;
        float w = pageW[i] * s, h = pageH[i] * s;
        if (readMode == ReadMode.SINGLE) {
            float x = Math.max(0, (getWidth() - w) / 2), y = Math.max(0, (getHeight() - h) / 2);
            return new RectF(x, y, x + w, y + h);
        }
        float y = 0, maxW = 0;
        for (int k = 0; k < pageW.length; k++) {
            if (k < i) y += pageH[k] * s + gap * z;
            maxW = Math.max(maxW, pageW[k] * s);
        }
        float x = (Math.max(getWidth(), maxW) - w) / 2;
        return new RectF(x, y, x + w, y + h);
    }

    /** Bounds of a page at the current zoom, in content coordinates. */
    public RectF getPageViewBounds(int pageIndex) {
        return pageRect(pageIndex, zoom);
    }

    /** Bounds of a page at zoom 1, in content coordinates. */
    public RectF getPageView1fBounds(int pageIndex) {
        return pageRect(pageIndex, 1);
    }

    public int getGap() {
        return gap;
    }

    private float contentWidth() {
        if (pageW.length == 0) return 0;
        if (readMode == ReadMode.SINGLE) return Math.max(getWidth(), pageRect(currentPage, zoom).right);
        float maxW = 0;
        for (float w : pageW) maxW = Math.max(maxW, w * baseScale * zoom);
        return Math.max(getWidth(), maxW);
    }

    private float contentHeight() {
        if (pageW.length == 0) return 0;
        int last = readMode == ReadMode.SINGLE ? currentPage : pageW.length - 1;
        return Math.max(getHeight(), pageRect(last, zoom).bottom);
    }

    private int maxScrollX() {
        return Math.max(0, Math.round(contentWidth() - getWidth()));
    }

    private int maxScrollY() {
        return Math.max(0, Math.round(contentHeight() - getHeight()));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (movedListener != null) movedListener.onSPViewMoved(l - oldl, t - oldt);
        if (viewMovedListener != null) viewMovedListener.onViewMoved(l, t);
        if (readMode == ReadMode.SERIAL) {
            int page = pageIndexFromContent(l + getWidth() / 2f, t + getHeight() / 2f, true);
            if (page >= 0) setCurrentPage(page);
        }
    }

    private void setCurrentPage(int page) {
        if (page == currentPage) return;
        if (readMode == ReadMode.SINGLE && singleViewSaveListener != null) {
            singleViewSaveListener.onSingleViewSave(currentPage);
        }
        currentPage = page;
        if (pageChangeListener != null) pageChangeListener.onPageChanged(page, pageW.length);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the page: SINGLE makes it the page shown, SERIAL scrolls its top into view. */
    public void gotoPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageW.length) return;
        stopVelocity();
        if (readMode == ReadMode.SINGLE) {
            setCurrentPage(pageIndex);
            scrollTo(0, 0);
        } else {
            scrollTo(getScrollX(), Math.round(pageRect(pageIndex, zoom).top));
            setCurrentPage(pageIndex);
        }
        invalidate();
    }

    // ---- zoom and scroll ----

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Applies the zoom set by setZoom, keeping the point at the centre of the view in place. */
    public void commitZoom() {
        float old = committedZoom;
        if (old == zoom || baseScale == 0) return;
        float cx = getScrollX() + getWidth() / 2f, cy = getScrollY() + getHeight() / 2f;
        int page = pageIndexFromContent(cx, cy, true);
        committedZoom = zoom;
        if (page >= 0) {
            RectF before = pageRect(page, old), after = pageRect(page, zoom);
            float f = zoom / old;
            float nx = after.left + (cx - before.left) * f, ny = after.top + (cy - before.top) * f;
            scrollTo(Math.round(nx - getWidth() / 2f), Math.round(ny - getHeight() / 2f));
        }
        if (movedListener != null) movedListener.onSPViewZoomChanged(zoom / old, zoom / old);
        invalidate();
    }

    public void setZoomState(boolean enabled) {
        zoomState = enabled;
    }

    public void stopVelocity() {
        scroller.forceFinished(true);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    // ---- coordinates ----

    private float scale() {
        return baseScale * zoom;
    }

    /** user -> content, in place. */
    public void coordinateUserToView(int pageIndex, float[] pt) {
        SPRect box = doc.getPages().getPage(pageIndex).getBox();
        pt[0] = pt[0] - box.llx;
        pt[1] = box.ury - pt[1];
        coordinatePageToView(pageIndex, pt);
    }

    /** page -> content, in place. */
    public void coordinatePageToView(int pageIndex, float[] pt) {
        RectF b = pageRect(pageIndex, zoom);
        pt[0] = b.left + pt[0] * scale();
        pt[1] = b.top + pt[1] * scale();
    }

    /** view (touch) point -> user, in place. */
    public void coordinateViewToUser(int pageIndex, PointF p) {
        float[] u = viewToUser(pageIndex, p.x, p.y);
        p.set(u[0], u[1]);
    }

    /** view (touch) rectangle -> user, in place, corner by corner: top then holds the larger y. */
    public void coordinateViewToUser(int pageIndex, RectF r) {
        float[] a = viewToUser(pageIndex, r.left, r.top);
        float[] b = viewToUser(pageIndex, r.right, r.bottom);
        r.set(a[0], a[1], b[0], b[1]);
    }

    private float[] viewToUser(int pageIndex, float x, float y) {
        RectF b = pageRect(pageIndex, zoom);
        SPRect box = doc.getPages().getPage(pageIndex).getBox();
        float px = (x + getScrollX() - b.left) / scale(), py = (y + getScrollY() - b.top) / scale();
        return new float[] { box.llx + px, box.ury - py };
    }

    /** The page under a view (touch) point, -1 when the point is on no page. */
    public int pageIndexFromPoint(PointF p) {
        return pageIndexFromContent(p.x + getScrollX(), p.y + getScrollY(), false);
    }

    private int pageIndexFromContent(float x, float y, boolean nearest) {
        if (baseScale == 0) return -1;
        if (readMode == ReadMode.SINGLE) {
            return nearest || pageRect(currentPage, zoom).contains(x, y) ? currentPage : -1;
        }
        for (int i = 0; i < pageW.length; i++) {
            RectF b = pageRect(i, zoom);
            if (nearest ? y < b.bottom + gap || i == pageW.length - 1 : b.contains(x, y)) return i;
        }
        return -1;
    }

    // ---- hit tests ----

    private static boolean shown(SPAnnotation a) {
        return a.getType() != SPAnnotSubtype.SP_ANNOT_POPUP.ordinal() && !a.isHidden();
    }

    /** The topmost annotation under a view (touch) point, or null. */
    public SPAnnotation annotationOnTouch(PointF p) {
        int page = pageIndexFromPoint(p);
        if (doc == null || page < 0) return null;
        float[] u = viewToUser(page, p.x, p.y);
        SPAnnotation hit = null;
        for (SPAnnotation a = doc.getPages().getPage(page).loadAnnotation(); a != null; a = a.getNext()) {
            SPRect r = a.getRect();
            if (shown(a) && u[0] >= r.llx && u[0] <= r.urx && u[1] >= r.lly && u[1] <= r.ury) hit = a;
        }
        return hit;
    }

    /** The form field whose widget is under a view (touch) point, or null. */
    public SPField fieldOnTouch(PointF p) {
        SPAnnotation a = annotationOnTouch(p);
        return a != null && a.getType() == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal() ? a.getAssociatedField() : null;
    }

    /** The OFD annotation under a view (touch) point, or null. */
    public KgOfdAnnotation ofdAnnotationOnTouch(PointF p) {
        int page = pageIndexFromPoint(p);
        if (ofdDoc == null || page < 0) return null;
        float[] pt = viewToOfdPage(page, p.x, p.y);
        for (KgOfdAnnotation a : ofdDoc.getAnnotations(page)) {
            float[] r = a.getAnnotRect();
            if (pt[0] >= r[0] && pt[0] <= r[2] && pt[1] >= r[1] && pt[1] <= r[3]) return a;
        }
        return null;
    }

    /** view (touch) point -> OFD page millimetres {x, y}. */
    public float[] viewToOfdPage(int pageIndex, float x, float y) {
        RectF b = pageRect(pageIndex, zoom);
        return new float[] { (x + getScrollX() - b.left) / scale(), (y + getScrollY() - b.top) / scale() };
    }

    // ---- painting ----

    public void refresh(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageW.length) return;
        RectF b = pageRect(pageIndex, zoom);
        invalidate(Math.round(b.left) - getScrollX(), Math.round(b.top) - getScrollY(),
                Math.round(b.right) - getScrollX() + 1, Math.round(b.bottom) - getScrollY() + 1);
    }

    /** Reads the unsigned signature fields again and repaints the page. */
    public void refreshUnsignedRect(int pageIndex) {
        if (doc != null) doc.getFields().getUnsignedFieldsRects(true);
        refresh(pageIndex);
    }

    public void setHighlightField(boolean highlight) {
        highlightField = highlight;
        invalidate();
    }

    /** Search hits to highlight: page index and rectangle (page coordinates) of each; null clears. */
    public void setSearchResult(List<Integer> pages, List<RectF> rects, int color) {
        hitPages = pages;
        hitRects = rects;
        hitColor = color;
        hitCurrent = -1;
        invalidate();
    }

    /** Marks hit `index` as the current one and scrolls it into view. */
    public void showSearchHit(int index) {
        if (hitRects == null || index < 0 || index >= hitRects.size()) return;
        hitCurrent = index;
        int page = hitPages.get(index);
        RectF r = hitRects.get(index);
        if (readMode == ReadMode.SINGLE && page != currentPage) gotoPage(page);
        float[] pt = { r.left, r.top };
        coordinatePageToView(page, pt);
        if (pt[1] < getScrollY() || pt[1] > getScrollY() + getHeight() - r.height() * scale()
                || pt[0] < getScrollX() || pt[0] > getScrollX() + getWidth()) {
            scrollTo(Math.round(pt[0] - getWidth() / 4f), Math.round(pt[1] - getHeight() / 3f));
            setCurrentPage(page);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        Map<Integer, List<SPRect>> unsigned = highlightField && doc != null ? doc.getFields().getUnsignedFieldsRects(false) : null;
        for (int i = 0; i < pageW.length; i++) {
            if (readMode == ReadMode.SINGLE && i != currentPage) continue;
            RectF b = pageRect(i, zoom);
            if (b.bottom < getScrollY() || b.top > getScrollY() + getHeight()) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(b, paint);
            if (unsigned != null && unsigned.get(i) != null) {
                paint.setColor(0x40FFC000);
                for (SPRect r : unsigned.get(i)) canvas.drawRect(userRect(i, r), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            if (ofdDoc != null) {
                paint.setColor(Color.BLUE);
                for (KgOfdAnnotation a : ofdDoc.getAnnotations(i)) {
                    float[] r = a.getAnnotRect();
                    canvas.drawRect(pageRectToView(i, r[0], r[1], r[2], r[3]), paint);
                }
            }
            for (SPAnnotation a = doc == null ? null : doc.getPages().getPage(i).loadAnnotation(); a != null; a = a.getNext()) {
                if (!shown(a)) continue;
                Boolean valid = a.getKGSealState();
                SPField f = a.getType() == SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal() ? a.getAssociatedField() : null;
                SPSignature sig = f != null ? f.getSignature() : null;
                boolean bad = (valid != null && !valid) || (sig != null && sig.isSignatureInvalid());
                paint.setColor(bad ? Color.RED : Color.BLUE);
                canvas.drawRect(userRect(i, a.getRect()), paint);
            }
            if (hitRects != null) {
                paint.setStyle(Paint.Style.FILL);
                for (int k = 0; k < hitRects.size(); k++) {
                    if (hitPages.get(k) != i) continue;
                    paint.setColor(hitColor & 0x00FFFFFF | (k == hitCurrent ? 0xA0000000 : 0x50000000));
                    RectF r = hitRects.get(k);
                    canvas.drawRect(pageRectToView(i, r.left, r.top, r.right, r.bottom), paint);
                }
            }
        }
    }

    private RectF pageRectToView(int page, float left, float top, float right, float bottom) {
        float[] a = { left, top }, b = { right, bottom };
        coordinatePageToView(page, a);
        coordinatePageToView(page, b);
        return new RectF(a[0], a[1], b[0], b[1]);
    }

    private RectF userRect(int page, SPRect r) {
        float[] a = { r.llx, r.ury }, b = { r.urx, r.lly };
        coordinateUserToView(page, a);
        coordinateUserToView(page, b);
        return new RectF(a[0], a[1], b[0], b[1]);
    }

    // ---- listeners and settings ----

    public void setSPViewMovedListener(OnSPViewMovedListener l) {
        movedListener = l;
    }

    public void setOnPageLoadFinishListener(OnPageLoadFinishListener l) {
        pageLoadFinishListener = l;
    }

    public void setOnPageChangeListener(OnPageChangeListener l) {
        pageChangeListener = l;
    }

    public void setOnViewMovedListener(OnViewMovedListener l) {
        viewMovedListener = l;
    }

    public void setOnSingleViewSaveListener(OnSingleViewSaveListener l) {
        singleViewSaveListener = l;
    }

    /** The time line the native view stamps on handwriting; kept here, as this view draws none. */
    public void setTimeLine(String timeLine) {
        this.timeLine = timeLine;
    }
}
