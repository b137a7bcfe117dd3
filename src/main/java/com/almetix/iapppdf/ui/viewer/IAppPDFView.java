package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.handwritingutil.SPHandwritingInfo;
import com.almetix.iapppdf.handwritingutil.SPHandwritingUtils;
import com.almetix.ireader.core.KgOfdCustomTag;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdSignature;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView.DocType;
import com.sydanor.pdf.viewer.SPView.ReadMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reader view a caller embeds: opens a PDF (doc type 0) or OFD (doc type 1) file, shows it in
 * continuous (read mode 1, the default) or single page (0) mode, and offers search, outline, saving
 * and annotating on top of SPReaderViews.
 * <p>
 * openDocument returns 0 when the document is open, 1 when the file is missing or unreadable,
 * 2 when it is damaged (no PDF/OFD), 3 when its extension is neither .pdf nor .ofd.
 * <p>
 * Handwriting uses the pen layer (com.ebensz PennableLayout) only when setSupportEbenT7Mode(true)
 * was called and the device is the pen tablet, told by Build.MANUFACTURER equal to "Ebensz"
 * (case ignored); everywhere else the PDFHandWriteView handed to openHandWriteAnnotation is used.
 */
public class IAppPDFView extends SPReaderViews {

    /** Build.MANUFACTURER of the pen tablet. */
    static final String EBEN_T7_MANUFACTURER = "Ebensz";

    private String copyRight;
    private boolean supportEbenT7Mode;
    private boolean vectorSign;

    private final ArrayList<Integer> searchPages = new ArrayList<>();
    private final ArrayList<RectF> searchRects = new ArrayList<>();
    private int searchIndex;

    public IAppPDFView(Context context) {
        super(context);
    }

    /** Keeps the caller's copyright key as given. */
    public void setCopyRight(String copyRight) {
        this.copyRight = copyRight;
    }

    public void setUserName(String userName) {
        mUserName = userName == null ? "" : userName;
    }

    public void setSupportEbenT7Mode(boolean support) {
        supportEbenT7Mode = support;
    }

    /** Whether handwriting is saved as vector strokes (ink annotations). */
    public void setVectorSign(boolean vectorSign) {
        this.vectorSign = vectorSign;
    }

    private boolean usePenLayer() {
        return supportEbenT7Mode && EBEN_T7_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public int openDocument(String path) {
        if (path == null || !new File(path).canRead()) {
            return 1;
        }
        String name = path.toLowerCase(Locale.ROOT);
        try {
            if (name.endsWith(".pdf")) {
                SPDocument doc = SPDocument.open(path);
                closeDocument();
                setDocument(doc);
                setDocType(DocType.PDF);
            } else if (name.endsWith(".ofd")) {
                KgOfdDocument doc = KgOfdDocument.open(path);
                closeDocument();
                setDocument(doc);
                setDocType(DocType.OFD);
            } else {
                return 3;
            }
        } catch (IOException | RuntimeException e) {
            return 2;
        }
        showDocument();
        return 0;
    }

    /** 0 single page, 1 continuous. */
    public int getReadMode() {
        return readMode == ReadMode.SINGLE ? 0 : 1;
    }

    public void setReadMode(int mode) {
        readMode = mode == 0 ? ReadMode.SINGLE : ReadMode.SERIAL;
    }

    /** Lays the pages out again in the current read mode. */
    public void reloadView() {
        if (pdfView != null) {
            pdfView.showDocument(readMode, mDocType);
        }
    }

    /** 0 PDF, 1 OFD. */
    public int getDocType() {
        return mDocType == DocType.PDF ? 0 : 1;
    }

    public SPDocument getDocument() {
        return pdfDoc;
    }

    public KgOfdDocument getOfdDocument() {
        return ofdDoc;
    }

    public void refreshPage(int pageIndex) {
        if (pdfView != null) {
            pdfView.refresh(pageIndex);
        }
    }

    public void refreshDocument() {
        if (pdfView == null) {
            return;
        }
        if (pdfDoc != null) {
            for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                pdfDoc.refreshPage(i, false);
            }
        }
        pdfView.invalidate();
    }

    public void closeDocument() {
        if (pdfView != null) {
            rootLayout.removeView(pdfView);
            pdfView = null;
        }
        if (pdfDoc != null) {
            pdfDoc.close();
            pdfDoc = null;
        }
        if (ofdDoc != null) {
            ofdDoc.close();
            ofdDoc = null;
        }
        searchPages.clear();
        searchRects.clear();
    }

    public boolean isDocumentModified() {
        if (mDocType == DocType.PDF) {
            return pdfDoc != null && pdfDoc.isModified();
        }
        return ofdDoc != null && ofdDoc.isModified();
    }

    /** Writes the document back to its file; 0 on success. */
    public int saveDocument() {
        if (mDocType == DocType.PDF) {
            return pdfDoc == null ? -1 : pdfDoc.save();
        }
        return ofdDoc == null ? -1 : (int) ofdDoc.save();
    }

    /** Writes the document to another file; 0 on success. */
    public int saveAsDocument(String path) {
        if (mDocType == DocType.PDF) {
            return pdfDoc == null ? -1 : pdfDoc.saveAs(path);
        }
        return ofdDoc == null ? -1 : (int) ofdDoc.saveAs(path);
    }

    // ---- search ----

    /**
     * Finds key on every page, highlights the hits in color and shows the first one. Returns the
     * hit rectangles (page coordinates), or null when there is none.
     */
    public ArrayList<RectF> searchText(String key, int color) {
        stopSearchText();
        if (mDocType == DocType.OFD) {
            for (int i = 0; i < ofdDoc.getPageCount(); i++) {
                for (float[] r : ofdDoc.searchText(i, key)) {
                    searchPages.add(i);
                    searchRects.add(new RectF(r[0], r[1], r[2], r[3]));
                }
            }
        }
        for (int i = 0; mDocType == DocType.PDF && i < pdfDoc.getPages().getCount(); i++) {
            for (RectF r : pdfDoc.getPages().getPage(i).searchText(key)) {
                searchPages.add(i);
                searchRects.add(r);
            }
        }
        if (searchRects.isEmpty()) {
            return null;
        }
        pdfView.setSearchResult(searchPages, searchRects, color);
        pdfView.showSearchHit(0);
        return new ArrayList<>(searchRects);
    }

    /** Shows the next hit (after the last: the first when wrap); returns its index. */
    public int searchTextNext(boolean wrap) {
        return showSearchHit(searchIndex + 1, wrap);
    }

    /** Shows the previous hit (before the first: the last when wrap); returns its index. */
    public int searchTextPrevious(boolean wrap) {
        return showSearchHit(searchIndex - 1, wrap);
    }

    private int showSearchHit(int index, boolean wrap) {
        int n = searchRects.size();
        if (n == 0) {
            return 0;
        }
        if (index >= n) {
            index = wrap ? 0 : n - 1;
        } else if (index < 0) {
            index = wrap ? n - 1 : 0;
        }
        searchIndex = index;
        pdfView.showSearchHit(index);
        return index;
    }

    public void stopSearchText() {
        searchPages.clear();
        searchRects.clear();
        searchIndex = 0;
        if (pdfView != null) {
            pdfView.setSearchResult(null, null, 0);
        }
    }

    // ---- outline ----

    public List<OutlineLink> getOutlineList() {
        List<OutlineLink> list = new ArrayList<>();
        if (mDocType == DocType.PDF) {
            for (SPBookmark bookmark : pdfDoc.getBookmarks()) {
                list.add(new OutlineLink(bookmark));
            }
        } else {
            for (KgOfdOutline outline : ofdDoc.getOutlines()) {
                list.add(new OutlineLink(outline));
            }
        }
        return list;
    }

    /** Custom tags of an OFD document; a PDF has none. */
    public List<OutlineLink> getCustomtagList() {
        List<OutlineLink> list = new ArrayList<>();
        if (mDocType == DocType.OFD) {
            for (KgOfdCustomTag tag : ofdDoc.getCustomTags()) {
                list.add(new OutlineLink(tag));
            }
        }
        return list;
    }

    public void gotoCustomtagItem(OutlineLink link) {
        jumpToPage(link.getCustomtag().getPageIndex());
    }

    public void jumpToPage(int pageIndex) {
        if (pdfView != null) {
            pdfView.gotoPage(pageIndex);
        }
    }

    public List<KgOfdSignature> getOfdSignatureList() {
        // a copy: DocumentActivity clears the list it was given before asking again
        return ofdDoc == null ? new ArrayList<KgOfdSignature>() : new ArrayList<>(ofdDoc.getSignatures());
    }

    // ---- annotating ----

    /** The next tap on the page places a free-text annotation (OnViewTouchAddAnnotListener). */
    public void openTextAnnotation() {
        isAnnotation = true;
    }

    /**
     * Adds a free-text annotation with the text, author, font size and colour of annot, its top
     * left corner at the view point (x, y).
     */
    public void doSaveFreeTextAnnot(Annotation annot, float x, float y) {
        PointF pt = new PointF(x, y);
        int pageIndex = pdfView.pageIndexFromPoint(pt);
        if (pageIndex < 0 || TextUtils.isEmpty(annot.getAnnoContent())) {
            return;
        }
        float size = annot.getAnnotFontSize() > 0 ? annot.getAnnotFontSize() : 12;
        String[] lines = annot.getAnnoContent().split("\n");
        int longest = 1;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        String author = TextUtils.isEmpty(annot.getAuthorName()) ? mUserName : annot.getAuthorName();
        if (mDocType == DocType.OFD) {
            // the same box on an OFD page, in millimetres (font size in points)
            RectF bounds = pdfView.getPageViewBounds(pageIndex);
            float scale = bounds.width() / ofdDoc.getPageWidth(pageIndex);
            float left = (x + pdfView.getScrollX() - bounds.left) / scale;
            float top = (y + pdfView.getScrollY() - bounds.top) / scale;
            size = size * 25.4f / 72;
            float[] rect = { left, top, Math.min(ofdDoc.getPageWidth(pageIndex), left + longest * size + 1.4f),
                    Math.min(ofdDoc.getPageHeight(pageIndex), top + lines.length * size * 1.25f + 1.4f) };
            if (ofdDoc.addTextAnnot(pageIndex, rect, annot.getAnnoContent(), author, size, annot.getAnnotFontColor()) != null) {
                ofdDoc.setModified(true);
                pdfView.refresh(pageIndex);
            }
            return;
        }
        pdfView.coordinateViewToUser(pageIndex, pt);
        SPRect box = pdfDoc.getPages().getPage(pageIndex).getBox();
        float right = Math.min(box.urx, pt.x + longest * size + 4);
        float bottom = Math.max(box.lly, pt.y - lines.length * size * 1.25f - 4);
        SPAnnotation annotation = pdfDoc.getPages().getPage(pageIndex).addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
        annotation.setRect(new float[] { pt.x, bottom, right, pt.y });
        annotation.setContents(annot.getAnnoContent());
        annotation.setTitle(author);
        annotation.setFontSize(size);
        annotation.setFontColor(annot.getAnnotFontColor());
        annotation.updateAppearance();
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }

    /**
     * Starts handwriting: the pen layer on the pen tablet, otherwise layer (the drawing view)
     * laid over the pages.
     */
    public void openHandWriteAnnotation(View layer, PDFHandWriteView handWriteView) {
        if (usePenLayer()) {
            mPennableLayout = new PennableLayout(mContext);
            transformMatrix.setScale(pdfView.getZoom(), pdfView.getZoom());
            transformMatrix.postTranslate(-pdfView.getScrollX(), -pdfView.getScrollY());
            mPennableLayout.setTransform(transformMatrix);
            handWriteView.penLayer = mPennableLayout;
            rootLayout.addView(mPennableLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            rootLayout.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Ends handwriting without saving. */
    public void doCloseHandwriteInfo(View layer, PDFHandWriteView handWriteView) {
        if (mPennableLayout != null) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
        handWriteView.doClearHandwriteInfo();
        rootLayout.removeView(layer);
    }

    /**
     * Writes the strokes drawn into ink annotations (one per page and pen), refreshes their pages
     * when refresh is set, ends handwriting and tells OnHandwritingSavedListener.
     */
    public void doSaveHandwriteInfo(boolean refresh, boolean usePressure, PDFHandWriteView handWriteView) {
        if (mPennableLayout != null) {
            doSaveVectorEBHandwriteInfoTask(refresh, usePressure);
            return;
        }
        LinkedList<SPHandwritingInfo> infos = new LinkedList<>();
        String annotInfo = annotInfo2Json("Stamp", mUserName, "", null);
        float zoom = pdfView.getZoom();
        Map<Integer, List<PDFHandWriteView.Stroke>> ofdInk = new TreeMap<>();
        for (PDFHandWriteView.Stroke stroke : handWriteView.getStrokes()) {
            float[] pts = stroke.getPoints();
            float[] pressures = stroke.getPressures();
            if (pts.length < 2) {
                continue;
            }
            int pageIndex = pdfView.pageIndexFromPoint(new PointF(pts[0], pts[1]));
            if (pageIndex < 0) {
                continue;
            }
            if (mDocType == DocType.OFD) {
                if (!ofdInk.containsKey(pageIndex)) {
                    ofdInk.put(pageIndex, new ArrayList<PDFHandWriteView.Stroke>());
                }
                ofdInk.get(pageIndex).add(stroke);
                continue;
            }
            SPHandwritingInfo info = null;
            for (SPHandwritingInfo i : infos) {
                if (i.getPageIndex() == pageIndex) {
                    info = i;
                }
            }
            if (info == null) {
                info = new SPHandwritingInfo(pdfView, pageIndex, false, mUserName, mUniqueName, annotInfo, usePressure);
                infos.add(info);
            }
            info.setPenWidth(stroke.getWidth() / zoom);
            info.setPenColor(stroke.getColor());
            RectF bounds = pdfView.getPageViewBounds(pageIndex);
            int count = pts.length / 2;
            for (int k = 0; k < count; k++) {
                int phase = k == 0 ? 0 : (k == count - 1 ? 1 : 2);
                float x = (pts[2 * k] + pdfView.getScrollX() - bounds.left) / zoom;
                float y = (pts[2 * k + 1] + pdfView.getScrollY() - bounds.top) / zoom;
                info.addPoint(new SPTimedPoint(x, y, pressures[k], phase, MotionEvent.TOOL_TYPE_STYLUS), phase);
            }
        }
        // on an OFD page, one annotation by the user holds the page's strokes, in millimetres
        for (Map.Entry<Integer, List<PDFHandWriteView.Stroke>> page : ofdInk.entrySet()) {
            int pageIndex = page.getKey(), count = page.getValue().size();
            float mm = ofdDoc.getPageWidth(pageIndex) / pdfView.getPageViewBounds(pageIndex).width();
            float[][] paths = new float[count][];
            float[] widths = new float[count];
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                PDFHandWriteView.Stroke stroke = page.getValue().get(i);
                paths[i] = stroke.getPoints();
                for (int k = 0; k + 1 < paths[i].length; k += 2) {
                    float[] pt = pdfView.viewToOfdPage(pageIndex, paths[i][k], paths[i][k + 1]);
                    paths[i][k] = pt[0];
                    paths[i][k + 1] = pt[1];
                }
                widths[i] = stroke.getWidth() * mm;
                colors[i] = stroke.getColor();
            }
            if (ofdDoc.addInkAnnot(pageIndex, paths, widths, colors, mUserName) != null) {
                ofdDoc.setModified(true);
                if (refresh) {
                    pdfView.refresh(pageIndex);
                }
            }
        }
        if (!infos.isEmpty()) {
            new SPHandwritingUtils(pdfView, infos, isMultiplyBlendMode).saveHandwriting();
            for (SPHandwritingInfo info : infos) {
                pdfDoc.refreshPage(info.getPageIndex(), false);
                if (refresh) {
                    pdfView.refresh(info.getPageIndex());
                }
            }
        }
        handWriteView.doClearHandwriteInfo();
        rootLayout.removeView(handWriteView);
        if (mOnHandwritingSavedListener != null) {
            mOnHandwritingSavedListener.onHandwritingSaved(null);
        }
    }
}
