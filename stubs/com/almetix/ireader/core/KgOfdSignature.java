/*
 * Stands in for the native OFD engine's signature: one Signature.xml of the package's Signs
 * (Provider, SignatureDateTime, the References with their CheckMethod and CheckValue digests,
 * and the StampAnnot's page and boundary). Verification recomputes each referenced file's digest.
 */
package com.almetix.ireader.core;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

public class KgOfdSignature {

    private final KgOfdDocument doc;
    private final String providerName;
    private final String signDateTime;
    private final String checkMethod;
    private final List<String[]> references;
    private final int pageIndex;
    private final float[] stampRect;

    KgOfdSignature(KgOfdDocument doc, String providerName, String signDateTime, String checkMethod,
                   List<String[]> references, int pageIndex, float[] stampRect) {
        this.doc = doc;
        this.providerName = providerName;
        this.signDateTime = signDateTime;
        this.checkMethod = checkMethod;
        this.references = references;
        this.pageIndex = pageIndex;
        this.stampRect = stampRect;
    }

    /**
     * Checks the signed files: 0 when every referenced file still matches its recorded digest;
     * 1 a file changed, 2 a referenced file is missing, 3 no references, 4 unknown digest method.
     * The digests are the only check this stand-in makes, whatever the flag.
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
        return 0;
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
