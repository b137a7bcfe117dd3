// Stand-in for the native PDF engine's form field (com.sydanor.pdf.core), over a PDFBox terminal
// field and the widget it was found by. Keys of its own in the field dictionary: /ISP and
// /KGProperty (signer data of a signature field, base64 strings).
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.List;

public class SPField {
    final SPDocument doc;
    final PDTerminalField field;
    final PDAnnotationWidget widget;
    int pageIndex;

    SPField(SPDocument doc, PDTerminalField field, PDAnnotationWidget widget, int pageIndex) {
        this.doc = doc;
        this.field = field;
        this.widget = widget;
        this.pageIndex = pageIndex;
    }

    static int pageOf(SPDocument doc, PDAnnotation a) {
        PDPage p = a.getPage();
        if (p != null) return doc.pd.getPages().indexOf(p);
        for (int i = 0; i < doc.pd.getNumberOfPages(); i++) {
            try {
                for (PDAnnotation x : doc.pd.getPage(i).getAnnotations()) {
                    if (x.getCOSObject() == a.getCOSObject()) return i;
                }
            } catch (IOException ignored) {
                // a page whose annotations can't be read holds none
            }
        }
        return -1;
    }

    /** The SPFields.FieldType ordinal of the field. */
    public long getType() {
        SPFields.FieldType t = SPFields.FieldType.UNKNOWN;
        if (field instanceof PDTextField) t = SPFields.FieldType.TEXT;
        else if (field instanceof PDCheckBox) t = SPFields.FieldType.CHECK_BTN;
        else if (field instanceof PDRadioButton) t = SPFields.FieldType.RADIO_BTN;
        else if (field instanceof PDComboBox) t = SPFields.FieldType.COMBOX;
        else if (field instanceof PDListBox) t = SPFields.FieldType.LISTBOX;
        else if (field instanceof PDSignatureField) t = SPFields.FieldType.SIGNATURE;
        return t.ordinal();
    }

    public String getName() {
        return field.getFullyQualifiedName();
    }

    public void setName(String name) {
        field.setPartialName(name);
        doc.modified = true;
    }

    /** The field value; a combo or list box gives its chosen option(s), comma-separated. */
    public String getValue() {
        if (field instanceof PDChoice) return String.join(",", ((PDChoice) field).getValue());
        return field.getValueAsString();
    }

    /** Text, combo or list box value; the widgets' appearance is built anew. */
    public void setValue(String value) {
        try {
            field.setValue(value);
            doc.modified = true;
        } catch (IOException | IllegalArgumentException e) {
            // a value the field refuses (not among its options) leaves it as it was
        }
    }

    /** The choices of a combo or list box (display texts), empty for other fields. */
    public String[] getOptions() {
        if (!(field instanceof PDChoice)) return new String[0];
        return ((PDChoice) field).getOptionsDisplayValues().toArray(new String[0]);
    }

    /** The export values of a combo or list box, in the order of getOptions, empty for other fields. */
    public String[] getOptionValues() {
        if (!(field instanceof PDChoice)) return new String[0];
        return ((PDChoice) field).getOptionsExportValues().toArray(new String[0]);
    }

    public boolean isReadOnly() {
        return field.isReadOnly();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Rectangle of the widget the field was found by. */
    public SPRect getRect() {
        return SPRect.of(widget.getRectangle());
    }

    /** Check box: toggles it. Radio button: selects the button that was touched. */
    public void checkButtonState() {
        try {
            if (field instanceof PDCheckBox) {
                PDCheckBox box = (PDCheckBox) field;
                if (box.isChecked()) box.unCheck(); else box.check();
                doc.modified = true;
            } else if (field instanceof PDRadioButton) {
                for (COSName state : widget.getAppearance().getNormalAppearance().getSubDictionary().keySet()) {
                    if (!state.equals(COSName.Off)) {
                        ((PDRadioButton) field).setValue(state.getName());
                        doc.modified = true;
                    }
                }
            }
        } catch (IOException | NullPointerException e) {
            // a button without on-state appearance can't change state
        }
    }

    /** Removes the field from the form and its widgets from their pages. */
    public void delete() {
        PDNonTerminalField parent = field.getParent();
        // the /Kids or /Fields array itself: PDFBox's field lists write back the array they came from
        org.apache.pdfbox.cos.COSArray siblings = parent != null ? parent.getCOSObject().getCOSArray(COSName.KIDS)
                : doc.getFields().form().getCOSObject().getCOSArray(COSName.FIELDS);
        if (siblings != null) siblings.removeObject(field.getCOSObject());
        for (PDAnnotationWidget w : field.getWidgets()) {
            int page = pageOf(doc, w);
            if (page < 0) continue;
            try {
                PDPage p = doc.pd.getPage(page);
                List<PDAnnotation> annots = p.getAnnotations();
                annots.removeIf(a -> a.getCOSObject() == w.getCOSObject());
                p.setAnnotations(annots);
            } catch (IOException ignored) {
                // nothing to remove from a page whose annotations can't be read
            }
            doc.getPages().getPage(page).loaded = false;
        }
        doc.modified = true;
    }

    public SPSignature getSignature() {
        if (!(field instanceof PDSignatureField)) return null;
        return new SPSignature(doc, (PDSignatureField) field, null);
    }

    /** Starts a signature for this (signature) field: setName, then signSave. */
    public SPSignature createSignature() {
        if (!(field instanceof PDSignatureField)) return null;
        return new SPSignature(doc, (PDSignatureField) field, new org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature());
    }

    public byte[] getISP() {
        return SPDocument.bytesOf(field.getCOSObject(), "ISP");
    }

    public byte[] getKGProperty() {
        return SPDocument.bytesOf(field.getCOSObject(), "KGProperty");
    }
}
