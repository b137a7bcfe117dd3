/*
 * Stands in for the native OFD engine's annotation: one Annot element of a page annotation file
 * (Creator, LastModDate, Appearance Boundary). Deleting it removes the element from that file;
 * the document writes the file back when it is saved.
 */
package com.almetix.ireader.core;

import org.w3c.dom.Element;

public class KgOfdAnnotation {

    private final KgOfdDocument doc;
    private final String part;
    final Element element;
    private final int pageIndex;
    private final float[] rect;
    private boolean deleted;

    KgOfdAnnotation(KgOfdDocument doc, String part, Element element, int pageIndex, float[] rect) {
        this.doc = doc;
        this.part = part;
        this.element = element;
        this.pageIndex = pageIndex;
        this.rect = rect;
    }

    /** The annotation's author (the Creator attribute). */
    public String getTitle() {
        return element.getAttribute("Creator");
    }

    /** The LastModDate attribute, as the file writes it. */
    public String getCreationDate() {
        return element.getAttribute("LastModDate");
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** {left, top, right, bottom} in page millimetres (y downwards). */
    public float[] getAnnotRect() {
        return rect.clone();
    }

    /** Removes the annotation from its page; 0 on success, 1 when it was already deleted. */
    public long deleteAnnot() {
        if (deleted) {
            return 1;
        }
        element.getParentNode().removeChild(element);
        doc.removeAnnotation(this, part);
        deleted = true;
        return 0;
    }
}
