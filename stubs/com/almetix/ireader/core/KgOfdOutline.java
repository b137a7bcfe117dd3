/*
 * Stands in for the native OFD engine's outline entry: one OutlineElem of Document.xml, with the
 * page its Goto action points at.
 */
package com.almetix.ireader.core;

public class KgOfdOutline {

    private final String title;
    private final int pageIndex;

    KgOfdOutline(String title, int pageIndex) {
        this.title = title;
        this.pageIndex = pageIndex;
    }

    public String getTitle() {
        return title;
    }

    /** The target page (0-based); -1 when the entry has no page destination. */
    public int getPageIndex() {
        return pageIndex;
    }
}
