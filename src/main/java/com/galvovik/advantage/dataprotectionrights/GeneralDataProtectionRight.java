/*
 * GDPR variant of DataProtectionRight: it holds two flags and two consent strings, and both
 * constructors set dprType to GDPR so callers can branch on the type.
 */
package com.galvovik.advantage.dataprotectionrights;

/**
 * Class for GDPR Data Protection Right object
 */
public class GeneralDataProtectionRight extends DataProtectionRight {

    public Boolean gdpr = false;
    public Boolean gdprPD = false;
    public String gdprConsent = "";
    public String addtlConsent = "";

    public GeneralDataProtectionRight() {
        dprType = DprType.GDPR;
    }

    /**
     * Stores the arguments as given, so null arguments replace the false and empty defaults.
     */
    public GeneralDataProtectionRight(Boolean gdpr, Boolean gdprPD, String gdprConsent, String addtlConsent) {
        this.gdpr = gdpr;
        this.gdprPD = gdprPD;
        this.gdprConsent = gdprConsent;
        this.addtlConsent = addtlConsent;
        dprType = DprType.GDPR;
    }
}
