/*
 * Wraps Bouncy Castle's RC4 engine. setKey starts a fresh keystream, and each write XORs its input
 * with the next keystream bytes, so encryption and decryption are the same call.
 */
package com.almetix.iapppdf.signature;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * RC4流加解密（加密与解密相同），用于解开签名域的KG属性
 */
public class ARCFour {

    private final RC4Engine engine = new RC4Engine();

    /**
     * 设置密钥并重置密钥流
     */
    public void setKey(byte[] key) {
        engine.init(true, new KeyParameter(key));
    }

    /**
     * 处理数据并写入输出流，连续调用时密钥流接续
     */
    public void write(byte[] in, OutputStream out) throws IOException {
        byte[] buf = new byte[in.length];
        engine.processBytes(in, 0, in.length, buf, 0);
        out.write(buf);
    }
}
