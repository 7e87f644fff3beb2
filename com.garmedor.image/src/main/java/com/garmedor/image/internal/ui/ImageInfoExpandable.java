/*
 * Shows a "Metadata" expandable with one ImageInfoSection per compared image, in a grid of three
 * columns for a three-way view and two otherwise. Sections are built in connect, and any earlier
 * ones are thrown away first. refreshInfo then recomposes the text of the existing sections from
 * the view. Every section gets the same infos map, so it can compare its fields with those of its
 * siblings. The expanded state is stored under the I_EXPAND_INFO preference key.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.garmedor.ui.BaseExpandable;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.jface.util.DialogUtil;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows info about each image.
 */
public class ImageInfoExpandable extends BaseExpandable {
	//======================================================================
	// Fields
	//======================================================================
	/**
	 * Parent view.
	 */
	private final ImageDeltaView view;
	
	/**
	 * All info pages.
	 */
	private final Map<Role, ImageInfoSection> infos = new EnumMap<Role, ImageInfoSection>(
			Role.class);

	//======================================================================
	// Constructors
	//======================================================================
	/**
	 * Creates a new section below `parent`.
	 * @param parent Parent.
	 * @param style
	 * @param deltaView
	 */
	public ImageInfoExpandable(Composite parent, int style,
			ImageDeltaView deltaView) {
		super(parent, style, deltaView);
		this.view = deltaView;
		
		// Reuses the parent's context menu so right-clicking the metadata area shows the same
		// menu.
		setMenu(parent.getMenu());
		setFont(BoldFontCache.get(getFont()));
		setText("Metadata"); //$NON-NLS-1$
		((GridLayout) client().getLayout()).numColumns = deltaView
				.isThreeWay() ? 3 : 2;
	}
	
	//======================================================================
	// Overridden methods
	//======================================================================
	@Override
	public void connect(IMvcModel owner, IMvcController parent) {
		super.connect(owner, parent);
		
		// Sections exist only after connect; before that infos is empty and refreshInfo does
		// nothing.
		createInfoSections();
	}
	
	//======================================================================
	// Methods
	//======================================================================
	/**
	 * Creates a summary section for an image.
	 * @param role The image role.
	 * @return The section.
	 */
	private ImageInfoSection createInfoSection(Role role) {
		// Each section gets its own wrapper composite under the client, with an inner composite
		// that holds the section itself.
		Composite cmpSection = DialogUtil.createSectionComposite(client());
		
		Composite cmp = new Composite(cmpSection, 0);
		// The inner grid has 3 columns when showSeparators is true, otherwise 2.
		cmp.setLayout(DialogUtil.createGridLayout(showSeparators() ? 3 : 2, 0,
				0, 2));
		cmp.setLayoutData(DialogUtil.createFillGridData());
		
		// Passing the shared map lets the section look up its siblings when marking differing
		// fields; this role's own entry is put only after this method returns.
		ImageInfoSection info = new ImageInfoSection(cmp, infos);
		info.composeImageSummary(view, role);
		return info;
	}
	
	/**
	 * Updates info in all panels.
	 */
	public void refreshInfo() {
		// Updates sections in place; a switch between two-way and three-way is picked up only by
		// createInfoSections, which only connect calls.
		for (Map.Entry<Role, ImageInfoSection> entry : infos.entrySet()) {
			entry.getValue().composeImageSummary(view, entry.getKey());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garmedor.ui.BaseExpandable#useInnerClient()
	 */
	@Override
	protected boolean useInnerClient() {
		return false;
	}

	/**
	 * Creates a page for each image.
	 */
	private void createInfoSections() {
		for (ImageInfoSection ii : infos.values()) {
			// The grandparent of a section is the wrapper composite from createInfoSection, so
			// disposing it removes the wrapper, the inner composite and the section together.
			Control root = ii.getParent().getParent();
			root.dispose(); // also disposes the section
		}
		// Clearing keeps disposed sections out of later refreshes and sibling lookups.
		infos.clear();

		boolean isThreeWay = view.isThreeWay();
		((GridLayout) client().getLayout()).numColumns = isThreeWay ? 3 : 2;
		// Example: a two-way view gives two roles, so two sections are created and the two-column
		// grid places them side by side.
		for (Role role : Relation.roles(isThreeWay)) {
			infos.put(role, createInfoSection(role));
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.BaseExpandable#expandPrefKey()
	 */
	@Override
	protected String expandPrefKey() {
		return PrefKey.I_EXPAND_INFO.toString();
	}
}
