// Stand-in for the native PDF engine's outline item (com.sydanor.pdf.core): its title and where
// it leads, read by PDFBox from the document outline.
package com.sydanor.pdf.core;

public class SPBookmark {
    private final String title;
    private final SPDest dest;

    SPBookmark(String title, SPDest dest) {
        this.title = title == null ? "" : title;
        this.dest = dest;
    }

    public String getTitle() {
        return title;
    }

    public SPDest getDest() {
        return dest;
    }
}
