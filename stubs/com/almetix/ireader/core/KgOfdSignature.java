/*
 * Stands in for the native OFD engine's signature: one Signature.xml of the package's Signs
 * (Provider, SignatureDateTime, the References with their CheckMethod and CheckValue digests,
 * and the StampAnnot's page and boundary, the SignedValue file). Verification recomputes each
 * referenced file's digest, then checks the signed value. Its form here: a detached CMS (PKCS#7)
 * SignedData over the bytes of the Signature.xml that names it, carrying the signer's certificate
 * (any algorithm BouncyCastle verifies there: RSA, SM2 with SM3, ...).
 */
package com.almetix.ireader.core;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

public class KgOfdSignature {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final KgOfdDocument doc;
    private final String providerName;
    private final String signDateTime;
    private final String checkMethod;
    private final List<String[]> references;
    private final int pageIndex;
    private final float[] stampRect;
    private final String file;
    private final String signedValue;

    KgOfdSignature(KgOfdDocument doc, String providerName, String signDateTime, String checkMethod,
                   List<String[]> references, int pageIndex, float[] stampRect, String file, String signedValue) {
        this.doc = doc;
        this.providerName = providerName;
        this.signDateTime = signDateTime;
        this.checkMethod = checkMethod;
        this.references = references;
        this.pageIndex = pageIndex;
        this.stampRect = stampRect;
        this.file = file;
        this.signedValue = signedValue;
    }

    /**
     * Checks the signed files: 0 when every referenced file still matches its recorded digest;
     * 1 a file changed, 2 a referenced file is missing, 3 no references, 4 unknown digest method,
     * 5 the signed value is missing or does not verify. Both checks are made whatever the flag.
     */
    public long sigVerify(int flag) {
        if (references.isEmpty()) {
            return 3;
        }
        for (String[] ref : references) {
            byte[] data = doc.part(ref[0]);
            if (data == null) {
                return 2;
            }
            byte[] digest = digest(data);
            if (digest == null) {
                return 4;
            }
            byte[] recorded;
            try {
                recorded = Base64.getMimeDecoder().decode(ref[1]);
            } catch (IllegalArgumentException e) {
                return 1;
            }
            if (!MessageDigest.isEqual(digest, recorded)) {
                return 1;
            }
        }
        return signedValueVerifies() ? 0 : 5;
    }

    /** Every signer of the signed value verifies over Signature.xml with the certificate carried. */
    private boolean signedValueVerifies() {
        byte[] signed = doc.part(file);
        byte[] value = signedValue == null ? null : doc.part(signedValue);
        if (signed == null || value == null) {
            return false;
        }
        try {
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), value);
            Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
            for (SignerInformation signer : signers) {
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                    return false;
                }
            }
            return !signers.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** CheckMethod by OID or name; none given means MD5, the format's default. */
    private byte[] digest(byte[] data) {
        String method = checkMethod.trim().toUpperCase().replace("-", "");
        try {
            switch (method) {
                case "1.2.156.10197.1.401":
                case "SM3":
                    SM3Digest sm3 = new SM3Digest();
                    sm3.update(data, 0, data.length);
                    byte[] out = new byte[sm3.getDigestSize()];
                    sm3.doFinal(out, 0);
                    return out;
                case "2.16.840.1.101.3.4.2.1":
                case "SHA256":
                    return MessageDigest.getInstance("SHA-256").digest(data);
                case "1.3.14.3.2.26":
                case "SHA1":
                    return MessageDigest.getInstance("SHA-1").digest(data);
                case "1.2.840.113549.2.5":
                case "MD5":
                case "":
                    return MessageDigest.getInstance("MD5").digest(data);
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The signing component's ProviderName. */
    public String getProviderName() {
        return providerName;
    }

    /** SignatureDateTime as the file writes it. */
    public String getSignDateTime() {
        return signDateTime;
    }

    /** Page (0-based) of the stamp; -1 when the signature has no stamp. */
    public int getPageIndex() {
        return pageIndex;
    }

    /** Stamp {left, top, right, bottom} in page millimetres, or null. */
    public float[] getStampRect() {
        return stampRect == null ? null : stampRect.clone();
    }
}
