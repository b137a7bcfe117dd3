// Stand-in for the native PDF engine's page collection (com.sydanor.pdf.core), over PDFBox's
// page tree.
package com.sydanor.pdf.core;

public class SPPages {
    private final SPDocument doc;
    private final SPPage[] pages;

    SPPages(SPDocument doc) {
        this.doc = doc;
        this.pages = new SPPage[doc.pd.getNumberOfPages()];
    }

    public long getCount() {
        return pages.length;
    }

    public SPPage getPage(int index) {
        if (pages[index] == null) {
            pages[index] = new SPPage(doc, index, doc.pd.getPage(index));
        }
        return pages[index];
    }
}
