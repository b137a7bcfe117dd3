/*
 * Wraps one outline entry of one of three kinds. Each constructor fixes objectType and fills the
 * matching reference, leaving the other two null. Callers check getObjectType before using the
 * getter for that kind, and toString gives the text a list row shows.
 */
package com.almetix.iapppdf;

import com.sydanor.pdf.core.SPBookmark;
import com.almetix.ireader.core.KgOfdCustomTag;
import com.almetix.ireader.core.KgOfdOutline;

/**
 * 大纲列表的一项：PDF书签、OFD大纲或OFD自定义标签
 */
public class OutlineLink {

    public enum ObjectType {
        PDFBOOKMARK, OFDOUTLINE, OFDCUSTOMTAG
    }

    /**
     * Final and set only by the constructor, so the kind never changes after creation.
     */
    private final ObjectType objectType;
    private SPBookmark bookmark;
    private KgOfdOutline outline;
    private KgOfdCustomTag customtag;

    public OutlineLink(SPBookmark bookmark) {
        this.objectType = ObjectType.PDFBOOKMARK;
        this.bookmark = bookmark;
    }

    public OutlineLink(KgOfdOutline outline) {
        this.objectType = ObjectType.OFDOUTLINE;
        this.outline = outline;
    }

    public OutlineLink(KgOfdCustomTag customtag) {
        this.objectType = ObjectType.OFDCUSTOMTAG;
        this.customtag = customtag;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public SPBookmark getBookmark() {
        return bookmark;
    }

    public KgOfdOutline getOutline() {
        return outline;
    }

    public KgOfdCustomTag getCustomtag() {
        return customtag;
    }

    /**
     * 列表行显示的文字（ArrayAdapter显示它）：书签或大纲标题、自定义标签名
     */
    @Override
    public String toString() {
        // The default branch covers OFDCUSTOMTAG, the only kind left after the two cases.
        switch (objectType) {
            case PDFBOOKMARK:
                return bookmark.getTitle();
            case OFDOUTLINE:
                return outline.getTitle();
            default:
                return customtag.getName();
        }
    }
}
