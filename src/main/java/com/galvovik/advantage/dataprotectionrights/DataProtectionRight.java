/*
 * Base type for data-protection settings, tagged by a DprType that defaults to NONE.
 */
package com.galvovik.advantage.dataprotectionrights;

public class DataProtectionRight {
    public enum DprType {
        GDPR, IPCL, NONE
    }

    public DprType dprType = DprType.NONE;

}
