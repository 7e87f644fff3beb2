/*
 * Builds a small control from one JFace action: an image button that runs the action when the
 * action has text, and a drop-down arrow that opens the action's menu when it has a menu creator,
 * side by side when both exist. Each click first moves focus to the buddy control. The action
 * button's enabled state follows the action through a property-change listener that is removed
 * when that button is disposed.
 */
package com.garmedor.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IRoleAccessor;
import com.garmedor.script.Role;
import com.norvabex.StringUtil;
import com.norvabex.ui.swt.ImageButton;
import com.norvabex.ui.swt.KeyUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.actions.RetargetAction;

public class MenuButton extends Composite {
	private LocalResourceManager imageCache;
	private ImageButton imgAction;
	private ImageButton imgArrow;
	/**
	 * Written only by the listeners showMenu attaches to each menu it opens; false until a menu is
	 * first shown.
	 */
	private boolean menuVisible = false;
	private IPropertyChangeListener onAction;

	public MenuButton(final Composite parent, final IAction action, final Control txtBuddy, final Role role) {
		super(parent, SWT.NONE);
		// Images taken from this manager live until disposal of this button releases the manager; the arrow
		// images come from the shared ImageCache and are not released here.
		imageCache = new LocalResourceManager(JFaceResources.getResources());
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				disposeImages();
			}
		});

		// Text without a menu creator gives only the action button, a menu creator without text
		// only the arrow, and both give two columns. Example: text plus a menu creator gives a 40
		// by 16 size hint; either single part gives 20 by 16.
		final boolean hasMenu = action.getMenuCreator() != null;
		final GridLayout layout = new GridLayout();
		final boolean justArrow = StringUtil.isEmpty(action.getText());
		final boolean twoColumns = (!justArrow) && hasMenu;
		layout.numColumns = twoColumns ? 2 : 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 1;
		setLayout(layout);

		final GridData gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		final int width = twoColumns ? 40 : 20;
		gridData.widthHint = width;
		gridData.heightHint = 16;
		setLayoutData(gridData);

		if (!justArrow) {
			imgAction = new ImageButton(this, SWT.NONE);
			// Images are assigned only for IActionMB actions; other actions get none set here.
			if (action instanceof IActionMB) {
				final IActionMB mbAction = (IActionMB)action;
				imgAction.setDefaultImage(imageCache.get(mbAction.getImageDescriptorMB()));
				imgAction.setDisabledImage(imageCache.get(mbAction.getDisabledImageDescriptorMB()));
				imgAction.setDownImage(imageCache.get(mbAction.getImageDescriptorMB()));
				imgAction.setHoverImage(imageCache.get(mbAction.getHoverImageDescriptorMB()));
			}
			imgAction.setImage(imgAction.getDefaultImage());
			imgAction.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(final MouseEvent e) {
					txtBuddy.setFocus();
					action.run();
				}
			});

			onAction = new IPropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent event) {
					final String property = event.getProperty();
					// Only the enabled property is followed; image changes fired by the action are
					// ignored.
					if (property.equals("enabled")) {
						final IAction action = (IAction)event.getSource();
						if (action instanceof IActionMB) {
							// Only follow the state when the handler belongs to this button's role
							final IAction handler = ((RetargetAction)action).getActionHandler();
							if (handler instanceof IRoleAccessor) {
								// Roles are compared by identity; on a mismatch the event is
								// dropped and the button keeps its previous state.
								if (role == ((IRoleAccessor)handler).role() ) {
									imgAction.setEnabled(action.isEnabled());
								}
							} else {
								imgAction.setEnabled(action.isEnabled());
							}
						} else {
							imgAction.setEnabled(action.isEnabled());
						}
					}
				}
			};
			action.addPropertyChangeListener(onAction);

			// The listener only sees later changes, so the current enabled state is copied once
			// here.
			imgAction.setEnabled(action.isEnabled());

			// Tied to the action button, so the action stops notifying this control once that
			// button is gone.
			imgAction.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(final DisposeEvent e) {
					action.removePropertyChangeListener(onAction);
				}
			});
		}

		if (hasMenu) {
			imgArrow = new ImageButton(this, SWT.NONE);
			setArrowImages();

			imgArrow.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(final MouseEvent e) {
					txtBuddy.setFocus();
					showMenu(MenuButton.this, action);
				}
			});

			if (justArrow) {
				txtBuddy.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(final KeyEvent e) {
						// Up and down are consumed in the buddy control whether or not a modifier
						// is held; the menu opens only when MOD3 is also held.
						if (KeyUtil.hasKey(e, SWT.ARROW_UP) || KeyUtil.hasKey(e, SWT.ARROW_DOWN)) {
							e.doit = false;
							if (KeyUtil.hasMask(e, SWT.MOD3)) {
								showMenu(MenuButton.this, action);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void dispose() {
		// Both this and the dispose listener call disposeImages; nulling imageCache there makes
		// the second call a no-op.
		disposeImages();
		super.dispose();
	}

	private void disposeImages() {
		if (imageCache != null) {
			imageCache.dispose();
			imageCache = null;
		}
	}

	public boolean isMenuVisible() {
		return menuVisible;
	}

	private void setArrowImages() {
		imgArrow.setDefaultImage(ImageCache.getImage(ImageConst.ARROW_DROP_DOWN()));
		imgArrow.setDisabledImage(ImageCache.getImage(ImageConst.ARROW_DROP_DOWN_DL()));
		imgArrow.setDownImage(ImageCache.getImage(ImageConst.ARROW_DROP_DOWN_HOT()));
		imgArrow.setHoverImage(ImageCache.getImage(ImageConst.ARROW_DROP_DOWN_HOT()));
		imgArrow.setImage(imgArrow.getDefaultImage());
	}

	private void showMenu(final Control ctl, final IAction action) {
		Point location;
		IMenuCreator menuCreator;
		// A retarget action takes the menu from its current handler and places it 5 pixels right
		// of and below ctl's bottom-left; otherwise the parent's bottom-left is used. Both then
		// drop 3 more pixels. Example: a 16-pixel-high button gives local (5, 21), shown at y + 3.
		if (action instanceof RetargetAction) {
			final IAction actionHandler = ((RetargetAction)action).getActionHandler();
			menuCreator = actionHandler.getMenuCreator();
			location = ctl.toDisplay(5, ctl.getSize().y + 5);
		} else {
			menuCreator = action.getMenuCreator();
			location = ctl.getParent().toDisplay(0, ctl.getParent().getSize().y);
		}
		final Menu menu = menuCreator.getMenu(ctl);
		menu.setLocation(location.x, location.y + 3);
		// A new listener is added on every opening.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuHidden(final MenuEvent e) {
				menuVisible = false;
			}

			@Override
			public void menuShown(final MenuEvent e) {
				menuVisible = true;
			}
		});
		menu.setVisible(true);
	}
}
