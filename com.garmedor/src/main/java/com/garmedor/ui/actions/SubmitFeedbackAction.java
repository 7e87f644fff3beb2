/*
 * Opens the feedback dialog and, on OK, sends the form to the platform feedback service in two
 * steps: payload builds the JSON that is posted first, then the chosen files, and any system-info
 * text written to a temp file, are uploaded against the returned submission. detectContentType
 * gives each attachment its MIME type. A failed attachment upload still counts as submitted but
 * shows a warning, while any earlier failure shows an error. The temp file is deleted whatever the
 * outcome.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.internal.registration.RegistrationCoordinator;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.SubmitFeedbackDialog;
import com.norvabex.StringUtil;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.LogUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

public class SubmitFeedbackAction extends Action
  implements ActionFactory.IWorkbenchAction {

  private static final Logger LOG = LoggerFactory.getLogger(SubmitFeedbackAction.class);

  /**
   * Log file names are matched first, so they go as text/plain whatever their extension; other
   * names are lower-cased with Locale.ROOT so matching does not depend on the user's locale, e.g.
   * "Shot.PNG" gives image/png and an unknown suffix gives application/octet-stream.
   */
  static String detectContentType(final Path p) {
    if (LogUtil.isLogFileName(p.getFileName().toString())) {
      return "text/plain";
    }
    final String lower = p.getFileName().toString().toLowerCase(Locale.ROOT);
    if (lower.endsWith(".zip")) {
      return "application/zip";
    }
    if (lower.endsWith(".txt") || lower.endsWith(".log")) {
      return "text/plain";
    }
    if (lower.endsWith(".png")) {
      return "image/png";
    }
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
      return "image/jpeg";
    }
    if (lower.endsWith(".gif")) {
      return "image/gif";
    }
    if (lower.endsWith(".webp")) {
      return "image/webp";
    }
    if (lower.endsWith(".dws")) {
      return "application/zip";
    }
    return "application/octet-stream";
  }

  /**
   * Builds the JSON body; name and email pass through makeSafe here, while message is added as
   * given because run sanitizes it before calling. Version, OS and architecture come from the
   * current module, normalized for the API.
   */
  static JsonObject payload(final String name, final String email, final String message,
    final AddonInfo info, final String deviceId) {
    final ModuleInfo m = ModuleInfo.getCurrent();
    var payload = new JsonObject();
    payload.addProperty("product", "garmedor");
    payload.addProperty("name", StringUtil.makeSafe(name));
    payload.addProperty("email", StringUtil.makeSafe(email));
    payload.addProperty("message", message);
    final String licenseKey = RegistrationCoordinator.licenseKeyForPlatformApi(info);
    // An empty key leaves the property out entirely instead of sending an empty string.
    if (!licenseKey.isEmpty()) {
      payload.addProperty("licenseKey", licenseKey);
    }
    // RegistrationCoordinator adds its own fields directly to the payload object.
    RegistrationCoordinator.addV3LicenceForPlatformApi(payload);
    payload.addProperty("deviceId", deviceId);
    payload.addProperty("version", m.getModuleVersion().toString());
    payload.addProperty("os", HttpSubmitter.normalizeUpdateApiOs(m.getOsFamily().toProto()));
    payload.addProperty("arch", HttpSubmitter.normalizeUpdateApiArch(m.getOsArch().toProto()));
    return payload;
  }

  //
  // Fields
  //

  private IWorkbenchWindow wbWindow;

  //
  // Constructor
  //

  public SubmitFeedbackAction(IWorkbenchWindow window) {
    // A window is required because run takes its shell and the workbench preference store from it.
    if (window == null) {
      throw new IllegalArgumentException();
    }
    this.wbWindow = window;
    setId("submitFeedback");
    setActionDefinitionId("com.garmedor.ui.help.submitFeedback");

    setText(UIMsg.SubmitFeedbackAction_text);
    setToolTipText(UIMsg.SubmitFeedbackAction_text);
  }

  //
  // Methods
  //

  public void dispose() {
    // After dispose, run does nothing.
    this.wbWindow = null;
  }

  public void run() {
    if (wbWindow != null) {
      final Shell shell = wbWindow.getShell();
      final SubmitFeedbackDialog dlg = new SubmitFeedbackDialog(shell);
      final int retCode = dlg.open();
      if (retCode == Window.OK) {
        final var files = dlg.getSubmitFiles();
        Path systemInfoTemp = null;
        try {
          final IPreferenceStore prefs = wbWindow.getWorkbench().getPreferenceStore();
          final String deviceId = RegistrationCoordinator.deviceIdForPlatformApi(prefs);
          // The comment is sanitized and trimmed; if that leaves nothing, a placeholder text from
          // the dialog is sent so the message is never empty.
          String message = StringUtil.makeSafe(dlg.getSubmitterComment()).trim();
          if (message.isEmpty()) {
            message = dlg.getString("EmptyMessagePlaceholder");
          }
          JsonObject payload = payload(
            dlg.getSubmitterName(),
            dlg.getEmail(),
            message,
            AddonInfoUtil.addonInfo(),
            deviceId
          );

          if (LOG.isInfoEnabled()) {
            LOG.info("->>> Submitting feedback (platform) to https://feedback.example/api/feedback/submit");
          }

          // The main submission goes first because its result identifies where attachments go; if
          // it throws, no attachments are sent and the outer catch reports the error.
          final HttpSubmitter.PlatformFeedbackSubmitResult submitted =
            HttpSubmitter.postPlatformFeedbackSubmit(payload);

          final List<HttpSubmitter.PlatformFeedbackAttachment> parts = new ArrayList<>();
          // Each selected file is sent under its own name with a type from detectContentType.
          for (File f : files) {
            final Path p = f.toPath();
            final String contentType = detectContentType(p);
            if (LOG.isInfoEnabled()) {
              LOG.info("[feedback] attachment: " + f.getName() + ", contentType=" + contentType);
            }
            parts.add(new HttpSubmitter.PlatformFeedbackAttachment(p, f.getName(), contentType));
          }
          final String sys = dlg.getSystemInfoAttachmentBody();
          // A temp file is made only for non-blank system info, so null or blank text adds no part
          // and leaves nothing to delete.
          if (sys != null && !sys.isBlank()) {
            systemInfoTemp = Files.createTempFile("dw-system-info-", ".txt");
            Files.writeString(systemInfoTemp, sys, StandardCharsets.UTF_8);
            parts.add(new HttpSubmitter.PlatformFeedbackAttachment(systemInfoTemp, "system-info.txt", "text/plain"));
          }
          // Attachment errors are caught here so that feedback already created is not reported as
          // failed; the user gets a warning instead of the success message.
          boolean attachmentsOk = true;
          if (!parts.isEmpty()) {
            try {
              HttpSubmitter.postPlatformFeedbackAttachments(submitted, parts);
            } catch (Exception e) {
              attachmentsOk = false;
              LOG.warn("[feedback] attachment upload error", e);
            }
          }

          if (LOG.isInfoEnabled()) {
            ToString ts = new ToString().append("<<<- Submitted feedback (platform), id=" + submitted.id);
            if (submitted.requestId != null) {
              ts = ts.append(", requestId=" + submitted.requestId);
            }
            ts = ts.append(", Files", files);
            LOG.info(ts.toString());
          }
          if (!attachmentsOk) {
            UiUtil.showInfo(shell, dlg.getString("SubmitAttachmentWarning"));
          } else {
            UiUtil.showInfo(shell, dlg.getString("SubmitSuccessWithRef", submitted.id));
          }
        } catch (Exception ex) {
          // Reached on failure of the device ID lookup, the first post or writing the temp file;
          // the exception message is shown in the dialog text.
          LOG.warn("Couldn't submit feedback", ex);
          UiUtil.showInfo(shell, dlg.getString("SubmitError", ex.getMessage()));
        } finally {
          // Runs on success and failure alike; a failed delete is only logged at debug level.
          if (systemInfoTemp != null) {
            try {
              Files.deleteIfExists(systemInfoTemp);
            } catch (IOException e) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Could not delete temp system info file", e);
              }
            }
          }
        }
      }
    }
  }
}
