/*
 * Plain holder for a certificate as raw bytes together with the password that opens it.
 */
package com.almetix.signatureserver;

/**
 * 服务器下发的PKCS#12证书及其密码
 */
public class PfxInfo {
	private byte[] cert;
	private String password;

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
