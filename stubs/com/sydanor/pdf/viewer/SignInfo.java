// Stand-in for the native PDF viewer's signature check result (com.sydanor.pdf.viewer): who
// signed, when, and whether the document hash and the digital signature were found valid.
package com.sydanor.pdf.viewer;

public class SignInfo {
    private String signUser;
    private String signDate;
    private boolean valid;
    private boolean kgDigitalValid = true;

    public String getSignUser() {
        return signUser;
    }

    public void setSignUser(String signUser) {
        this.signUser = signUser;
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

    public boolean isKGDigitalValid() {
        return kgDigitalValid;
    }

    public void setKGDigitalValid(boolean kgDigitalValid) {
        this.kgDigitalValid = kgDigitalValid;
    }
}
