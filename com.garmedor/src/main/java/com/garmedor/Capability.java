package com.garmedor;

import com.garmedor.Addon.Edition;
import com.norvabex.Distribution;
import com.norvabex.Distribution.Channel;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Each constant pairs the editions that offer it with the editions that may run it. The two sets
 * differ only for THREE_WAY and SCRIPTING, which STANDARD may run but doesn't offer.
 */
public enum Capability {
  
  FOLDER_FILE_OPS(Msg.Capability_folderFileOps,
      licensed(Edition.FREE, Edition.STANDARD, Edition.PRO, Edition.ORO),
      licensed(Edition.FREE, Edition.STANDARD, Edition.PRO, Edition.ORO)),
  FOLDER_SYNC(Msg.Capability_folderSync,
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO),
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO)),
  THREE_WAY(Msg.Capability_threeWay,
      licensed(Edition.PRO, Edition.ORO),
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO)),
  SCRIPTING(Msg.Capability_scripting,
      licensed(Edition.PRO, Edition.ORO),
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO)),
  ALIGN_FILTERS(Msg.Capability_alignFilters,
      licensed(Edition.PRO, Edition.ORO),
      licensed(Edition.PRO, Edition.ORO)),
  REMOTE(Msg.Capability_remote,
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO),
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO)),
  CLOUD_STORAGE(Msg.Capability_cloudStorage,
      licensed(Edition.PRO, Edition.ORO),
      licensed(Edition.PRO, Edition.ORO)),
  LAYOUT_CHOICE(Msg.Capability_layoutChoice,
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO),
      licensed(Edition.STANDARD, Edition.PRO, Edition.ORO));
  
  private final String displayName;
  /** Editions in which the capability is <em>offered</em>. */
  private final Set<Edition> offered;
  /** Editions in which the capability may actually <em>run</em>. */
  private final Set<Edition> executable;
  
  /** Lists {@code editions} plus TRIAL as an unmodifiable set. */
  private static Set<Edition> licensed(Edition... editions) {
    // TRIAL is always added, so every capability is offered and executable in TRIAL; an edition
    // passed twice collapses in the set.
    Set<Edition> set = EnumSet.of(Edition.TRIAL, editions);
    // Unmodifiable because editions() hands out this very set.
    return Collections.unmodifiableSet(set);
  }
  
  private Capability(String displayName,
      Set<Edition> offered, Set<Edition> executable) {
    this.displayName = displayName;
    this.offered = offered;
    this.executable = executable;
  }
  
  /** Human-readable name. */
  public String displayName() {
    return displayName;
  }
  
  /**
   * Returns the offered editions only, not those in which the capability may run.
   */
  public Set<Edition> editions() {
    return offered;
  }
  
  /**
   * Whether this capability is offered in {@code edition}.
   */
  public boolean isOfferedIn(Edition edition) {
    return offered.contains(edition);
  }
  
  /**
   * Whether this capability may actually <em>run</em> in {@code edition}.
   */
  public boolean isExecutableIn(Edition edition) {
    return executable.contains(edition);
  }
  
  /**
   * Whether this capability is offered for the launched build — checked
   * against {@link Edition#FREE} while {@link Distribution#isLicensingEnabled()}
   * is false, otherwise against the add-on's edition; never while the add-on
   * is paused.
   */
  public boolean isOffered() {
    return allows(offered);
  }

  /**
   * Whether this capability may actually <em>run</em> for the launched build
   * — checked against {@link Edition#FREE} while
   * {@link Distribution#isLicensingEnabled()} is false, otherwise against the
   * add-on's edition; never while the add-on is paused.
   */
  public boolean isExecutable() {
    return allows(executable);
  }
  
  /**
   * Whether this capability is presented in the UI: it is offered, or the
   * distribution may refer to paid editions.
   */
  public boolean isPresented() {
    // True even when not offered, e.g. FOLDER_SYNC in a FREE build whose distribution may refer to
    // paid editions.
    return isOffered() || Distribution.mayReferToPaidEditions();
  }

  /** Whether this capability is presented for {@code edition} on
   * {@code channel}: it is offered in that edition, or the channel may refer
   * to paid editions. */
  public boolean isPresentedIn(Edition edition, Channel channel) {
    // Unlike isPresented(), this ignores whether licensing is enabled and whether the add-on is
    // paused.
    return isOfferedIn(edition) || Distribution.mayReferToPaidEditions(channel);
  }

  /**
   * Throws {@link CapabilityUnavailableException} if the launched build can't
   * run this capability.
   */
  public void checkExecutable() {
    if (!isExecutable()) {
      throw new CapabilityUnavailableException(this);
    }
  }
  
  /** Variant of {@link #checkExecutable()} throwing the checked
   * {@link CapabilityUnavailableIOException}. */
  public void checkExecutableIO() throws CapabilityUnavailableIOException {
    if (!isExecutable()) {
      throw new CapabilityUnavailableIOException(this);
    }
  }
  
  /** The message telling that this capability is unavailable, for the
   * current distribution channel. */
  public String unavailableMessage() {
    return unavailableMessage(Distribution.channel());
  }

  /** The message telling that this capability is unavailable, naming the
   * free edition of {@code channel}. */
  public String unavailableMessage(Channel channel) {
    // Binds the display name first and the channel's free edition name second.
    return NLS.bind(Msg.Capability_unavailable, displayName, ProductVersion.freeDisplayName(channel));
  }
  
  /**
   * With licensing disabled only FREE counts, whatever the add-on's state. With it enabled, a
   * paused add-on refuses every capability, TRIAL included.
   */
  private static boolean allows(Set<Edition> editions) {
    if (!Distribution.isLicensingEnabled()) {
      return editions.contains(Edition.FREE);
    }
    AddonInfo info = AddonInfoUtil.addonInfo();
    if (info.isPaused()) {
      // No capability runs while the add-on is paused.
      return false;
    }
    return editions.contains(info.edition());
  }
  
}
