/*
 * Plain data holder for one seal: its serial, file name, image bytes, OFD seal bytes and version,
 * and the key serial, user and company it belongs to. Every field starts null and changes only
 * through its setter, and nothing here checks that the fields agree with one another.
 */
package com.almetix.signatureserver;

/**
 * 服务器上的一枚印章：印章编号、文件名、印章数据及其所属Key与用户
 */
public class SignatureInfo {
	private String signSN;
	private String fileName;
	/**
	 * The byte arrays are stored and handed out as the same array objects, so a caller that
	 * changes an array also changes the data held here.
	 */
	private byte[] signData;
	private byte[] ofdSealData;
	private String sealVersion;
	private String keySN;
	private String userName;
	private String compName;

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** 印章图片数据（OFD印章为印章中的图片数据） */
	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	/** OFD电子印章（ASN.1编码） */
	public byte[] getOFDSealData() {
		return ofdSealData;
	}

	public void setOFDSealData(byte[] ofdSealData) {
		this.ofdSealData = ofdSealData;
	}

	public String getSealVersion() {
		return sealVersion;
	}

	public void setSealVersion(String sealVersion) {
		this.sealVersion = sealVersion;
	}

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}
}
