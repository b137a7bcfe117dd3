// Stand-in for the native OFD engine: reads the OFD package (zip + XML) itself; see the class comment below.
package com.almetix.ireader.core;

import com.sydanor.pdf.viewer.SPView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stands in for the native OFD engine's document (the vendor's OFD library is not available).
 * It reads the OFD package itself (GB/T 33190: a zip of XML parts) with java.util.zip and the
 * platform's DOM parser: OFD.xml (DocInfo: Author, CreationDate, ModDate; DocRoot; Signatures),
 * the document's Document.xml (pages, outlines, annotations, custom tags), each page's size, the
 * page annotation files and the signature files. Nothing is rendered; search looks at the text
 * of the pages' TextObjects.
 * Page coordinates are OFD units: millimetres, origin at the page's top left, y downwards;
 * signatureFromPoint alone takes view pixels, mapped by the SPView showing the document.
 * Adding or deleting an annotation edits the page annotation files in memory; save()/saveAs()
 * write the package back.
 */
public class KgOfdDocument {

    private static final float[] A4 = {0, 0, 210, 297};
    private static final String OFD_NS = "http://www.ofdspec.org/2016";

    private final Map<String, byte[]> parts = new LinkedHashMap<>();
    private final Map<String, Document> xmlParts = new HashMap<>();
    private final Set<String> changedParts = new HashSet<>();
    private String path;
    private String docDir = "";
    private String docRoot;
    private boolean modified;
    private SPView pageView;

    private String author = "";
    private String creationDate = "";
    private String modDate = "";
    private final List<String> pageIds = new ArrayList<>();
    private final List<String> pageContents = new ArrayList<>();
    private final List<float[]> pageBoxes = new ArrayList<>();
    private final List<List<KgOfdAnnotation>> pageAnnots = new ArrayList<>();
    private final List<KgOfdOutline> outlines = new ArrayList<>();
    private final List<KgOfdCustomTag> customTags = new ArrayList<>();
    private final List<KgOfdSignature> signatures = new ArrayList<>();

    private KgOfdDocument() {
    }

    /**
     * Opens the OFD package at path.
     *
     * @throws IOException when the file cannot be read or is no OFD package
     */
    public static KgOfdDocument open(String path) throws IOException {
        KgOfdDocument doc = new KgOfdDocument();
        doc.path = path;
        try (InputStream in = new FileInputStream(path); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    doc.parts.put(resolve("", entry.getName()), zip.readAllBytes());
                }
            }
        }
        if (!doc.parts.containsKey("OFD.xml")) {
            throw new IOException("not an OFD package: " + path);
        }
        try {
            doc.load();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("damaged OFD package: " + path, e);
        }
        return doc;
    }

    private void load() throws Exception {
        Element body = child(xml("OFD.xml").getDocumentElement(), "DocBody");
        if (body == null) {
            throw new IOException("OFD.xml has no DocBody");
        }
        Element info = child(body, "DocInfo");
        author = text(info, "Author");
        creationDate = text(info, "CreationDate");
        modDate = text(info, "ModDate");

        docRoot = locate("", text(body, "DocRoot"));
        docDir = dirOf(docRoot);
        Element root = xml(docRoot).getDocumentElement();

        float[] defaultBox = box(text(child(child(root, "CommonData"), "PageArea"), "PhysicalBox"));
        for (Element page : children(child(root, "Pages"), "Page")) {
            String content = locate(docDir, page.getAttribute("BaseLoc"));
            float[] pageBox = null;
            if (parts.containsKey(content)) {
                pageBox = box(text(child(xml(content).getDocumentElement(), "Area"), "PhysicalBox"));
            }
            pageIds.add(page.getAttribute("ID").trim());
            pageContents.add(content);
            pageBoxes.add(pageBox != null ? pageBox : defaultBox != null ? defaultBox : A4);
            pageAnnots.add(new ArrayList<KgOfdAnnotation>());
        }

        Map<String, Element> bookmarks = new HashMap<>();
        for (Element mark : children(child(root, "Bookmarks"), "Bookmark")) {
            bookmarks.put(mark.getAttribute("Name"), child(mark, "Dest"));
        }
        readOutlines(child(root, "Outlines"), bookmarks);

        String annotsPart = locate(docDir, text(root, "Annotations"));
        if (parts.containsKey(annotsPart)) {
            for (Element page : children(xml(annotsPart).getDocumentElement(), "Page")) {
                int pageIndex = pageIds.indexOf(page.getAttribute("PageID").trim());
                String file = locate(dirOf(annotsPart), text(page, "FileLoc"));
                if (pageIndex < 0 || !parts.containsKey(file)) {
                    continue;
                }
                for (Element annot : children(xml(file).getDocumentElement(), "Annot")) {
                    float[] rect = rect(child(annot, "Appearance") == null ? null
                            : child(annot, "Appearance").getAttribute("Boundary"));
                    if (rect == null) rect = new float[4];
                    pageAnnots.get(pageIndex).add(new KgOfdAnnotation(this, file, annot, pageIndex, rect));
                }
            }
        }

        String tagsPart = locate(docDir, text(root, "CustomTags"));
        if (parts.containsKey(tagsPart)) {
            for (Element tag : children(xml(tagsPart).getDocumentElement(), "CustomTag")) {
                String file = locate(dirOf(tagsPart), text(tag, "FileLoc"));
                if (parts.containsKey(file)) {
                    readCustomTags(xml(file).getDocumentElement());
                }
            }
        }

        String signsPart = locate("", text(body, "Signatures"));
        if (parts.containsKey(signsPart)) {
            for (Element sign : children(xml(signsPart).getDocumentElement(), "Signature")) {
                String file = locate(dirOf(signsPart), sign.getAttribute("BaseLoc"));
                if (parts.containsKey(file)) {
                    signatures.add(readSignature(file));
                }
            }
        }
    }

    private void readOutlines(Element parent, Map<String, Element> bookmarks) {
        for (Element elem : children(parent, "OutlineElem")) {
            int pageIndex = -1;
            for (Element action : children(child(elem, "Actions"), "Action")) {
                Element go = child(action, "Goto");
                Element dest = child(go, "Dest");
                if (dest == null && child(go, "Bookmark") != null) {
                    dest = bookmarks.get(child(go, "Bookmark").getAttribute("Name"));
                }
                if (dest != null) {
                    pageIndex = pageIds.indexOf(dest.getAttribute("PageID").trim());
                    break;
                }
            }
            outlines.add(new KgOfdOutline(elem.getAttribute("Title"), pageIndex));
            readOutlines(elem, bookmarks);
        }
    }

    /** Each element of a tag file that refers to page objects (ObjectRef) is one custom tag. */
    private void readCustomTags(Element elem) {
        List<Element> refs = children(elem, "ObjectRef");
        if (!refs.isEmpty()) {
            int pageIndex = pageIds.indexOf(refs.get(0).getAttribute("PageRef").trim());
            customTags.add(new KgOfdCustomTag(elem.getLocalName(), pageIndex));
        }
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !"ObjectRef".equals(n.getLocalName())) {
                readCustomTags((Element) n);
            }
        }
    }

    private KgOfdSignature readSignature(String file) throws Exception {
        Element info = child(xml(file).getDocumentElement(), "SignedInfo");
        String signedValue = text(xml(file).getDocumentElement(), "SignedValue");
        Element provider = child(info, "Provider");
        Element references = child(info, "References");
        List<String[]> refs = new ArrayList<>();
        for (Element ref : children(references, "Reference")) {
            refs.add(new String[]{locate("", ref.getAttribute("FileRef")), text(ref, "CheckValue")});
        }
        Element stamp = child(info, "StampAnnot");
        int pageIndex = stamp == null ? -1 : pageIds.indexOf(stamp.getAttribute("PageRef").trim());
        float[] rect = stamp == null ? null : rect(stamp.getAttribute("Boundary"));
        return new KgOfdSignature(this, provider == null ? "" : provider.getAttribute("ProviderName"),
                text(info, "SignatureDateTime"), references == null ? "" : references.getAttribute("CheckMethod"),
                refs, pageIndex, rect, file, signedValue.isEmpty() ? null : locate(dirOf(file), signedValue));
    }

    public String getDocAuthor() {
        return author;
    }

    public String getDocCreationDate() {
        return creationDate;
    }

    public String getDocModifyDate() {
        return modDate;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public int getPageCount() {
        return pageIds.size();
    }

    /** Page width in millimetres. */
    public float getPageWidth(int pageIndex) {
        return pageBoxes.get(pageIndex)[2];
    }

    /** Page height in millimetres. */
    public float getPageHeight(int pageIndex) {
        return pageBoxes.get(pageIndex)[3];
    }

    public List<KgOfdAnnotation> getAnnotations(int pageIndex) {
        return new ArrayList<>(pageAnnots.get(pageIndex));
    }

    /** Outline entries in document order, nested entries after their parent. */
    public List<KgOfdOutline> getOutlines() {
        return Collections.unmodifiableList(outlines);
    }

    public List<KgOfdCustomTag> getCustomTags() {
        return Collections.unmodifiableList(customTags);
    }

    public List<KgOfdSignature> getSignatures() {
        return Collections.unmodifiableList(signatures);
    }

    /** The page view showing the document: signatureFromPoint maps its pixels to the page. */
    public void setPageView(SPView view) {
        pageView = view;
    }

    /** The signature whose stamp on page pageIndex holds the view (touch) point (x, y), in pixels. */
    public KgOfdSignature signatureFromPoint(int pageIndex, int x, int y) {
        if (pageView == null || pageIndex < 0) {
            return null;
        }
        float[] pt = pageView.viewToOfdPage(pageIndex, x, y);
        for (KgOfdSignature signature : signatures) {
            float[] r = signature.getStampRect();
            if (signature.getPageIndex() == pageIndex && r != null
                    && pt[0] >= r[0] && pt[0] <= r[2] && pt[1] >= r[1] && pt[1] <= r[3]) {
                return signature;
            }
        }
        return null;
    }

    /**
     * Boundaries {left, top, right, bottom} (page mm) of the text objects on the page whose text
     * holds key, case ignored.
     */
    public List<float[]> searchText(int pageIndex, String key) {
        List<float[]> hits = new ArrayList<>();
        String part = pageContents.get(pageIndex);
        if (!parts.containsKey(part)) {
            return hits;
        }
        try {
            NodeList objects = xml(part).getElementsByTagNameNS("*", "TextObject");
            for (int i = 0; i < objects.getLength(); i++) {
                Element object = (Element) objects.item(i);
                StringBuilder text = new StringBuilder();
                for (Element code : children(object, "TextCode")) {
                    text.append(code.getTextContent());
                }
                float[] r = rect(object.getAttribute("Boundary"));
                if (r != null && text.toString().toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
                    hits.add(r);
                }
            }
        } catch (Exception e) {
            // a damaged page content has no text to find
        }
        return hits;
    }

    /**
     * Adds a Stamp annotation by creator to the page: its appearance, rect {left, top, right,
     * bottom} in page mm, shows text line by line in font size size (mm) and colour color (ARGB),
     * in the first font of the public resources (one is added when there is none). Creates the
     * annotation files when the document has none. Returns null when the package cannot take it.
     */
    public KgOfdAnnotation addTextAnnot(int pageIndex, float[] rect, String text, String creator, float size, int color) {
        try {
            Element common = child(xml(docRoot).getDocumentElement(), "CommonData");
            String resPart = ensurePart(docRoot, common, "PublicRes", "PublicRes.xml", "Res");
            NodeList fonts = xml(resPart).getElementsByTagNameNS("*", "Font");
            String font;
            if (fonts.getLength() > 0) {
                font = ((Element) fonts.item(0)).getAttribute("ID");
            } else {
                Element fontsElem = child(xml(resPart).getDocumentElement(), "Fonts");
                Element f = add(fontsElem != null ? fontsElem : add(xml(resPart).getDocumentElement(), "Fonts"), "Font");
                font = nextId();
                f.setAttribute("ID", font);
                f.setAttribute("FontName", "宋体");
                changedParts.add(resPart);
            }

            float w = rect[2] - rect[0], h = rect[3] - rect[1];
            KgOfdAnnotation annotation = addAnnot(pageIndex, rect, creator, "Stamp");
            Element object = add(child(annotation.element, "Appearance"), "TextObject");
            object.setAttribute("ID", nextId());
            object.setAttribute("Boundary", "0 0 " + w + " " + h);
            object.setAttribute("Font", font);
            object.setAttribute("Size", String.valueOf(size));
            add(object, "FillColor").setAttribute("Value", rgb(color));
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Element code = add(object, "TextCode");
                code.setAttribute("X", "0");
                code.setAttribute("Y", String.valueOf(size * (i + 1)));
                code.setTextContent(lines[i]);
            }
            return annotation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds a Path annotation by creator to the page, one PathObject per stroke: strokes[i] holds
     * its points {x0, y0, x1, y1, ...} (page mm) joined by lines, drawn widths[i] mm wide in
     * colour colors[i] (ARGB). Its rect bounds the strokes. Returns null when the package cannot
     * take it.
     */
    public KgOfdAnnotation addInkAnnot(int pageIndex, float[][] strokes, float[] widths, int[] colors, String creator) {
        float[] rect = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < strokes.length; i++) {
            for (int k = 0; k < strokes[i].length; k++) {
                rect[k % 2] = Math.min(rect[k % 2], strokes[i][k] - widths[i] / 2);
                rect[2 + k % 2] = Math.max(rect[2 + k % 2], strokes[i][k] + widths[i] / 2);
            }
        }
        try {
            KgOfdAnnotation annotation = addAnnot(pageIndex, rect, creator, "Path");
            Element appearance = child(annotation.element, "Appearance");
            for (int i = 0; i < strokes.length; i++) {
                Element object = add(appearance, "PathObject");
                object.setAttribute("ID", nextId());
                object.setAttribute("Boundary", "0 0 " + (rect[2] - rect[0]) + " " + (rect[3] - rect[1]));
                object.setAttribute("LineWidth", String.valueOf(widths[i]));
                add(object, "StrokeColor").setAttribute("Value", rgb(colors[i]));
                StringBuilder data = new StringBuilder();
                for (int k = 0; k + 1 < strokes[i].length; k += 2) {
                    data.append(k == 0 ? "M " : " L ").append(strokes[i][k] - rect[0]).append(' ').append(strokes[i][k + 1] - rect[1]);
                }
                add(object, "AbbreviatedData").setTextContent(data.toString());
            }
            return annotation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds an annotation of the type by creator, dated today, to the page's annotation file
     * (made when the document has none), its Appearance's Boundary rect {left, top, right, bottom}.
     */
    private KgOfdAnnotation addAnnot(int pageIndex, float[] rect, String creator, String type) throws Exception {
        Element root = xml(docRoot).getDocumentElement();
        String annotsPart = ensurePart(docRoot, root, "Annotations", "Annots/Annotations.xml", "Annotations");
        Element page = null;
        for (Element p : children(xml(annotsPart).getDocumentElement(), "Page")) {
            if (p.getAttribute("PageID").trim().equals(pageIds.get(pageIndex))) {
                page = p;
            }
        }
        if (page == null) {
            page = add(xml(annotsPart).getDocumentElement(), "Page");
            page.setAttribute("PageID", pageIds.get(pageIndex));
        }
        String file = ensurePart(annotsPart, page, "FileLoc", "Page_" + pageIndex + "/Annotation.xml", "PageAnnot");
        Element annot = add(xml(file).getDocumentElement(), "Annot");
        annot.setAttribute("ID", nextId());
        annot.setAttribute("Type", type);
        annot.setAttribute("Creator", creator);
        annot.setAttribute("LastModDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
        add(annot, "Appearance").setAttribute("Boundary",
                rect[0] + " " + rect[1] + " " + (rect[2] - rect[0]) + " " + (rect[3] - rect[1]));
        changedParts.add(file);
        KgOfdAnnotation annotation = new KgOfdAnnotation(this, file, annot, pageIndex, rect.clone());
        pageAnnots.get(pageIndex).add(annotation);
        return annotation;
    }

    private static String rgb(int color) {
        return ((color >> 16) & 0xFF) + " " + ((color >> 8) & 0xFF) + " " + (color & 0xFF);
    }

    /** The part holder's child name points at; child (text loc) and part (root rootName) are made when missing. */
    private String ensurePart(String holderPart, Element holder, String name, String loc, String rootName) throws Exception {
        Element ref = child(holder, name);
        if (ref == null) {
            ref = add(holder, name);
            ref.setTextContent(loc);
            changedParts.add(holderPart);
        }
        String part = locate(dirOf(holderPart), ref.getTextContent());
        if (!parts.containsKey(part)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElementNS(OFD_NS, "ofd:" + rootName));
            parts.put(part, new byte[0]);
            xmlParts.put(part, doc);
            changedParts.add(part);
        }
        return part;
    }

    /** A new object ID: CommonData's MaxUnitID counted up. */
    private String nextId() throws Exception {
        Element max = child(child(xml(docRoot).getDocumentElement(), "CommonData"), "MaxUnitID");
        int id = Integer.parseInt(max.getTextContent().trim()) + 1;
        max.setTextContent(String.valueOf(id));
        changedParts.add(docRoot);
        return String.valueOf(id);
    }

    /** Appends an element of the OFD namespace, with the prefix its document uses. */
    private static Element add(Element parent, String name) {
        Element root = parent.getOwnerDocument().getDocumentElement();
        String prefix = root.getPrefix();
        Element e = parent.getOwnerDocument().createElementNS(root.getNamespaceURI(), prefix == null ? name : prefix + ":" + name);
        parent.appendChild(e);
        return e;
    }

    /** Writes the package back to the file it was opened from; 0 on success. */
    public long save() {
        return saveAs(path);
    }

    /** Writes the package, with its deleted annotations, to outPath; 0 on success, -1 on failure. */
    public long saveAs(String outPath) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            for (String part : changedParts) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                transformer.transform(new DOMSource(xmlParts.get(part)), new StreamResult(out));
                parts.put(part, out.toByteArray());
            }
            changedParts.clear();
            File tmp = new File(outPath + ".tmp");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
                for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                    zip.putNextEntry(new ZipEntry(part.getKey()));
                    zip.write(part.getValue());
                    zip.closeEntry();
                }
            }
            if (!tmp.renameTo(new File(outPath))) {
                tmp.delete();
                return -1;
            }
            path = outPath;
            modified = false;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public void close() {
        parts.clear();
        xmlParts.clear();
        changedParts.clear();
    }

    void removeAnnotation(KgOfdAnnotation annotation, String part) {
        pageAnnots.get(annotation.getPageIndex()).remove(annotation);
        changedParts.add(part);
    }

    /** The stored bytes of a package part, or null. */
    byte[] part(String name) {
        return parts.get(name);
    }

    private Document xml(String part) throws Exception {
        Document doc = xmlParts.get(part);
        if (doc == null) {
            byte[] data = parts.get(part);
            if (data == null) {
                throw new IOException("missing part " + part);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            xmlParts.put(part, doc);
        }
        return doc;
    }

    /** Resolves loc against dir; a part missing there is looked for from the document's folder. */
    private String locate(String dir, String loc) {
        String name = resolve(dir, loc);
        if (!parts.containsKey(name) && parts.containsKey(resolve(docDir, loc))) {
            return resolve(docDir, loc);
        }
        return name;
    }

    static String resolve(String dir, String loc) {
        loc = loc.trim().replace('\\', '/');
        Deque<String> names = new ArrayDeque<>();
        for (String s : (loc.startsWith("/") ? loc : dir + loc).split("/")) {
            if (s.equals("..")) {
                names.pollLast();
            } else if (!s.isEmpty() && !s.equals(".")) {
                names.addLast(s);
            }
        }
        return String.join("/", names);
    }

    private static String dirOf(String part) {
        return part.substring(0, part.lastIndexOf('/') + 1);
    }

    private static float[] box(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String[] v = s.trim().split("\\s+");
        float[] box = new float[4];
        for (int i = 0; i < 4 && i < v.length; i++) {
            box[i] = Float.parseFloat(v[i]);
        }
        return box;
    }

    /** A Boundary "x y width height" as {left, top, right, bottom}; null when blank. */
    private static float[] rect(String boundary) {
        float[] b = box(boundary);
        return b == null ? null : new float[]{b[0], b[1], b[0] + b[2], b[1] + b[3]};
    }

    static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }
}
