// Stand-in for the native PDF engine's digital signature (com.sydanor.pdf.core), over a PDFBox
// signature field; checks are done with BouncyCastle.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SPSignature {
    final SPDocument doc;
    final PDSignatureField field;

    SPSignature(SPDocument doc, PDSignatureField field) {
        this.doc = doc;
        this.field = field;
    }

    public String getSubFilter() {
        PDSignature sig = field.getSignature();
        String s = sig == null ? null : sig.getSubFilter();
        return s == null ? "" : s;
    }

    /** 0 when the signed bytes of the document still match the signature. */
    public long signVerifyNew() {
        throw new UnsupportedOperationException("todo #6");
    }

    /** The signer's certificate (DER). */
    public byte[] getCert() {
        throw new UnsupportedOperationException("todo #6");
    }

    /** Records the check result; the viewer marks invalid signatures. */
    public void setSignatureInvalid(boolean invalid) {
        doc.invalidSignatures.put(field.getCOSObject(), invalid);
    }

    public boolean isSignatureInvalid() {
        return Boolean.TRUE.equals(doc.invalidSignatures.get(field.getCOSObject()));
    }

    public void setName(String name) {
        throw new UnsupportedOperationException("todo #6");
    }

    public void signSave(String reason, byte[] keyFile, String password) {
        throw new UnsupportedOperationException("todo #6");
    }

    public void free() {
        throw new UnsupportedOperationException("todo #6");
    }
}
