package com.norvabex.garmedor.promo;

import com.garmedor.AddonInfoUtil;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.util.ModuleInfo;
import com.google.gson.JsonObject;

import org.eclipse.core.runtime.Platform;

/**
 * Builds the v2 single-promo request body, shared across the alert and welcome
 * surfaces:
 * <ul>
 *   <li>{@code product="garmedor"}</li>
 *   <li>{@code edition} from {@link AddonInfoUtil#addonInfo()}</li>
 *   <li>{@code os} via {@link HttpSubmitter#normalizeUpdateApiOs}</li>
 * </ul>
 */
final class PromoV2PayloadBuilder {

    private PromoV2PayloadBuilder() {
        // utility class
    }

    /**
     * Builds the v2 single-promo request body. Same payload shape for alert and
     * welcome triggers.
     */
    static JsonObject build() {
        ModuleInfo moduleInfo = ModuleInfo.getCurrent();
        // Falls back to "0.0.0" when no module version is available, so versionCode is still
        // computed.
        String version = (moduleInfo != null && moduleInfo.getModuleVersion() != null)
                ? moduleInfo.getModuleVersion().toString()
                : "0.0.0";
        int versionCode = HttpSubmitter.toVersionCode(version);
        // A null family or arch is passed on as null, leaving the normalization choice to
        // HttpSubmitter.
        String os = HttpSubmitter.normalizeUpdateApiOs(
                moduleInfo != null ? moduleInfo.getOsFamily().toProto() : null);
        String arch = HttpSubmitter.normalizeUpdateApiArch(
                moduleInfo != null ? moduleInfo.getOsArch().toProto() : null);
        String locale = normalizeLocale(Platform.getNL());
        String edition = AddonInfoUtil.addonInfo().edition().constName();
        String audience = PromoAudienceTracker.currentAudienceHint();

        JsonObject payload = new JsonObject();
        // Property insertion order fixes the serialized key order of the request body.
        payload.addProperty("schemaVersion", 2);
        payload.addProperty("product", "garmedor");
        payload.addProperty("edition", edition);
        payload.addProperty("versionCode", versionCode);
        payload.addProperty("platform", "desktop");
        payload.addProperty("os", os);
        payload.addProperty("arch", arch);
        payload.addProperty("locale", locale);
        payload.addProperty("audience", audience);
        return payload;
    }

    /** Converts the underscore form of {@code Platform.getNL()} ("en_US") to hyphen form; defaults to "en-US". */
    private static String normalizeLocale(String nl) {
        if (nl == null || nl.isBlank()) {
            return "en-US";
        }
        // Only underscores are replaced, so "en_US" becomes "en-US" and a bare "de" stays "de".
        return nl.replace('_', '-');
    }
}
