/*
 * Stands in for the native OFD engine's custom tag item: an element of a custom tag file
 * (CustomTags.xml FileLoc) that refers to page objects, named by its element name, with the page
 * of its first ObjectRef.
 */
package com.almetix.ireader.core;

public class KgOfdCustomTag {

    private final String name;
    private final int pageIndex;

    KgOfdCustomTag(String name, int pageIndex) {
        this.name = name;
        this.pageIndex = pageIndex;
    }

    public String getName() {
        return name;
    }

    /** The page (0-based) of the tagged object; -1 when its PageRef names no page. */
    public int getPageIndex() {
        return pageIndex;
    }
}
