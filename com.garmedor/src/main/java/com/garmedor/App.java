/*
 * Gives one shared access point to the application's service objects. Each accessor returns the
 * shared INSTANCE of one concrete boss class, typed as its interface. Callers going through
 * instance() never name those concrete classes.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IJobBoss;
import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.interfaces.IThemeBoss;
import com.garmedor.interfaces.ITrustedPathsBoss;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.internal.content.ContentTypeBoss;
import com.garmedor.sessions.DocBoss;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.ViewBoss;

public enum App implements IApp {
  /**
   * The only constant, so the JVM creates exactly one App when the enum class is initialized.
   */
  INSTANCE;

  /**
   * Public and not final, so any code can change it at runtime. It starts as false.
   */
  public static boolean ALLOW_SHUTDOWN_EXCEPTIONS = false;

  /**
   * Returns the same object as INSTANCE, but typed as the interface.
   */
  public static IApp instance() {
    return INSTANCE;
  }

  /**
   * Computed once, when INSTANCE is built. Every call to version() then returns this same string
   * without asking ProductVersion again.
   */
  private final String VERSION = ProductVersion.technicalVersionString();

  @Override
  public IContentTypeBoss contentTypeBoss() {
    return ContentTypeBoss.INSTANCE;
  }

  @Override
  public IDocBoss docBoss() {
    return DocBoss.INSTANCE;
  }

  @Override
  public IFilterBoss filterBoss() {
    return FilterBoss.INSTANCE;
  }

  @Override
  public IJobBoss jobBoss() {
    return JobBoss.INSTANCE;
  }

  @Override
  public IPrintBoss printBoss() {
    return PrintBoss.INSTANCE;
  }

  @Override
  public IScriptBoss scriptBoss() {
    return ScriptBoss.INSTANCE;
  }

  @Override
  public IStateBoss stateBoss() {
    return StateBoss.INSTANCE;
  }

  @Override
  public IThemeBoss themeBoss() {
    return ThemeBoss.INSTANCE;
  }

  @Override
  public ITrustedPathsBoss trustedPathsBoss() {
    return TrustedPathsBoss.INSTANCE;
  }

  @Override
  public String version() {
    return VERSION;
  }

  @Override
  public IViewBoss viewBoss() {
    return ViewBoss.INSTANCE;
  }
}
