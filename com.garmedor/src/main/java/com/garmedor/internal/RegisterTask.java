/*
 * Sends the given registration parameters as an HTTP POST to a fixed address and, once the post
 * returns without an IOException, records in the preference store that the registration info was
 * sent. A failed post is only logged, and the flag is left as it was.
 */
package com.garmedor.internal;

import com.garmedor.PrefKey;
import com.garmedor.ui.dialogs.AddonInfoDialog;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.net.http.HttpParamList;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public class RegisterTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(AddonInfoDialog.class);
    private final HttpParamList params;
    private final IPreferenceStore prefs;

    public RegisterTask(final Map<String, String> params,final IPreferenceStore prefs) {
        this.params = new HttpParamList.Builder()
            .params(params)
            .build();
        this.prefs = Checker.notNull(prefs, "prefs");
    }

    @Override public void run() {
        try {
            final URL url = new URL("https://registration.example/uploads/registration");

            HttpSubmitter.postRequest(url, params);

            // Reached only when postRequest did not throw, so the flag marks a completed send.
            prefs.setValue(PrefKey.C_SEND_REG_INFO.toString(), true);
        } catch (final IOException ex) {
            LOG.error("Cannot send registration", ex);
        }
    }
}
