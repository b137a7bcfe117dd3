// Stand-in for the native PDF engine's annotation type list (com.sydanor.pdf.core).
// Ordinals follow the annotation subtypes of the PDF reference in their order, an unknown entry
// first; SPAnnotation.getType() returns these ordinals.
package com.sydanor.pdf.core;

public enum SPAnnotSubtype {
    SP_ANNOT_UNKNOWN(""),
    SP_ANNOT_TEXT("Text"),
    SP_ANNOT_LINK("Link"),
    SP_ANNOT_FREE_TEXT("FreeText"),
    SP_ANNOT_LINE("Line"),
    SP_ANNOT_SQUARE("Square"),
    SP_ANNOT_CIRCLE("Circle"),
    SP_ANNOT_POLYGON("Polygon"),
    SP_ANNOT_POLYLINE("PolyLine"),
    SP_ANNOT_HIGHLIGHT("Highlight"),
    SP_ANNOT_UNDERLINE("Underline"),
    SP_ANNOT_SQUIGGLY("Squiggly"),
    SP_ANNOT_STRIKEOUT("StrikeOut"),
    SP_ANNOT_STAMP("Stamp"),
    SP_ANNOT_CARET("Caret"),
    SP_ANNOT_INK("Ink"),
    SP_ANNOT_POPUP("Popup"),
    SP_ANNOT_FILE_ATTACHMENT("FileAttachment"),
    SP_ANNOT_SOUND("Sound"),
    SP_ANNOT_MOVIE("Movie"),
    SP_ANNOT_WIDGET("Widget"),
    SP_ANNOT_SCREEN("Screen"),
    SP_ANNOT_PRINTER_MARK("PrinterMark"),
    SP_ANNOT_TRAP_NET("TrapNet"),
    SP_ANNOT_WATERMARK("Watermark"),
    SP_ANNOT_3D("3D");

    /** The /Subtype name of the PDF annotation dictionary. */
    final String pdfName;

    SPAnnotSubtype(String pdfName) {
        this.pdfName = pdfName;
    }

    static SPAnnotSubtype fromPdfName(String name) {
        for (SPAnnotSubtype t : values()) {
            if (t.pdfName.equals(name)) return t;
        }
        return SP_ANNOT_UNKNOWN;
    }
}
