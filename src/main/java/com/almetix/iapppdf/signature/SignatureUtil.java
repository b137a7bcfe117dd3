/*
 * Provides certificate and signature helpers over Bouncy Castle. They read the issuer, subject and
 * validity from a DER certificate, detect its key algorithm, compute SM3 digests of page contents
 * and of a seal's position, verify SM2 signatures, and extract signature values from Base64 ASN.1.
 * getCertAlgorithm stores the certificate key that verifySM2 then uses, so the two must be called
 * in that order on the single shared instance. A later getCertAlgorithm call replaces that key for
 * every caller.
 */
package com.almetix.iapppdf.signature;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * 签名与印章验证工具：证书信息、证书算法、印章摘要、SM2验签和签名值格式转换
 */
public class SignatureUtil {

    private static SignatureUtil instance;

    /** getCertAlgorithm最近读取的证书公钥，verifySM2用它验签 */
    private SubjectPublicKeyInfo certKeyInfo;

    private SignatureUtil() {
    }

    /**
     * getInstance is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SignatureUtil getInstance() {
        if (instance == null) {
            instance = new SignatureUtil();
        }
        return instance;
    }

    /**
     * 证书信息
     * @param cert DER编码的X.509证书
     * @return {颁发者, 有效期起, 有效期止, 使用者}，证书无法解析时各项为空串
     */
    public String[] getCertInfos(byte[] cert) {
        // Entries are filled in order, so a failure part way through leaves the earlier ones set,
        // for example an issuer with empty dates.
        String[] infos = new String[] { "", "", "", "" };
        if (cert == null) {
            return infos;
        }
        try {
            X509CertificateHolder holder = new X509CertificateHolder(cert);
            // A new formatter is made on each call instead of sharing SimpleDateFormat, which is
            // not thread-safe; times are shown in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            infos[0] = commonName(holder.getIssuer());
            infos[1] = format.format(holder.getNotBefore());
            infos[2] = format.format(holder.getNotAfter());
            infos[3] = commonName(holder.getSubject());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return infos;
    }

    private static String commonName(X500Name name) {
        // The first CN value is used; a name with no CN falls back to the full distinguished name
        // string.
        RDN[] cn = name.getRDNs(BCStyle.CN);
        if (cn.length > 0) {
            return IETFUtils.valueToString(cn[0].getFirst().getValue());
        }
        return name.toString();
    }

    /**
     * 证书公钥算法："RSA"、"SM2"、"EC"，其他算法返回OID。同时记住该证书公钥供verifySM2使用
     */
    public String getCertAlgorithm(byte[] cert) {
        try {
            // The key is kept even when the algorithm is not SM2; verifySM2 rejects non-EC keys
            // later.
            certKeyInfo = new X509CertificateHolder(cert).getSubjectPublicKeyInfo();
        } catch (IOException | RuntimeException e) {
            // A parse failure clears the stored key, so verifySM2 cannot use a previous
            // certificate's key.
            certKeyInfo = null;
            return "";
        }
        AlgorithmIdentifier alg = certKeyInfo.getAlgorithm();
        ASN1ObjectIdentifier oid = alg.getAlgorithm();
        if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
            return "RSA";
        }
        if (X9ObjectIdentifiers.id_ecPublicKey.equals(oid)) {
            // An EC key counts as SM2 only when its curve parameter is the sm2p256v1 OID; any
            // other curve, including implicit parameters, gives "EC".
            return GMObjectIdentifiers.sm2p256v1.equals(alg.getParameters()) ? "SM2" : "EC";
        }
        return oid.getId();
    }

    /**
     * 文档摘要：各页解码后的内容流依次做SM3，结果为大写十六进制。印章的基本信息里记录盖章时的这个值
     */
    public String getKGHash(SPDocument doc) {
        SM3Digest digest = new SM3Digest();
        // Pages are hashed in index order, and a page without contents adds nothing, so reordering
        // pages or moving content between pages changes the result.
        int count = (int) doc.getPages().getCount();
        for (int i = 0; i < count; i++) {
            byte[] contents = doc.getPages().getPage(i).getContents();
            if (contents != null) {
                digest.update(contents, 0, contents.length);
            }
        }
        return hex(digest);
    }

    /**
     * 印章新摘要：SM3(旧摘要 + "|页码|llx,lly,urx,ury|"（两位小数）+ 印章基本信息原字节)，大写十六进制；
     * 印章移动或换页后不再相符
     */
    public String getKGNewHash(String oldHash, SPDocument doc, SPAnnotation annotation, byte[] annotBaseInfo) {
        SPRect r = annotation.getRect();
        // Locale.US keeps the decimal point fixed; page 0 with rect 10, 20, 110, 70 yields
        // "|0|10.00,20.00,110.00,70.00|".
        String position = String.format(Locale.US, "|%d|%.2f,%.2f,%.2f,%.2f|", annotation.getPageIndex(), r.llx, r.lly, r.urx, r.ury);
        SM3Digest digest = new SM3Digest();
        // A null oldHash is hashed as the text "null".
        byte[] head = (oldHash + position).getBytes(StandardCharsets.UTF_8);
        digest.update(head, 0, head.length);
        // When the base info is null, only the old hash and the position text are hashed.
        if (annotBaseInfo != null) {
            digest.update(annotBaseInfo, 0, annotBaseInfo.length);
        }
        return hex(digest);
    }

    private static String hex(SM3Digest digest) {
        // SM3 gives 32 bytes, so the result is 64 uppercase hex characters; doFinal also resets
        // the digest.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out).toUpperCase(Locale.US);
    }

    /**
     * SM2验签：摘要直接作为e参与运算，公钥为getCertAlgorithm最近读取的证书
     * @param signature 64字节 r||s 或 DER编码的SEQUENCE{r, s}
     * @param digest 摘要
     * @throws IOException DER签名值无法解析
     * @throws ParseException 签名值既不是64字节也不是DER
     * @throws IllegalStateException 没有可用的SM2公钥
     * @throws SecurityException 签名无效
     */
    public void verifySM2(byte[] signature, byte[] digest) throws IOException, ParseException {
        // This needs a successful getCertAlgorithm first; an RSA key or a missing key fails the
        // instanceof check.
        AsymmetricKeyParameter key = certKeyInfo == null ? null : PublicKeyFactory.createKey(certKeyInfo);
        if (!(key instanceof ECPublicKeyParameters)) {
            throw new IllegalStateException("no SM2 public key");
        }
        ECPublicKeyParameters pub = (ECPublicKeyParameters) key;
        byte[] rs;
        // A 64-byte value is taken as raw r||s; any other value that starts with the DER SEQUENCE
        // tag 0x30 is converted first.
        if (signature.length == 64) {
            rs = signature;
        } else if (signature.length > 0 && signature[0] == 0x30) {
            rs = sigDataAns1To64bit(signature);
        } else {
            throw new ParseException("unknown SM2 signature format", 0);
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        ECDomainParameters params = pub.getParameters();
        BigInteger n = params.getN();
        // r and s must both lie in [1, n-1].
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            throw new SecurityException("SM2 signature out of range");
        }
        // t = (r + s) mod n must be nonzero, since t multiplies the public key.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            throw new SecurityException("SM2 signature invalid");
        }
        // Computes (x1, y1) = s·G + t·Q in one combined multiplication and normalizes the point so
        // the affine x can be read.
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(params.getG(), s, pub.getQ(), t).normalize();
        // The digest bytes are read as an unsigned integer e; the signature holds when (e + x1)
        // mod n equals r.
        BigInteger expected = new BigInteger(1, digest).add(p.getAffineXCoord().toBigInteger()).mod(n);
        if (!expected.equals(r)) {
            throw new SecurityException("SM2 signature invalid");
        }
    }

    /**
     * DER编码的SEQUENCE{INTEGER r, INTEGER s}转为64字节 r||s
     */
    public byte[] sigDataAns1To64bit(byte[] der) throws IOException {
        // Exactly two elements are required; any other count throws IOException.
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
        if (seq.size() != 2) {
            throw new IOException("not an SM2 signature sequence");
        }
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        byte[] out = new byte[64];
        // Each integer is left-padded with zeros to 32 bytes, so a 31-byte r gets one leading zero
        // byte.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, out, 32, 32);
        return out;
    }

    /**
     * 从Base64编码的签名数据中取出签名值：PKCS#7/CMS SignedData取第一个签名者的签名值，
     * 其他SEQUENCE（如电子签章数据）取最后一个BIT STRING或OCTET STRING，SM2签名值SEQUENCE{r, s}返回其DER编码
     */
    public byte[] dismantleSigndata(byte[] base64Data) throws IOException {
        ASN1Primitive obj;
        try {
            // Base64 errors surface as IOException, the same as ASN.1 parse errors.
            obj = ASN1Primitive.fromByteArray(Base64.decode(base64Data));
        } catch (DecoderException e) {
            throw new IOException(e);
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // A ContentInfo is recognised by its first element being the signedData OID.
        if (seq.size() == 2 && CMSObjectIdentifiers.signedData.equals(seq.getObjectAt(0))) {
            SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(seq).getContent());
            if (signedData.getSignerInfos().size() == 0) {
                throw new IOException("no signer");
            }
            // Only the first signer counts, and getEncryptedDigest gives that signer's signature
            // value.
            return SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0)).getEncryptedDigest().getOctets();
        }
        // Scanning from the end returns the last top-level bit string or octet string; nested ones
        // are not searched.
        for (int i = seq.size() - 1; i >= 0; i--) {
            ASN1Encodable item = seq.getObjectAt(i);
            if (item instanceof ASN1BitString) {
                return ((ASN1BitString) item).getOctets();
            }
            if (item instanceof ASN1OctetString) {
                return ((ASN1OctetString) item).getOctets();
            }
        }
        // A bare SEQUENCE{r, s} is returned re-encoded in DER, which verifySM2 accepts through its
        // 0x30 branch.
        if (seq.size() == 2 && seq.getObjectAt(0) instanceof ASN1Integer && seq.getObjectAt(1) instanceof ASN1Integer) {
            return seq.getEncoded();
        }
        throw new IOException("no signature value");
    }
}
