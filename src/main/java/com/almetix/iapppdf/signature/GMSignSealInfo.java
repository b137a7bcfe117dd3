package com.almetix.iapppdf.signature;

/**
 * 国密签章的验证信息：签章人、签章时间、是否有效
 */
public class GMSignSealInfo {

    private String signer;
    private String signDate;
    private boolean valid;

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
