// Stand-in for the native PDF engine's document (com.sydanor.pdf.core). The work is handed to
// PDFBox: the file is read into memory and parsed, pages, annotations, fields, outline and
// metadata come from the PDFBox model, and save/saveAs write it back. Check results that the
// callers set (seal state, invalid signatures, SignInfo) live only in this object, not in the file.
package com.sydanor.pdf.core;

import com.sydanor.pdf.viewer.SignInfo;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

public class SPDocument {
    PDDocument pd;
    final String path;
    /** The file's bytes as opened or last saved: signatures are checked and appended against them. */
    byte[] fileBytes;
    boolean modified;
    private SPPages pages;
    private SPFields fields;
    private long verifyResult = 1;
    final Map<COSDictionary, SignInfo> signInfos = Collections.synchronizedMap(new IdentityHashMap<>());
    final Map<COSDictionary, Boolean> sealStates = Collections.synchronizedMap(new IdentityHashMap<>());
    final Map<COSDictionary, Boolean> invalidSignatures = Collections.synchronizedMap(new IdentityHashMap<>());

    private SPDocument(String path, byte[] bytes) throws IOException {
        this.path = path;
        this.fileBytes = bytes;
        this.pd = PDDocument.load(bytes);
    }

    /** Opens the PDF file at path; throws when it is missing or no PDF. */
    public static SPDocument open(String path) throws IOException {
        return new SPDocument(path, Files.readAllBytes(new File(path).toPath()));
    }

    /** Continues with the document as written (after signing): the file's new bytes. */
    void reload(byte[] bytes) throws IOException {
        PDDocument old = pd;
        pd = PDDocument.load(bytes);
        old.close();
        fileBytes = bytes;
        pages = null;
        fields = null;
        modified = false;
    }

    public SPPages getPages() {
        if (pages == null) pages = new SPPages(this);
        return pages;
    }

    public SPFields getFields() {
        if (fields == null) fields = new SPFields(this);
        return fields;
    }

    /**
     * Drops what is cached for the page (its annotation chain) so the next loadAnnotation reads
     * the page as it is now. The flag asks the native renderer for a full re-render; there is no
     * renderer here.
     */
    public void refreshPage(int pageIndex, boolean full) {
        if (pageIndex >= 0 && pageIndex < getPages().getCount()) {
            getPages().getPage(pageIndex).loaded = false;
        }
    }

    public boolean isModified() {
        return modified;
    }

    /** Writes the document back to its file; 0 on success. */
    public int save() {
        int ret = saveAs(path);
        if (ret == 0) {
            modified = false;
        }
        return ret;
    }

    /** Writes a copy of the document to another path; 0 on success, -1 on a write error. */
    public int saveAs(String target) {
        File file = new File(target);
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            pd.save(tmp);
            byte[] bytes = Files.readAllBytes(tmp.toPath());
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return -1;
            }
            if (target.equals(path)) fileBytes = bytes;
            return 0;
        } catch (IOException e) {
            tmp.delete();
            return -1;
        }
    }

    public void close() {
        try {
            pd.close();
        } catch (IOException ignored) {
            // nothing is left to release
        }
    }

    /** The outline, depth first, each item with the page it goes to. */
    public ArrayList<SPBookmark> getBookmarks() {
        ArrayList<SPBookmark> list = new ArrayList<>();
        PDOutlineNode root = pd.getDocumentCatalog().getDocumentOutline();
        if (root != null) addBookmarks(root, list);
        return list;
    }

    private void addBookmarks(PDOutlineNode node, ArrayList<SPBookmark> list) {
        for (PDOutlineItem item : node.children()) {
            int pageIndex = -1;
            try {
                PDPage page = item.findDestinationPage(pd);
                if (page != null) pageIndex = pd.getPages().indexOf(page);
            } catch (IOException ignored) {
                // a broken destination leads nowhere
            }
            list.add(new SPBookmark(item.getTitle(), new SPDest(pageIndex)));
            addBookmarks(item, list);
        }
    }

    public String getAuthor() {
        String author = pd.getDocumentInformation().getAuthor();
        return author == null ? "" : author;
    }

    public String getCreationDate() {
        return formatDate(pd.getDocumentInformation().getCreationDate());
    }

    public String getModificationDate() {
        return formatDate(pd.getDocumentInformation().getModificationDate());
    }

    /**
     * Opens a PKCS#12 key file with its password and returns the signer's name (the certificate
     * subject's CN). getVerifyResult() then tells: 0 opened, 1 no certificate, 2 wrong password.
     */
    public String verifyCertByePassword(byte[] keyFile, String password) {
        verifyResult = 1;
        if (keyFile == null || keyFile.length == 0) return "";
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new java.io.ByteArrayInputStream(keyFile), password.toCharArray());
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                java.security.cert.Certificate c = ks.getCertificate(e.nextElement());
                if (c instanceof X509Certificate) {
                    verifyResult = 0;
                    return commonName(((X509Certificate) c).getSubjectX500Principal().getName());
                }
            }
        } catch (IOException e) {
            verifyResult = 2;
        } catch (Exception e) {
            verifyResult = 1;
        }
        return "";
    }

    public long getVerifyResult() {
        return verifyResult;
    }

    static String commonName(String dn) {
        for (String part : dn.split(",")) {
            String p = part.trim();
            if (p.startsWith("CN=")) return p.substring(3);
        }
        return dn;
    }

    static String formatDate(Calendar c) {
        if (c == null) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    static byte[] bytesOf(COSDictionary dict, String key) {
        COSBase v = dict.getDictionaryObject(COSName.getPDFName(key));
        return v instanceof COSString ? ((COSString) v).getBytes() : null;
    }
}
