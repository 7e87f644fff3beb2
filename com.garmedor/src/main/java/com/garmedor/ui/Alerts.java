package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.IPersistable;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.internal.ui.RefreshFromStorageAlert;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.sound.SoundPlayer;
import com.norvabex.StringUtil;
import com.norvabex.garmedor.promo.PromoAlert;
import com.norvabex.garmedor.promo.PromoAlertCoordinator;
import com.norvabex.garmedor.promo.PromoConfig;
import com.norvabex.garmedor.promo.PromoDefinition;
import com.norvabex.garmedor.promo.PromoServices;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

/**
 * Manages alerts shown in the alert service.
 *
 */
public class Alerts
{
  /**
   * Fetches an error message from an exception.
   * @param ex the exception
   * @return the error message
   */
  public static String fetchErrorMessage(Throwable ex) {
    if (ex instanceof TextExtractionException) {
      return StringUtil.makeSafe(ex.getLocalizedMessage());
    }

    String msg = "";
    Throwable cause = ex.getCause();
    if (cause != null) {
      msg = cause.getLocalizedMessage();
    }

    if (StringUtil.isEmpty(msg)) {
      msg = ex.getLocalizedMessage();
    }

    return StringUtil.makeSafe(msg);
  }

  /**
   * Returns true if one or more roles have invalid URIs.
   * @param uriInfos the URI infos to check
   * @param threeWay two-way if false
   * @return true if invalid URIs exist
   */
  public static boolean hasInvalidUri(Map<Role, UriInfo> uriInfos, boolean threeWay) {
    for (Role role : Relation.roles(threeWay)) {
      if (uriInfos.get(role).hasError()) {
        return true;
      }
    }

    return false;
  }

  private static String INTRO_MESSAGE_KEY = "INTRO_MESSAGE_KEY";

  private static final Logger LOG = LoggerFactory.getLogger(Alerts.class);

  private DeltaActionController dCtlr;
  private boolean hideStgRemovedAlert = true;
  private String keyDocEx;
  private String keyIOError;
  private String keyMismatch;
  private String keyPropChange;
  private String keyRefresh;
  private String keyStgRemoved;

  private final IAlertService service = new AlertService();

  /** Last promo reconciled from the promo service. */
  private PromoDefinition promoCandidate;
  /** Signature of {@link #promoCandidate} for rotation / new-campaign detection. */
  private String promoCandidateSig;
  /** True after a promo row was presented for the currently displayed campaign. */
  private boolean promoShown;
  private final Object promoPresentLock = new Object();

  /** True once {@link #onAlertStripReady()} has run. */
  private boolean stripReadyHandled;


  public Alerts(DeltaActionController controller) {
    dCtlr = controller;
    try {
      PromoServices.get().refreshIfStaleAsync();
    } catch (Exception e) {
      LOG.warn("Promo bootstrap fetch failed", e);
    }

    PromoAlertCoordinator.registerAlertsForDeferredPromo(this);
  }

  /**
   * Shows an alert if there are invalid URIs.
   * @param uriInfos display the alert for invalid URIs in this map
   * @param input the input
   */
  public void alertForInvalidUris(
      Map<Role, UriInfo> uriInfos,
      IDeltaDoc input
  ) {
    DeltaView dView = dCtlr.view();

    if (uriInfos == null) {
      uriInfos = dView.uriChooserBoss().uriInfos();
    }

    List<UriInfo> invalids = new ArrayList<>();
    for (Role role : dView.roles()) {
      UriInfo uriInfo = uriInfos.get(role);
      if (!uriInfo.hasError()) {
        continue;
      }

      invalids.add(uriInfo);

      // Drop the input if no other role has a valid URI
      Set<Role> others = Relation.others(role, dView.isThreeWay());
      boolean oneValid = false;
      for (Role other : others) {
        if (!uriInfos.get(other).hasError()) {
          oneValid = true;
        }
      }

      if (!oneValid) {
        App.instance().docBoss().remove(input);
      }
    }

    boolean show = canShowIOError(invalids);
    showIOError(show, invalids);
  }

  protected boolean canShowIOError(List<UriInfo> uriInfos) {
    if (
        uriInfos.size() > 0 &&
        dCtlr.model().docType() != DocType.PREVIEW
    ) {
      return true;
    }

    return false;
  }

  /**
   * Constructs a useful error message from a list of URI infos.
   * @param uriInfos the URI infos
   * @param prefix a prefix message
   * @return the new error message
   */
  private String constructIOErrorMessage(List<UriInfo> uriInfos, String prefix)
  {
    assert !uriInfos.isEmpty();
    assert uriInfos.size() <= Role.count();

    List<String> msgs = new ArrayList<>();

    for (UriInfo uriInfo : uriInfos) {
      Throwable ex = uriInfo.error();
      assert ex != null;
      String msg = fetchErrorMessage(ex);
      if (msg.isEmpty() || msgs.contains(msg)) {
        continue;
      }

      uriInfo.uri();
      msgs.add(msg);
    }

    assert !msgs.isEmpty();

    // Combine messages
    StringBuilder sbMsg = new StringBuilder();
    for (String errMsg : msgs) {
      sbMsg.append(errMsg).append('\n');
    }
    return sbMsg.toString().trim();
  }

  protected DeltaActionController controller() {
    return dCtlr;
  }

  protected String getIntroText() { return UIMsg.Alerts_introTip; }

  public void inputChanged() {
    IAlertService service = service();
    if (service == null) {
      return;
    }

    if (keyDocEx != null) {
      service.removeAlert(keyDocEx);
    }

    if (keyPropChange != null) {
      service.removeAlert(keyPropChange);
    }

    if (keyRefresh != null) {
      service.removeAlert(keyRefresh);
    }
  }

  public IAlertService service() {
    return service;
  }

  /**
   * Show one alert containing all exceptions.
   * @param show show alert if true; hide otherwise
   * @param doc2ex maps docs to exceptions; may be null if show is false
   */
  public void showDocException(boolean show, Map<IDoc, Exception> doc2ex) {
    if (!show) {
      service.removeAlert(keyDocEx);
      return;
    }

    if (doc2ex == null) {
      throw new NullPointerException("doc2ex");
    }

    List<UriInfo> badUriInfos = new ArrayList<>();
    for (Map.Entry<IDoc,Exception> entry : doc2ex.entrySet()) {
      Exception ex = entry.getValue();
      if (ex == null) {
        continue;
      }

      IDoc doc = entry.getKey();
      badUriInfos.add(doc.uriInfo().cloneUpdateError(ex));
    }

    IAlert alert = service.getAlert(keyDocEx);
    String text = constructIOErrorMessage(badUriInfos, "inputException");
    if (alert != null) {
      alert.setText(text);
      LOG.error(text);
    }
    else {
      alert = new Alert(null, text, SWT.ICON_ERROR, SWT.CLOSE);
      keyDocEx = service.addAlert(alert);
    }
  }

  public void showIntroHint(boolean show, boolean forceRemove) {
    boolean validResource = hasValidComparisonResource();
    if (show && !validResource && PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_INTRO_ALERT.toString())) {
      IAlert alert = new Alert(INTRO_MESSAGE_KEY, getIntroText(), SWT.ICON_INFORMATION, SWT.CLOSE) {
        public void onClose() {
          PrefUtil.getGlobalPrefs().setValue(PrefKey.C_SHOW_INTRO_ALERT.toString(), false);
        }
      };
      service.addAlert(alert);
    }

    if (validResource || forceRemove) {
      service.removeAlert(INTRO_MESSAGE_KEY);
    }
  }

  /**
   * Re-evaluates promo display when the promo changes (see {@link #tryPresentPromoIfEligible()}).
   */
  public void onPromoUpdated(PromoDefinition promo) {
    if (PromoConfig.isPromoLoggingEnabled()) {
      LOG.info("Promo onPromoUpdated fired; listenerPromoId=" + (promo != null ? promo.getId() : "null"));
    }
    tryPresentPromoIfEligible();
  }

  /**
   * Called when the alert strip is ready; registers for update alert broadcasts
   * and tries to present the promo.
   */
  public void onAlertStripReady() {
    UpdateAlertServiceSupport.registerForUpdateAlertBroadcast(service);
    if (stripReadyHandled && promoShown) {
      return;
    }
    if (!stripReadyHandled) {
      stripReadyHandled = true;
    }
    tryPresentPromoIfEligible();
  }

  private static String promoSignature(PromoDefinition p) {
    return p.getId() + "\u0000" + p.getRevision();
  }

  private static String promoBrief(PromoDefinition p) {
    if (p == null) {
      return "null";
    }
    return p.getId() + ":" + p.getRevision();
  }

  private void reconcilePromoCandidateFromService() {
    PromoDefinition live = PromoServices.get().getCurrentPromo();
    if (live == null) {
      if (promoCandidate != null) {
        promoCandidate = null;
        promoCandidateSig = null;
        promoShown = false;
      }
      return;
    }
    String sig = promoSignature(live);
    if (!Objects.equals(sig, promoCandidateSig)) {
      promoShown = false;
      if (PromoConfig.isPromoLoggingEnabled()) {
        LOG.info("Promo candidate id:revision=" + sig);
      }
    }
    promoCandidateSig = sig;
    promoCandidate = live;
  }

  /**
   * Evaluate promo from {@link PromoServices#getCurrentPromo()} only; decide display here.
   */
  public void tryPresentPromoIfEligible() {
    if (isPreview()) {
      return;
    }
    PromoDefinition current = PromoServices.get().getCurrentPromo();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Promo current = " + promoBrief(current));
    }
    if (current == null) {
      promoShown = false;
      promoCandidate = null;
      promoCandidateSig = null;

      String key = promoAlertKey();
      if (service.hasAlert(key)) {
        service.removeAlert(key);
      }

      if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
        LOG.debug("Promo cleared (no current promo)");
      }
      return;
    }

    // Campaign rotation: if a row is already in the strip for this slot but the campaign
    // changed (id:revision), update the live PromoAlert in-place instead of creating a
    // second row. addAlert() dedupes by key so it would silently no-op otherwise.
    if (hasPromoRow()) {
      String key = promoAlertKey();
      IAlert existing = service.getAlert(key);
      if (existing instanceof PromoAlert pa) {
        String renderedSig = pa.getPromoSignature();
        String newSig      = promoSignature(current);
        if (!newSig.equals(renderedSig)) {
          pa.applyRotatedPromo(current);
          reconcilePromoCandidateFromService();
          synchronized (promoPresentLock) {
            promoShown = true;
            PromoServices.get().recordPromoDisplayed(current);
          }
          if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
            LOG.debug("Promo row updated for rotation: " + promoBrief(current));
          }
          return;
        }
      }
    }

    reconcilePromoCandidateFromService();

    if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
      LOG.debug("Promo evaluation: hasPromo=true promoShown=" + promoShown
          + " sameValid=" + isSamePromoStillValid() + " stripReadyHandled=" + stripReadyHandled
          + " candidateSig=" + promoCandidateSig + " currentSig=" + promoSignature(current));
    }

    PromoDefinition p = promoCandidate;
    if (p == null) {
      if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
        LOG.debug("Promo skip: no candidate after reconcile");
      }
      return;
    }
    if (hasValidComparisonResource()) {
      if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
        LOG.debug("Promo skip: comparison has resources");
      }
      return;
    }
    if (!isAlertServiceReady()) {
      if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
        LOG.debug("Promo skip: alert strip not ready");
      }
      return;
    }
    if (promoShown && isSamePromoStillValid()) {
      if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
        LOG.debug("Promo skip: already shown for active campaign");
      }
      return;
    }
    String sig = promoSignature(p);
    String promoKey = promoAlertKey();

    synchronized (promoPresentLock) {
      if (promoShown && isSamePromoStillValid()) {
        if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
          LOG.debug("Promo skip: already shown for active campaign (locked)");
        }
        return;
      }
      if (hasPromoRowFor(sig)) {
        promoShown = true;
        if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
          LOG.debug("Promo skip: row already rendered for signature");
        }
        return;
      }
      String addedKey = service.addAlert(PromoAlertCoordinator.createPromoAlert(p, promoKey));
      if (addedKey != null) {
        promoShown = true;
        PromoServices.get().recordPromoDisplayed(p);
        if (PromoConfig.isPromoLoggingEnabled() && LOG.isDebugEnabled()) {
          LOG.debug("Promo presented: " + sig);
        }
      } else {
        // Log instead of silently flipping promoShown so divergence is observable.
        LOG.warn("Promo: addAlert did not register a presentation");
      }
    }
  }

  /** True if the promo key is registered in the service with a {@link PromoAlert}. */
  private boolean hasPromoRow() {
    String key = promoAlertKey();
    if (!service.hasAlert(key)) {
      return false;
    }
    return service.getAlert(key) instanceof PromoAlert;
  }

  /**
   * True only when the promo row for this slot carries this exact campaign signature.
   */
  private boolean hasPromoRowFor(String sig) {
    if (sig == null || sig.isEmpty()) {
      return false;
    }
    String key = promoAlertKey();
    if (!service.hasAlert(key)) {
      return false;
    }
    IAlert alert = service.getAlert(key);
    if (!(alert instanceof PromoAlert)) {
      return false;
    }
    return sig.equals(((PromoAlert)alert).getPromoSignature());
  }

  private boolean isSamePromoStillValid() {
    PromoDefinition current = PromoServices.get().getCurrentPromo();
    if (current == null || promoCandidate == null || promoCandidateSig == null) {
      return false;
    }
    return promoSignature(current).equals(promoCandidateSig);
  }

  private boolean isAlertServiceReady() {
    try {
      DeltaView view = dCtlr.view();
      if (view == null) {
        return false;
      }
      if (!view.isAlertServiceReady()) {
        return false;
      }
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Alert key for the promo row, scoped to this alert service;
   * see {@link PromoAlert#scopedAlertKey(IAlertService)}.
   */
  public String promoAlertKey() {
    return PromoAlert.scopedAlertKey(service);
  }

  private boolean isPreview() {
    IDeltaDoc input = dCtlr.model();
    return (input != null && input.docType() == DocType.PREVIEW);
  }

  private boolean hasValidComparisonResource() {
    Set<Role> list = dCtlr.view().roles();
    for (Iterator<Role> iter = list.iterator(); iter.hasNext(); ) {
      Role role = iter.next();
      IDoc doc = dCtlr.getSubInput(role);
      if (doc == null) {
      	LOG.error("dCtlr.getSubInput(role) returned null for " + role);
      	continue;
      }
      if (doc.resource() != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Updates an alert that shows all URI errors.
   * @param show show alert if true; dismiss alert otherwise
   * @param uriInfos the source for constructing the alert message if showing
   */
  public void showIOError(boolean show, List<UriInfo> uriInfos) {
    if (!show) {
      service.removeAlert(keyIOError);
      return;
    }

    IAlert alert = service.getAlert(keyIOError);
    String text = constructIOErrorMessage(uriInfos, "ioError");
    if (alert != null) {
      alert.setText(text);
      LOG.warn(text);
    }
    else {
      alert = new Alert(null, text, SWT.ICON_ERROR, SWT.CLOSE);
      keyIOError = service.addAlert(alert);
    }
  }

  /**
   * Updates or adds an alert that shows a property change event.
   * @param show show alert if true; dismiss alert otherwise
   * @param text the alert text (may be null if only dismissing)
   */
  public void showPropertyChange(boolean show, PropertyChangeEvent event, String text) {
    if (!show) {
      service.removeAlert(keyPropChange);
      return;
    }

    if (text != null) {
      // Previous alert will be disposed
      service.removeAlert(keyPropChange);

      IAlert alert = new Alert(null, text, SWT.ICON_INFORMATION, SWT.CLOSE);
      keyPropChange = service.addAlert(alert);
    }
  }

  /**
   * Updates or adds a refresh alert that asks if the user wants to refresh
   * from storage.
   * @param source the source that changed
   * @param runnable the runnable to run if accepted
   */
  public void showRefresh(IResource source, Runnable runnable) {
    IAlert alert = service.getAlert(keyRefresh);
    if (alert != null) {
      ((RefreshFromStorageAlert)alert).add(source, runnable);
    } else {
      alert = new RefreshFromStorageAlert(dCtlr.view(), source, runnable);
      keyRefresh = service.addAlert(alert);
    }

    if (PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_CHIME_ON_ALERT.toString())) {
      new SoundPlayer(SoundPlayer.Sound.ALERT.toString()).play();
    }
  }

  /**
   * Shows resource mismatch text associated with a two-way or three-way
   * comparison.  It may be useful to show an alert if subdoc resources are of
   * different types, as this may signal an unintended state.
   * @param show true to show or update alert; false to remove alert
   * @param text text of the alert
   */
  public void showResourceMismatch(boolean show, String text) {
    if (!show) {
      service.removeAlert(keyMismatch);
      return;
    }

    IAlert alert = service.getAlert(keyMismatch);
    if (alert != null) {
      alert.setText(text);
      LOG.warn(text);
    }
    else {
      alert = new Alert(null, text, SWT.ICON_WARNING, SWT.CLOSE);
      keyMismatch = service.addAlert(alert);
    }
  }

  public void showStorageRemoved(boolean show, IDoc source) {
    if (!show) {
      if (hideStgRemovedAlert) {
        service.removeAlert(keyStgRemoved);
      }

      return;
    }

    final String text = NLS.bind(
        source.docType() == DocType.FOLDER
            ? UIMsg.Alerts_folderStgRemoved
            : UIMsg.Alerts_fileStgRemoved,
        source.uriInfo().uri());

    IAlert alert = service.getAlert(keyStgRemoved);
    if (alert == null) {
      keyStgRemoved = service.addAlert(new Alert(null, text, SWT.ICON_WARNING, SWT.CLOSE));
    }
    else {
      alert.setText(text);
    }

    // Keep the alert while the source is marked modified
    hideStgRemovedAlert = false;
    if (source instanceof IPersistable) {
      ((IPersistable)source).setModified(true);
    }
    hideStgRemovedAlert = true;

    if (PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_CHIME_ON_ALERT.toString())) {
      new SoundPlayer(SoundPlayer.Sound.ALERT.toString()).play();
    }
  }

}
