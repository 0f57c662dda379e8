/*
 * Chooses the PMSSystem subclass for a vendor code. "PS", in any letter case, gives
 * MedicalDirectorSystem, while null or any other value, "BP" included, gives BestPracticeSystem.
 * Each call constructs a new instance.
 */
package com.evvelin.pms;

import com.evvelin.pms.bestpractice.BestPracticeSystem;
import com.evvelin.pms.medicaldirector.MedicalDirectorSystem;

public class PMSSystemFactory {
    public static final String VENDOR_BP = "BP";
    public static final String VENDOR_PS = "PS";

    public static PMSSystem getPMSSystem(String pmsVendorType) {
        if (pmsVendorType == null)
            return new BestPracticeSystem();

        if (pmsVendorType.equalsIgnoreCase(VENDOR_PS))
            return new MedicalDirectorSystem();
        else
            return new BestPracticeSystem();
    }
}
