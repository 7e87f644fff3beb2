package com.garmedor.license.v3;

import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;

/**
 * Actions for the upgrade offer, built on {@link V3UpgradeLinks}.
 */
public final class V3OfferActions {

    private V3OfferActions() {}

    /**
     * The upgrade-offer link, built by {@link V3UpgradeLinks#upgradeOffer(String, String)} from the
     * installed key (see {@link #keyOf(AddonInfo)}) and the install id.
     */
    public static String offerUrl() {
        AddonInfo info = AddonInfoUtil.addonInfo();
        return V3UpgradeLinks.upgradeOffer(keyOf(info), V3InstallId.getOrCreate());
    }

    /** Test seam: what {@link #offerUrl()} supplies as the {@code key} parameter. */
    static String keyOf(AddonInfo info) {
        // The key goes straight into the offer link, so a default key must be blanked before it is
        // passed on.
        String legacy = info.paramValueAsString(AddonInfo.Param.KEY);
        // Compared exactly: any other text, including one differing only in whitespace, is passed
        // on unchanged.
        if (legacy.equals("MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0=")) {
            legacy = ""; // the default key is never passed on
        }
        return legacy;
    }

    /** Open the upgrade offer in the default browser. */
    public static void openOffer() {
        V3UpgradeLinks.open(offerUrl());
    }

    /** Open the GarmeDor 2 download page in the default browser. */
    public static void openGarmeDor2Download() {
        V3UpgradeLinks.open("https://www.vendor.example/download#release-2");
    }
}
