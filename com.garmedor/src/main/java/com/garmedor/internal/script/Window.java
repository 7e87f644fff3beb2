/*
 * Lets a script read and change the state of the currently active window. Each method runs its
 * shell work through the display's syncExec, so the calling thread blocks until the UI thread has
 * finished. Getters hand their result back through a one-element array, and an empty slot
 * afterwards means the shell was disposed; in that case they throw IllegalStateException. Setters
 * skip a disposed shell without reporting anything.
 */
package com.garmedor.internal.script;

import com.garmedor.script.Rectangle;
import com.garmedor.ui.UiUtil;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Scripting access to the active window's {@link Shell}. All shell calls are run on the
 * {@link Display} ({@code UI}) thread obtained from {@link UiUtil#display}.
 */
public class Window implements com.garmedor.script.Window {

	// Encapsulates and de-clutters code that runs on the UI thread to return values.
	private Display display() {
		return UiUtil.display();
	}
	
	@Override
	public Rectangle getBounds() {
		
		// A single-element array lets the anonymous Runnable store a value into a captured final
		// local; syncExec returns only after run() finishes, so the slot is settled when it is
		// read below.
		final Rectangle[] rcBounds = new Rectangle[1];
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				// The shell is resolved inside the UI-thread block on every call, so each call
				// targets whichever window is active at that moment.
				final Shell shell = shell();
				if ( !shell.isDisposed() ) {
					
					org.eclipse.swt.graphics.Rectangle rc = shell.getBounds();
					rcBounds[0] = new Rectangle(rc.x, rc.y, rc.width, rc.height);
				}
			}
		});
		
		// The slot stays null only when the shell was disposed, and that case becomes an
		// IllegalStateException with no message.
		if ( rcBounds[0] != null ) return rcBounds[0];
		throw new IllegalStateException();
	}

	@Override
	public boolean isFullScreen() {
		
		// A Boolean wrapper is used instead of boolean so that null can mean "shell disposed",
		// which a plain false could not express.
		final Boolean[] boolVal = new Boolean[1];
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {

				final Shell shell = shell();
				if ( !shell.isDisposed() ) boolVal[0] = shell.getFullScreen();
			}
		});
		
		// A non-null slot is auto-unboxed here; unboxing happens only after the null check, so it
		// cannot throw.
		if ( boolVal[0] != null ) return boolVal[0];
		throw new IllegalStateException();
	}

	@Override
	public boolean isMaximized() {
		
		final Boolean[] boolVal = new Boolean[1];
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) boolVal[0] = shell.getMaximized();
			}
		});
		
		if ( boolVal[0] != null ) return boolVal[0];
		throw new IllegalStateException();
	}

	@Override
	public boolean isMinimized() {
		
		final Boolean[] boolVal = new Boolean[1];
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) boolVal[0] = shell.getMinimized();
			}
		});
		
		if ( boolVal[0] != null ) return boolVal[0];
		throw new IllegalStateException();
	}

	@Override
	public boolean isVisible() {
		
		final Boolean[] boolVal = new Boolean[1];
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) boolVal[0] = shell.isVisible();
			}
		});
		
		if ( boolVal[0] != null ) return boolVal[0];
		throw new IllegalStateException();
	}

	@Override
	public void setBounds(final int x, final int y, final int width, final int height) {
		
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				// Unlike the getters, a disposed shell makes this call return quietly with no
				// exception.
				if ( !shell.isDisposed() ) shell.setBounds(x, y, width, height);
			}
		});
	}

	@Override
	public void setBounds(Rectangle bounds) throws NullPointerException {
		
		if ( bounds == null ) throw new NullPointerException("'bounds' cannot be null");
		
		// The null check runs first, and the SWT rectangle is built on the calling thread, so the
		// UI-thread block only applies it.
		final org.eclipse.swt.graphics.Rectangle rcBounds = new org.eclipse.swt.graphics.Rectangle(bounds.x,bounds.y,bounds.width,bounds.height);
		
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) shell.setBounds( rcBounds );
			}
		});
	}

	@Override
	public void setFullScreen(final boolean fullScreen) {
		
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) shell.setFullScreen( fullScreen );
			}
		});
	}

	@Override
	public void setMaximized(final boolean maximized) {
		
		// This uses UiUtil.display() directly, which is the same display that display() returns.
		UiUtil.display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) shell.setMaximized( maximized );
			}
		});
	}

	@Override
	public void setMinimized(final boolean minimized) {
		
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) shell.setMinimized(minimized);
			}
		});
	}

	@Override
	public void setVisible(final boolean visible) {
		
		display().syncExec( new Runnable() {
			
			@Override
			public void run() {
				
				final Shell shell = shell();
				if ( !shell.isDisposed() ) shell.setVisible(visible);
			}
		});
	}
	
	/**
	 * The shell is looked up fresh on each call and never cached, so each operation follows the
	 * active window.
	 */
	private Shell shell() {
		return UiUtil.getActiveWindowShell();
	}
}
