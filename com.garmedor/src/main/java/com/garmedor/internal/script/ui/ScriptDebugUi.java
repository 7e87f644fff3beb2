package com.garmedor.internal.script.ui;

import com.garmedor.App;
import com.garmedor.IScriptRunner;
import com.garmedor.ScriptRunnerFactory;
import com.garmedor.script.IScriptDebugListener;
import com.garmedor.script.ScriptDebugFrame;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wires the script debugger to the UI. It listens to the JavaScript runner and
 * broadcasts suspend/resume state to registered {@link Listener}s, and forwards
 * continue, step-over and cancel requests to the runner.
 */
public final class ScriptDebugUi {
  private static final Logger LOG = LoggerFactory.getLogger( ScriptDebugUi.class );

  /**
   * Receives suspend/resume events from the script runner.
   */
  public static interface Listener {
    /** @param frame the paused frame */
    void onSuspended( ScriptDebugFrame frame );

    void onResumed();

    /** Called with {@code true} on suspend and {@code false} on resume. */
    void onDebugStateChanged( boolean nowSuspended );
  }

  private static final ScriptDebugUi INSTANCE = new ScriptDebugUi();

  /**
   * Copy-on-write so listeners can add or remove themselves during a notification loop without a
   * ConcurrentModificationException.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  private volatile ScriptDebugFrame currentFrame;
  private volatile boolean suspended;
  private volatile boolean installed;

  // Tracks the runner's suspend/resume state and notifies the listeners.
  private final IScriptDebugListener runnerListener = new IScriptDebugListener() {
    @Override
    public void onSuspended( final ScriptDebugFrame frame ) {
      // State is set before notifying, so listeners calling isSuspended() or getCurrentFrame() see
      // the new frame.
      currentFrame = frame;
      suspended = true;
      // The console marshals itself to the display thread.
      ScriptDebugConsole.paused( frame );
      ScriptDebugConsole.variables( frame );
      for( Listener listener : listeners ) {
        safeSuspended( listener, frame );
      }
      // All onSuspended calls finish before any onDebugStateChanged(true) call.
      notifyStateChanged( true );
    }

    @Override
    public void onResumed() {
      // The frame is cleared on resume, so getCurrentFrame() returns null whenever not suspended.
      currentFrame = null;
      suspended = false;
      ScriptDebugConsole.resumed();
      for( Listener listener : listeners ) {
        safeResumed( listener );
      }
      notifyStateChanged( false );
    }
  };

  private ScriptDebugUi() {
  }

  public static ScriptDebugUi get() {
    return INSTANCE;
  }

  /**
   * Idempotently attaches the UI to the script runner so suspend/resume are reported
   * to listeners. Only the first call has any effect.
   */
  public void install() {
    if( installed ) {
      return;
    }
    // Set before attaching, so a failed attach is not retried on later calls.
    installed = true;
    try {
      ScriptRunnerFactory.getInstance().getRunner( "application/javascript" )
        .addDebugListener( runnerListener );
    } catch( final RuntimeException ex ) {
      // Without a runner the debug UI stays inactive.
      if( LOG.isInfoEnabled() ) {
        LOG.info( "Script debug UI not installed: " + ex.getMessage() );
      }
    }
  }

  public void addListener( final Listener listener ) {
    // Null is ignored; a listener added twice is notified twice.
    if( listener != null ) {
      listeners.add( listener );
    }
  }

  public void removeListener( final Listener listener ) {
    // Removing a listener that was never added does nothing.
    listeners.remove( listener );
  }

  public boolean isSuspended() {
    return suspended;
  }

  public ScriptDebugFrame getCurrentFrame() {
    return currentFrame;
  }

  /** Resumes the suspended run. */
  public void continueScript() {
    // The suspended flag is not cleared here; it changes only when the runner reports onResumed.
    App.instance().scriptBoss().runner( "application/javascript" ).continueScript();
  }

  /** Steps to the next line. */
  public void stepOver() {
    // Logged before the request is forwarded.
    ScriptDebugConsole.stepOver();
    App.instance().scriptBoss().runner( "application/javascript" ).stepOver();
  }

  /** Cancels the suspended/running script with the given reason. */
  public void cancelScript( final String reason ) {
    ScriptDebugConsole.cancelled( reason );
    App.instance().scriptBoss().runner( "application/javascript" ).cancelRunning( reason );
  }

  /** The JavaScript runner. */
  public IScriptRunner runner() {
    return App.instance().scriptBoss().runner( "application/javascript" );
  }

  /////////////////
  // Implementation

  private void notifyStateChanged( final boolean nowSuspended ) {
    for( Listener listener : listeners ) {
      safeStateChanged( listener, nowSuspended );
    }
  }

  private static void safeSuspended( final Listener listener, final ScriptDebugFrame frame ) {
    try {
      listener.onSuspended( frame );
    } catch( final Exception ex ) {
      // A misbehaving listener must not break the rest.
    }
  }

  private static void safeResumed( final Listener listener ) {
    try {
      listener.onResumed();
    } catch( final Exception ex ) {
      // A misbehaving listener must not break the rest.
    }
  }

  private static void safeStateChanged( final Listener listener, final boolean nowSuspended ) {
    try {
      listener.onDebugStateChanged( nowSuspended );
    } catch( final Exception ex ) {
      // A misbehaving listener must not break the rest.
    }
  }
}
