// Stand-in for the native PDF engine's destination (com.sydanor.pdf.core): the page an outline
// item goes to (-1 when it leads to no page of the document).
package com.sydanor.pdf.core;

public class SPDest {
    private final int pageIndex;

    SPDest(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getGotoPageIndex() {
        return pageIndex;
    }
}
