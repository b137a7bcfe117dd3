// Stand-in for the native PDF engine's rectangle (com.sydanor.pdf.core): PDF user space,
// lower-left (llx, lly) and upper-right (urx, ury) corners in points.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SPRect {
    public float llx;
    public float lly;
    public float urx;
    public float ury;

    public SPRect(float llx, float lly, float urx, float ury) {
        this.llx = Math.min(llx, urx);
        this.lly = Math.min(lly, ury);
        this.urx = Math.max(llx, urx);
        this.ury = Math.max(lly, ury);
    }

    public float width() {
        return urx - llx;
    }

    public float height() {
        return ury - lly;
    }

    /** A PDFBox rectangle as SPRect; an empty one at the origin for null. */
    static SPRect of(PDRectangle r) {
        if (r == null) return new SPRect(0, 0, 0, 0);
        return new SPRect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }
}
