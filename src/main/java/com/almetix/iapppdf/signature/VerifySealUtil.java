/*
 * Verifies a seal signature: the public key is taken from a DER certificate, and an SM2 signer
 * using the SM3 digest checks the plain r||s signature over the whole data array.
 */
package com.almetix.iapppdf.signature;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

/**
 * 印章签名值验证
 */
public class VerifySealUtil {

    /**
     * SM2/SM3验签（默认用户ID），签名值为64字节 r||s
     * @param data 原文
     * @param cert DER编码的签章证书
     * @param signature 64字节签名值
     * @return 签名是否有效；证书公钥不是SM2时为false
     */
    public boolean sm2Verify(byte[] data, byte[] cert, byte[] signature) throws IOException {
        AsymmetricKeyParameter key = PublicKeyFactory.createKey(new X509CertificateHolder(cert).getSubjectPublicKeyInfo());
        // SM2Signer needs an elliptic-curve key, so any other key type returns false instead of
        // failing in init.
        if (!(key instanceof ECPublicKeyParameters)) {
            return false;
        }
        // PlainDSAEncoding reads the signature as r and s joined at fixed length, not as a DER
        // sequence.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        signer.init(false, key);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }
}
