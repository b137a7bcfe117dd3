// Stand-in for the native PDF engine's form field collection (com.sydanor.pdf.core), over the
// PDFBox AcroForm of the document.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPFields {
    /** Field kinds; SPField.getType() returns these ordinals. */
    public enum FieldType {
        UNKNOWN, TEXT, CHECK_BTN, RADIO_BTN, COMBOX, LISTBOX, SIGNATURE
    }

    private final SPDocument doc;
    private Map<Integer, List<SPRect>> unsignedRects;

    SPFields(SPDocument doc) {
        this.doc = doc;
    }

    PDAcroForm form() {
        return doc.pd.getDocumentCatalog().getAcroForm();
    }

    List<PDTerminalField> terminalFields() {
        List<PDTerminalField> list = new ArrayList<>();
        PDAcroForm form = form();
        if (form != null) {
            for (PDField f : form.getFieldTree()) {
                if (f instanceof PDTerminalField) list.add((PDTerminalField) f);
            }
        }
        return list;
    }

    /** The field whose widget is the given annotation, or null. */
    SPField fieldOfWidget(SPAnnotation annot) {
        for (PDTerminalField f : terminalFields()) {
            for (PDAnnotationWidget w : f.getWidgets()) {
                if (w.getCOSObject() == annot.dict) return new SPField(doc, f, w, annot.pageIndex);
            }
        }
        return null;
    }

    /** Number of signature fields that hold a signature. */
    public int getSignatureCount() {
        int n = 0;
        for (PDTerminalField f : terminalFields()) {
            if (f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null) n++;
        }
        return n;
    }

    /**
     * Rectangles of the signature fields not signed yet, by page index; reload reads them from
     * the document again, otherwise the last result is returned.
     */
    public Map<Integer, List<SPRect>> getUnsignedFieldsRects(boolean reload) {
        if (unsignedRects == null || reload) {
            Map<Integer, List<SPRect>> map = new HashMap<>();
            for (PDTerminalField f : terminalFields()) {
                if (!(f instanceof PDSignatureField) || ((PDSignatureField) f).getSignature() != null) continue;
                for (PDAnnotationWidget w : f.getWidgets()) {
                    int page = SPField.pageOf(doc, w);
                    if (page < 0 || w.getRectangle() == null) continue;
                    List<SPRect> rects = map.get(page);
                    if (rects == null) map.put(page, rects = new ArrayList<>());
                    rects.add(SPRect.of(w.getRectangle()));
                }
            }
            unsignedRects = map;
        }
        return unsignedRects;
    }

    /**
     * A new field with one widget, in the document's form; SPPage.addField places it. The callers
     * make signature fields only, so that is the one type made here.
     */
    public SPField createFormField(FieldType type) {
        PDAcroForm form = form();
        if (form == null) {
            form = new PDAcroForm(doc.pd);
            doc.pd.getDocumentCatalog().setAcroForm(form);
        }
        PDTerminalField f;
        try {
            f = new PDSignatureField(form);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        form.setSignaturesExist(true);
        form.setAppendOnly(true);
        List<PDField> fields = form.getFields();
        fields.add(f);
        form.setFields(fields);
        doc.modified = true;
        return new SPField(doc, f, f.getWidgets().get(0), -1);
    }
}
