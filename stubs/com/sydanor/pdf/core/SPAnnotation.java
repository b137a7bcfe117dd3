// Stand-in for the native PDF engine's annotation (com.sydanor.pdf.core), over a PDFBox
// PDAnnotation of one page. Annotations of a page form a chain (getNext()).
//
// Data the program keeps in the annotation dictionary under its own keys:
//   /AnnotInfo     text    JSON the viewer writes (type, author, customType, filename, keySN)
//   /SrcStampAP    text    path of the stamp picture a stamp was made from
// Seal annotations (/Subtype /GoldGrid:AddSeal):
//   /KGBaseInfo    string  seal base info: "key=value" lines in UTF-16LE, base64 with the table
//                          "=A-Za-z0-9+/" (KGBase64); holds the document hash and UserName=
//   /KGCert        string  signer certificate, base64 (optionally PEM framed), in UTF-16LE
//   /KGSignMsg     string  signature over the hash, base64 in UTF-16LE
//   /KGNewHash     text    hash of the document at sealing time (checked when /KGFlags is 1)
//   /KGFlags       integer 0 or 1 (1: /KGNewHash is to be checked); 0 when absent
//   /KGSubVersion  integer seal format sub-version; -1 when absent (oldest format)
//   /KGESType      text    electronic seal type ("GB", "GMV4"; absent for RSA)
//   /KGBatchID     text    id shared by the seals put on several pages at once
// The standard keys are used too: /T author, /NM unique name, /CreationDate, /M, /Contents,
// /DA (free text font size and colour), /Sound (sound stream with /R, /C, /B).
package com.sydanor.pdf.core;

import android.graphics.Color;

import com.sydanor.pdf.viewer.SignInfo;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SPAnnotation {
    public enum Appearance_Type {
        SIG
    }

    final SPDocument doc;
    final int pageIndex;
    final PDAnnotation annot;
    final COSDictionary dict;
    private final SPAnnotation next;
    String blendMode;

    SPAnnotation(SPDocument doc, int pageIndex, PDAnnotation annot, SPAnnotation next) {
        this.doc = doc;
        this.pageIndex = pageIndex;
        this.annot = annot;
        this.dict = annot.getCOSObject();
        this.next = next;
    }

    public SPAnnotation getNext() {
        return next;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** The SPAnnotSubtype ordinal of the annotation's /Subtype. */
    public long getType() {
        return SPAnnotSubtype.fromPdfName(annot.getSubtype()).ordinal();
    }

    /** The /Subtype name as written in the file, e.g. "Text" or "GoldGrid:AddSeal". */
    public String getSubtype() {
        String s = annot.getSubtype();
        return s == null ? "" : s;
    }

    public String getTitle() {
        return dict.getString(COSName.T, "");
    }

    public void setTitle(String title) {
        dict.setString(COSName.T, title);
        doc.modified = true;
    }

    public void setContents(String contents) {
        annot.setContents(contents);
        annot.setModifiedDate(java.util.Calendar.getInstance());
        doc.modified = true;
    }

    public void setUniqueName(String name) {
        annot.setAnnotationName(name);
        doc.modified = true;
    }

    public void setAnnotInfo(String info) {
        dict.setString("AnnotInfo", info);
        doc.modified = true;
    }

    public void setLocked(boolean locked) {
        annot.setLocked(locked);
        doc.modified = true;
    }

    /** Ink strokes, each {x0, y0, x1, y1, ...} in user space (/InkList); updateAppearance draws them. */
    public void setInkList(float[][] strokes) {
        org.apache.pdfbox.cos.COSArray list = new org.apache.pdfbox.cos.COSArray();
        for (float[] stroke : strokes) {
            org.apache.pdfbox.cos.COSArray a = new org.apache.pdfbox.cos.COSArray();
            a.setFloatArray(stroke);
            list.add(a);
        }
        dict.setItem(COSName.INKLIST, list);
        doc.modified = true;
    }

    public String getContents() {
        String c = annot.getContents();
        return c == null ? "" : c;
    }

    public String getCreationDate() {
        return SPDocument.formatDate(dict.getDate(COSName.CREATION_DATE));
    }

    public String getModifiedDate() {
        return SPDocument.formatDate(dict.getDate(COSName.M));
    }

    public String getUniqueName() {
        String nm = annot.getAnnotationName();
        return nm == null ? "" : nm;
    }

    public SPRect getRect() {
        return SPRect.of(annot.getRectangle());
    }

    /** rect = {llx, lly, urx, ury} in user space. */
    public void setRect(float[] rect) {
        SPRect r = new SPRect(rect[0], rect[1], rect[2], rect[3]);
        annot.setRectangle(new PDRectangle(r.llx, r.lly, r.width(), r.height()));
        doc.modified = true;
    }

    public boolean isReadOnly() {
        return annot.isReadOnly();
    }

    public boolean isLocked() {
        return annot.isLocked();
    }

    public boolean isHidden() {
        return annot.isHidden() || annot.isNoView();
    }

    /** Removes the annotation (and its pop-up) from its page. */
    public void delete() {
        SPPage page = doc.getPages().getPage(pageIndex);
        try {
            List<PDAnnotation> list = page.page.getAnnotations();
            COSBase popup = dict.getDictionaryObject(COSName.getPDFName("Popup"));
            for (int i = list.size() - 1; i >= 0; i--) {
                COSDictionary d = list.get(i).getCOSObject();
                if (d == dict || d == popup) list.remove(i);
            }
            page.page.setAnnotations(list);
        } catch (IOException e) {
            return;
        }
        page.loaded = false;
        doc.modified = true;
    }

    public void setBorderWidth(float width) {
        COSDictionary bs = dict.getCOSDictionary(COSName.BS);
        if (bs == null) {
            bs = new COSDictionary();
            dict.setItem(COSName.BS, bs);
        }
        bs.setFloat(COSName.W, width);
        doc.modified = true;
    }

    /** Colour as {r, g, b} in 0..1. */
    public void setColor(float[] rgb) {
        annot.setColor(new PDColor(rgb, PDDeviceRGB.INSTANCE));
        doc.modified = true;
    }

    /** Builds the annotation's appearance stream anew from its properties. */
    public void updateAppearance() {
        annot.constructAppearances(doc.pd);
    }

    public void setBlendMode(String mode) {
        blendMode = mode;
    }

    /** Free text colour from the "r g b rg" operator of /DA; black when absent. */
    public int getFontColor() {
        String[] t = da();
        for (int i = 3; i < t.length; i++) {
            if (t[i].equals("rg")) {
                return Color.rgb(Math.round(num(t[i - 3]) * 255), Math.round(num(t[i - 2]) * 255),
                        Math.round(num(t[i - 1]) * 255));
            }
        }
        return Color.BLACK;
    }

    /** Free text font size from the "/Font size Tf" operator of /DA; 0 when absent. */
    public float getFontSize() {
        String[] t = da();
        for (int i = 1; i < t.length; i++) {
            if (t[i].equals("Tf")) return num(t[i - 1]);
        }
        return 0;
    }

    /** Free text font size: written into /DA with the colour. */
    public void setFontSize(float size) {
        writeDa(size, getFontColor());
    }

    public void setFontColor(int color) {
        writeDa(getFontSize(), color);
    }

    private void writeDa(float size, int color) {
        dict.setString(COSName.DA, String.format(java.util.Locale.US, "/Helv %.1f Tf %.3f %.3f %.3f rg", size,
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f));
        doc.modified = true;
    }

    private String[] da() {
        String da = dict.getString(COSName.DA, "");
        return da.trim().split("\\s+");
    }

    private static float num(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAnnotInfo() {
        return dict.getString("AnnotInfo", "");
    }

    public String getSrcStampAP() {
        return dict.getString("SrcStampAP");
    }

    /** Writes the first picture of the stamp's appearance to fileName as PNG; 0 on success. */
    public long saveToPNGBySrc(String fileName) {
        try {
            PDAppearanceStream ap = annot.getNormalAppearanceStream();
            if (ap == null || ap.getResources() == null) return -1;
            for (COSName name : ap.getResources().getXObjectNames()) {
                Object x = ap.getResources().getXObject(name);
                if (x instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) {
                    java.awt.image.BufferedImage img = ((org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) x).getImage();
                    return javax.imageio.ImageIO.write(img, "png", new java.io.File(fileName)) ? 0 : -1;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    private COSStream sound() {
        COSBase s = dict.getDictionaryObject(COSName.getPDFName("Sound"));
        return s instanceof COSStream ? (COSStream) s : null;
    }

    /** Samples of a sound annotation (decoded /Sound stream), null when there is none. */
    public byte[] getAnnotSound() {
        COSStream s = sound();
        if (s == null) return null;
        try (InputStream in = s.createInputStream()) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            return null;
        }
    }

    public int getAnnotSoundRate() {
        COSStream s = sound();
        return s == null ? 0 : (int) s.getFloat(COSName.getPDFName("R"), 0);
    }

    public int getAnnotSoundChannels() {
        COSStream s = sound();
        return s == null ? 0 : s.getInt(COSName.getPDFName("C"), 1);
    }

    public int getAnnotSoundBitspersample() {
        COSStream s = sound();
        return s == null ? 0 : s.getInt(COSName.getPDFName("B"), 8);
    }

    /** The form field of a widget annotation, null for other annotations. */
    public SPField getAssociatedField() {
        return doc.getFields().fieldOfWidget(this);
    }

    /**
     * Gives a signature widget its look: a formWidth x formHeight box with a red frame and the
     * text of data (UTF-8; characters outside printable ASCII are left out), drawn in the blend
     * mode set before.
     */
    public void setFormAppearance(Appearance_Type type, float formWidth, float formHeight, byte[] data) {
        try {
            PDAppearanceStream ap = new PDAppearanceStream(doc.pd);
            ap.setBBox(new PDRectangle(formWidth, formHeight));
            ap.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(doc.pd, ap)) {
                if (blendMode != null) {
                    PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                    gs.getCOSObject().setName(COSName.BM, blendMode);
                    cs.setGraphicsStateParameters(gs);
                }
                cs.setStrokingColor(1f, 0f, 0f);
                cs.addRect(1, 1, formWidth - 2, formHeight - 2);
                cs.stroke();
                String text = new String(data, java.nio.charset.StandardCharsets.UTF_8).replaceAll("[^\\x20-\\x7e]", "");
                float size = Math.min(12, formHeight / 3);
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, size);
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.newLineAtOffset(4, formHeight / 2 - size / 3);
                cs.showText(text);
                cs.endText();
            }
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(ap);
            annot.setAppearance(apd);
            doc.modified = true;
        } catch (IOException e) {
            // the widget keeps its former look
        }
    }

    public void setSignatureInfo(SignInfo info) {
        doc.signInfos.put(dict, info);
    }

    public SignInfo getSignatureInfo() {
        return doc.signInfos.get(dict);
    }

    // ---- seal data (keys in the header) ----

    public byte[] getAnnotBaseInfo() {
        return SPDocument.bytesOf(dict, "KGBaseInfo");
    }

    public byte[] getCertContext() {
        return SPDocument.bytesOf(dict, "KGCert");
    }

    public byte[] getCertSignMsg() {
        return SPDocument.bytesOf(dict, "KGSignMsg");
    }

    public String getKGNewHash() {
        return dict.getString("KGNewHash", "");
    }

    public int getKGFlags() {
        return dict.getInt("KGFlags", 0);
    }

    public int getKGSubVersion() {
        return dict.getInt("KGSubVersion", -1);
    }

    public String getESType() {
        return dict.getString("KGESType");
    }

    public String getAnnotBatchID() {
        return dict.getString("KGBatchID");
    }

    /** Checks a SHA256withRSA signature over data with the seal's certificate (/KGCert); 0 when it matches. */
    public long rsaVerify(byte[] data, byte[] signature) {
        try {
            String pem = new String(getCertContext(), "UTF-16LE")
                    .replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
            java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(pem)));
            java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(data);
            return sig.verify(signature) ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Records the seal check result for this seal (the viewer marks invalid seals). */
    public void setKGSealState(boolean valid) {
        doc.sealStates.put(dict, valid);
    }

    /** The last seal check result, null when the seal was not checked. */
    public Boolean getKGSealState() {
        return doc.sealStates.get(dict);
    }
}
