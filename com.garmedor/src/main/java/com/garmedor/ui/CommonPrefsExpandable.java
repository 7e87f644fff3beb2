/*
 * Builds the common settings panel of a delta view: an Ignore section of checkboxes bound to
 * preference keys, and a scrollable list with one checkbox for each folder filter and each visible
 * text filter of the view's input. connect registers one listener on the input's filters and one
 * on the document, and disconnect removes both. When the filters change, the list is rebuilt. When
 * a comparison starts the client area is disabled, and it is enabled again when the comparison is
 * done. Ticking a filter checkbox pushes the new enabled state into the filters, and the list is
 * not rebuilt while that happens.
 */
package com.garmedor.ui;

import com.garmedor.BoldFontCache;
import com.garmedor.DeltaDocAdapter;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.structure.FolderFilter;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.OS;

import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CommonPrefsExpandable extends BaseExpandable
{
	public static final int V_SPACING = 0;
	private Composite   cmpFilters;
    /**
     * comparing() disables the client area and done() enables it again. Each change is handed to
     * UiExecutor rather than applied to the widget directly.
     */
    private final IDeltaDocListener onDeltaInput = new DeltaDocAdapter()
    {
        public void comparing()
        {
            UiExecutor.instance().execute(() -> client().setEnabled(false));
        }

        public void done()
        {
            UiExecutor.instance().execute(() -> client().setEnabled(true));
        }
    };
    /**
     * Rebuilds the filter checkboxes on every change to the filter set, except while populate is
     * false, which is while this panel is applying a checkbox toggle itself.
     */
    private final IFiltersListener onFilters = new IFiltersListener()
    {
        @Override
        public void filtersChanged(Set<? extends IFilter> filters)
        {
            if(populate)
            {
                UiExecutor.instance().execute(() -> populateFiltersSection());
            }
        }
    };
    /**
     * Cleared only while the filter listener in populateFiltersSection applies a toggle, and
     * restored in a finally block so that a failing update cannot leave rebuilds switched off.
     */
    private boolean populate = true;



	/**
	 * Uses the parent's menu, a bold variant of the current font and a one-column grid layout with
	 * zero vertical spacing between rows.
	 */
	public CommonPrefsExpandable(Composite parent, int style, DeltaView view)
	{
		super(parent, style, view);
        setMenu(parent.getMenu());
        setFont(BoldFontCache.get(getFont()));
		setText(Msg.Common_settings);
        setLayout(DialogUtil.createGridLayout(1, 5, V_SPACING,
                V_SPACING));
		setLayoutData(DialogUtil.createFillGridData());
	}

	/**
	 * Listeners are attached only when the view already has a model. The immediate
	 * populateFiltersSection call relies on cmpFilters, which is created only by
	 * createFiltersSection, so that method must have run first.
	 */
	@Override
	public void connect(IMvcModel model, IMvcController controller)
	{
		super.connect(model, controller);
		IDeltaDoc input = view.model();
		if(input != null)
		{
		    input.filters().addFilterListener(onFilters);
		    input.addDiffDocListener(onDeltaInput);
		    populateFiltersSection();
		}
	}


    /**
     * Puts cmpFilters inside a vertically scrolling container. The resize listener keeps the
     * container's minimum size equal to the content's preferred size, so the scroll range covers
     * every checkbox.
     */
    protected void createFiltersSection()
    {
        Composite cmpSection = DialogUtil.createSectionComposite(client());
        DialogUtil.createSectionTitle(cmpSection,
                "Exclude (-)/Include (+)",
                false);
        ScrolledComposite cmpScrolled = new ScrolledComposite(cmpSection,
                SWT.V_SCROLL);
        cmpScrolled.setExpandHorizontal(true);
        cmpScrolled.setExpandVertical(true);
        cmpFilters = new Composite(cmpScrolled, SWT.NONE);
        cmpFilters.setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
        cmpScrolled.setContent(cmpFilters);
        cmpFilters.addControlListener(new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                Point size = cmpFilters.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                cmpScrolled.setMinSize(size);
            }
        });
        // populateFiltersSection returns -1 when it created no checkbox, so there is no row to
        // measure. A measured row of 22 pixels gives a height hint of 66.
        int hButton = populateFiltersSection();
        if(hButton == -1)
        {
            Button probe = new com.norvabex.ui.swtex.Button(cmpFilters, SWT.CHECK, BEZEL_STYLE_EX);
            hButton = probe.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            probe.dispose();
        }

        GridData gridData = new GridData(SWT.LEFT, SWT.FILL, true, true);
        // Shows about three rows of filters before scrolling; when no buttons exist a sample
        // check button is measured instead.
        gridData.heightHint = hButton * 3;
        cmpScrolled.setLayoutData(gridData);
        if(OS.WIN)
        {
            cmpScrolled.getVerticalBar().setIncrement(6);
        }
    }


	/**
	 * Creates the ignore section and registers the
     * buttons at {@link BaseExpandable#buttons}.
	 */
	protected void createIgnoreSection()
	{
		Composite cmpSection = DialogUtil.createSectionComposite(client());
		Composite cmp = new Composite(cmpSection, SWT.NONE);
		// A second grid column is reserved only when separators are shown. The separator added at
		// the end spans both columns.
		int numColumns = showSeparators() ? 2 : 1;
		cmp.setLayout(DialogUtil.createGridLayout(numColumns, 0, 0, 0));
		cmp.setLayoutData(DialogUtil.createFillGridData());
		Composite cmpCol1 = new Composite(cmp, SWT.NONE);
		cmpCol1.setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
		cmpCol1.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, true));

		DialogUtil.createSectionTitle(cmpCol1, "Ignore",  //$NON-NLS-1$
                false);

		// Shared by all three Ignore checkboxes. Each button's data is its preference key, and a
		// click writes the button's new state to prefs under that key. Buttons whose data is not a
		// String are ignored.
		SelectionListener onSelect = new SelectionAdapter()
		{
            @Override
			public void widgetSelected(SelectionEvent e)
			{
				Button btn = (Button)e.widget;
				Object key = btn.getData();
				if(key instanceof String)
				{
					boolean selection = btn.getSelection();
					prefs.setValue(key.toString(), selection);
				}
			}
		};
		// Each checkbox is also put into the inherited buttons map under the same key string it
		// carries as its data.
		String strKey = PrefKey.C_IGNORE_WHITESPACE.toString();
		Button btn = DialogUtil.addButton(cmpCol1,
		        Msg.TextPrefPage_ignoreWhitespaceShort, strKey,
		        null, 2, onSelect);
		buttons.put(strKey, btn);
		strKey = PrefKey.C_IGNORE_LINE_ENDINGS.toString();
		btn = DialogUtil.addButton(cmpCol1,
    		    Msg.TextPrefPage_ignoreLineEndingsShort, PrefKey.C_IGNORE_LINE_ENDINGS.toString(),
                null, 2, onSelect);
		buttons.put(strKey, btn);
        strKey = PrefKey.C_IGNORE_CHAR_CASE.toString();
        btn = DialogUtil.addButton(cmpCol1,
                Msg.TextPrefPage_ignoreCharCaseShort, strKey,
                null, 2, onSelect);
        buttons.put(strKey, btn);

		if(showSeparators())
		{
	        BaseExpandable.createCompositeSeparator(cmp, 2);
		}
	}

	/**
	 * Looks the document up again through view.model() and removes the two listeners that connect
	 * added. Nothing is removed when the view has no model.
	 */
	@Override
	public void disconnect()
	{
		super.disconnect();
        IDeltaDoc input = view.model();
        if(input != null)
        {
            input.removeDiffDocListener(onDeltaInput);
            input.filters().removeFilterListener(onFilters);
        }
	}


	@Override
	protected String expandPrefKey()
	{
		return PrefKey.D_EXPAND_SETTINGS.toString();
	}


    /**
     * Populates the filter section with the folder filters followed by the
     * visible text filters.
     *
     * @return The height of the first button which has been created which
     * will be needed to determine the height of the scroll container.
     */
    private int populateFiltersSection()
    {
        // Disposes all current children, including the dashed separator label, so that every call
        // rebuilds the list from scratch.
        for(Control child : cmpFilters.getChildren())
        {
            child.dispose();
        }
        // On a toggle, populate is cleared so that a filter-change notification does not rebuild
        // this list while the clicked button is still being handled. populate is restored in
        // finally.
        SelectionListener onSelect = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Button btn = (Button)e.widget;
                IFilters filters = view.getInput().filters();
                IFilter filter = (IFilter)btn.getData();
                if(filter != null)
                {
                    populate = false;
                    try
                    {
                        boolean checked = btn.getSelection();
                        IDeltaModel dModel = view.deltaModel();
                        if(dModel instanceof IStructDeltaModel)
                        {
                            IStructDeltaModel sdModel = (IStructDeltaModel)dModel;
                            // For a structural model, updates of the tree root are switched off
                            // around updateEnabled. The finally block switches them back on even
                            // if the update throws. A text model is updated directly.
                            sdModel.getRoot().deepEnableUpdate(false);
                            try
                            {
                                filters.updateEnabled(filter, checked);
                            }
                            finally
                            {
                                sdModel.getRoot().deepEnableUpdate(true);
                            }
                        }
                        else if(dModel instanceof ITextDeltaModel)
                        {
                            filters.updateEnabled(filter, checked);
                        }
                        else
                        {
                            // Any other model type is not expected. With assertions enabled this
                            // fails; otherwise the click leaves the filters unchanged.
                            assert false;
                        }
                    }
                    finally
                    {
                        populate = true;
                    }
                }
            }
        };

        IFilters filters = view.getInput().filters();
        List<IFilter> _filters = filters.getAllAsList();
        int style = SWT.CHECK;
        // Height of the first checkbox created, or -1 until one exists. Folder filters are created
        // and measured before text filters.
        int hButton = -1;
        boolean hasFolderFilters = false;
        // First pass: every folder filter gets a checkbox, with no visibility check. Its label is
        // the display expression followed by an action mark.
        for(IFilter filter : _filters)
        {
            if(filter instanceof IFolderFilter)
            {
                hasFolderFilters = true;
                Button btn = new com.norvabex.ui.swtex.Button(cmpFilters, style, BEZEL_STYLE_EX);
                String template = "{0}    ({1})";
                FolderFilter.Action action = ((IFolderFilter)filter).action();
                String _action = "";
                // INCLUDE maps to +, ALIGN to A and EXCLUDE to -. For example, an exclude filter
                // on expression e is shown as "e    (-)". Any other action leaves empty
                // parentheses.
                switch(action)
                {
                    case INCLUDE:
                        _action = "+";
                        break;
                    case ALIGN:
                        _action = "A";
                        break;
                    case EXCLUDE:
                        _action = "-";
                        break;
                    default: break;
                }
                // Folder expressions are ellipsized with a limit argument of 250. Text filter
                // descriptions further down use 150.
                String description = StringUtil.ellipsize(filter.getDisplayExpression(), this, 250);
                String text = NLS.bind(template, description, _action);
                btn.setText(text);
                btn.setSelection(filter.isEnabled());
                // The filter is stored as the button's data so that the shared listener can tell
                // which filter a click belongs to.
                btn.setData(filter);
                btn.addSelectionListener(onSelect);
                if(hButton == -1)
                {
                    hButton = btn.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
                }
                btn.setVisible(true);
            }
        }
        // The dashed label separating folder filters from text filters is added only if at least
        // one folder filter was shown.
        if(hasFolderFilters)
        {
            Label label = new Label(cmpFilters, SWT.NONE);
            label.setLayoutData(
                    new GridData(SWT.LEFT, SWT.TOP, false, false));
            label.setText("---------------------");
        }
        // Second pass: text filters, skipping any whose isVisible is false. A filter that is
        // neither a folder filter nor a text filter gets no checkbox.
        for(IFilter filter : _filters)
        {
            if(filter instanceof ITextFilter)
            {
                if(((ITextFilter)filter).isVisible())
                {
                    Button btn = new com.norvabex.ui.swtex.Button(cmpFilters, style, BEZEL_STYLE_EX);
                    String description = StringUtil.ellipsize(filter.getDescription(), this, 150);
                    btn.setText(description);
                    btn.setSelection(filter.isEnabled());
                    btn.setData(filter);
                    btn.addSelectionListener(onSelect);
                    if(hButton == -1)
                    {
                        hButton = btn.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
                    }
                }
            }
        }
        // Lays out the rebuilt children. The returned height is -1 only if neither pass created a
        // checkbox.
        cmpFilters.layout();
        return hButton;
    }
}
