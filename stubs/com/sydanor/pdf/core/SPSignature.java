// Stand-in for the native PDF engine's digital signature (com.sydanor.pdf.core), over a PDFBox
// signature field. Checks and signing use BouncyCastle CMS: the signature is a detached CMS
// SignedData over the document's byte ranges (RSA: SHA256withRSA; SM2 keys: SM3withSM2, checked
// the same way for the GM sub-filters). signSave appends an incremental update to the file.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

public class SPSignature {
    final SPDocument doc;
    final PDSignatureField field;
    /** The signature being made (createSignature), null for one read from the file. */
    private PDSignature pending;

    SPSignature(SPDocument doc, PDSignatureField field, PDSignature pending) {
        this.doc = doc;
        this.field = field;
        this.pending = pending;
    }

    static String provider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return BouncyCastleProvider.PROVIDER_NAME;
    }

    /** The CMS of the signature and the bytes it covers, from the file as opened or last saved. */
    private CMSSignedData cms() throws Exception {
        PDSignature sig = field.getSignature();
        byte[] signed = sig.getSignedContent(doc.fileBytes);
        return new CMSSignedData(new CMSProcessableByteArray(signed), sig.getContents(doc.fileBytes));
    }

    public String getSubFilter() {
        PDSignature sig = field.getSignature();
        String s = sig == null ? null : sig.getSubFilter();
        return s == null ? "" : s;
    }

    /** 0 when the signed bytes of the document still match the signature. */
    public long signVerifyNew() {
        try {
            CMSSignedData cms = cms();
            for (SignerInformation si : cms.getSignerInfos().getSigners()) {
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider()).build(cert))) return 1;
            }
            return cms.getSignerInfos().size() > 0 ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /** The signer's certificate (DER), null when the signature can't be read. */
    public byte[] getCert() {
        try {
            CMSSignedData cms = cms();
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            return ((X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next()).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** Records the check result; the viewer marks invalid signatures. */
    public void setSignatureInvalid(boolean invalid) {
        doc.invalidSignatures.put(field.getCOSObject(), invalid);
    }

    public boolean isSignatureInvalid() {
        return Boolean.TRUE.equals(doc.invalidSignatures.get(field.getCOSObject()));
    }

    public void setName(String name) {
        if (pending != null) pending.setName(name);
    }

    /**
     * Signs the field with the PKCS#12 key file and writes the document to its file as an
     * incremental update (earlier signatures stay valid); 0 on success, -1 otherwise.
     */
    public long signSave(String reason, byte[] keyFile, String password) {
        if (pending == null || keyFile == null) return -1;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(keyFile), password.toCharArray());
            String alias = null;
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String a = e.nextElement();
                if (ks.isKeyEntry(a)) alias = a;
            }
            final PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
            final Certificate[] chain = ks.getCertificateChain(alias);
            pending.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            pending.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            pending.setReason(reason);
            pending.setSignDate(Calendar.getInstance());
            field.setValue(pending);
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget w : field.getWidgets()) {
                w.setModifiedDate(pending.getSignDate());
            }
            // everything changed since opening goes into the update
            for (COSObject o : doc.pd.getDocument().getObjects()) {
                COSBase b = o.getObject();
                if (b instanceof COSUpdateInfo) ((COSUpdateInfo) b).setNeedToBeUpdated(true);
            }
            doc.pd.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            // PDFBox blanks the widget of a signature signed without its visual options: keep its rect and look
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget widget = field.getWidgets().get(0);
            org.apache.pdfbox.pdmodel.common.PDRectangle rect = widget.getRectangle();
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary look = widget.getAppearance();
            doc.pd.addSignature(pending, content -> {
                try {
                    String alg = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().setProvider(provider()).build())
                            .build(new JcaContentSignerBuilder(alg).setProvider(provider()).build(key), (X509Certificate) chain[0]));
                    gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                    byte[] data = org.apache.pdfbox.io.IOUtils.toByteArray(content);
                    return gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
            widget.setRectangle(rect);
            widget.setAppearance(look);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.pd.saveIncremental(out);
            try (FileOutputStream f = new FileOutputStream(doc.path)) {
                f.write(out.toByteArray());
            }
            doc.reload(out.toByteArray());
            pending = null;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Drops the signature being made if it was not signed. */
    public void free() {
        pending = null;
    }
}
