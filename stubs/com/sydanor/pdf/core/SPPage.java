// Stand-in for the native PDF engine's page (com.sydanor.pdf.core), over a PDFBox PDPage: size,
// the chain of its annotations, text search with PDFBox text positions, new annotations.
package com.sydanor.pdf.core;

import android.graphics.RectF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SPPage {
    final SPDocument doc;
    final int index;
    final PDPage page;
    /** First annotation of the cached chain, read again after SPDocument.refreshPage. */
    private SPAnnotation chain;
    boolean loaded;

    SPPage(SPDocument doc, int index, PDPage page) {
        this.doc = doc;
        this.index = index;
        this.page = page;
    }

    /** Width of the page's crop box in points. */
    public float getWidth() {
        return page.getCropBox().getWidth();
    }

    public float getHeight() {
        return page.getCropBox().getHeight();
    }

    /** The crop box in user space; page coordinates start at its top-left corner. */
    public SPRect getBox() {
        return SPRect.of(page.getCropBox());
    }

    /** The page's annotations as a chain (SPAnnotation.getNext()), in the page's order; null if none. */
    public SPAnnotation loadAnnotation() {
        if (!loaded) {
            chain = null;
            try {
                List<PDAnnotation> list = page.getAnnotations();
                for (int i = list.size() - 1; i >= 0; i--) {
                    chain = new SPAnnotation(doc, index, list.get(i), chain);
                }
            } catch (IOException e) {
                chain = null;
            }
            loaded = true;
        }
        return chain;
    }

    /**
     * Finds key in the page text, ignoring case, and returns one rectangle per hit in page
     * coordinates (points, origin at the top-left corner of the crop box).
     */
    public ArrayList<RectF> searchText(final String key) {
        final ArrayList<RectF> hits = new ArrayList<>();
        if (key == null || key.isEmpty()) return hits;
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    StringBuilder sb = new StringBuilder();
                    List<TextPosition> owner = new ArrayList<>();
                    for (TextPosition p : positions) {
                        String u = p.getUnicode();
                        for (int k = 0; k < u.length(); k++) {
                            sb.append(u.charAt(k));
                            owner.add(p);
                        }
                    }
                    String line = sb.toString();
                    for (int at = 0; at + key.length() <= line.length(); at++) {
                        if (!line.regionMatches(true, at, key, 0, key.length())) continue;
                        RectF r = null;
                        for (int k = at; k < at + key.length(); k++) {
                            TextPosition p = owner.get(k);
                            RectF c = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                                    p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                            if (r == null) r = c; else r.union(c);
                        }
                        hits.add(r);
                        at += key.length() - 1;
                    }
                }
            };
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            stripper.writeText(doc.pd, new StringWriter());
        } catch (IOException e) {
            hits.clear();
        }
        return hits;
    }

    /**
     * Appends a new annotation of the given type to the page, with creation and modification
     * date now and the print flag set. Call SPDocument.refreshPage to see it in loadAnnotation.
     */
    public SPAnnotation addAnnotation(SPAnnotSubtype type) {
        COSDictionary d = new COSDictionary();
        d.setItem(COSName.TYPE, COSName.ANNOT);
        d.setName(COSName.SUBTYPE, type.pdfName);
        Calendar now = Calendar.getInstance();
        d.setDate(COSName.CREATION_DATE, now);
        d.setDate(COSName.M, now);
        d.setItem(COSName.RECT, new PDRectangle(0, 0, 0, 0).getCOSArray());
        try {
            return append(PDAnnotation.createAnnotation(d));
        } catch (IOException e) {
            return null;
        }
    }

    /** Appends the annotation, printed, to the page; null when the page's annotations can't be read. */
    private SPAnnotation append(PDAnnotation a) {
        try {
            a.setPage(page);
            a.setPrinted(true);
            List<PDAnnotation> list = page.getAnnotations();
            list.add(a);
            page.setAnnotations(list);
        } catch (IOException e) {
            return null;
        }
        doc.modified = true;
        loaded = false;
        return new SPAnnotation(doc, index, a, null);
    }

    /** The page's content stream bytes, decoded and joined in order. */
    public byte[] getContents() {
        try (InputStream in = page.getContents()) {
            return in == null ? new byte[0] : IOUtils.toByteArray(in);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Places a new field's widget on this page and returns it as an annotation. */
    public SPAnnotation addField(SPField field) {
        SPAnnotation a = append(field.widget);
        if (a != null) field.pageIndex = index;
        return a;
    }
}
