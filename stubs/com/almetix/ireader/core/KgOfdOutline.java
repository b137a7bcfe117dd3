package com.almetix.ireader.core;

/**
 * Stands in for the native OFD engine's outline entry: one OutlineElem of Document.xml, with the
 * page its Goto action points at.
 */
public class KgOfdOutline {

    private final String title;
    private final int pageIndex;
    private final int level;

    KgOfdOutline(String title, int pageIndex, int level) {
        this.title = title;
        this.pageIndex = pageIndex;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    /** The target page (0-based); -1 when the entry has no page destination. */
    public int getPageIndex() {
        return pageIndex;
    }

    /** Nesting depth, 0 for top-level entries. */
    public int getLevel() {
        return level;
    }
}
