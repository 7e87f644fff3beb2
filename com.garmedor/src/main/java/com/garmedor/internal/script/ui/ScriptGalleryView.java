/*
 * Builds a card gallery of workflow scripts: a search field, a row of category toggle buttons, and
 * a scrollable three-column grid with one card per script, all created in createPartControl from
 * metadata loaded there. Typing in the search field or clicking a category updates searchQuery or
 * activeCategory and calls rebuildCards, which disposes every card, reruns filtered() and builds
 * the cards again. The four tint colors are created once and freed when the parent is disposed,
 * while each card's bold title font is freed along with its label. Card buttons hand the script's
 * metadata and a launch mode to WorkflowRunner together with the view's shell. Every other method
 * relies on the widgets and fields that createPartControl sets up, so it must run first.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.internal.script.ScriptMetadata;
import com.garmedor.internal.script.ScriptMetadataLoader;
import com.garmedor.internal.script.WorkflowRunner;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.SearchFieldClearButton;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that presents the workflow scripts as a categorised
 * card gallery.
 *
 * <h3>Features</h3>
 * <ul>
 *   <li>Category filter bar — click a category to show only those scripts;
 *       click “All” to reset</li>
 *   <li>Keyword search — narrows the gallery by title, description, or
 *       category (case-insensitive, combined with the category filter)</li>
 *   <li>Card grid — each card shows title, category, safety label,
 *       difficulty, description and safety note, tinted by safety level</li>
 *   <li>Run, Configure, Open Source and Debug buttons — launch the script
 *       via {@link WorkflowRunner} in the matching mode</li>
 * </ul>
 */
public class ScriptGalleryView extends ViewPart {

    /** Fully-qualified view ID. */
    public static final String ID = "com.garmedor.internal.script.ui.ScriptGalleryView";
    private static final Logger LOG = LoggerFactory.getLogger(ScriptGalleryView.class);

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property is
     * set to "true", ignoring case, and then the loaded workflow and category counts are logged.
     */
    private static final boolean DEBUG = Boolean.getBoolean("dw.debugWorkflows");
    private static final String LOG_PREFIX = "[workflow-gallery] ";

    // ── Colors (read-only safety green, reporting blue, modify amber) ─────────
    private static final RGB RGB_CARD_BORDER  = new RGB(204, 204, 204);
    /**
     * Card background tints picked by safetyColor: green for read-only, blue for reporting, amber
     * for scripts that can modify.
     */
    private static final RGB RGB_READONLY_BG  = new RGB(232, 245, 233); // greenish
    private static final RGB RGB_REPORTING_BG = new RGB(227, 242, 253); // blueish
    private static final RGB RGB_MODIFY_BG    = new RGB(255, 248, 225); // amber tint

    // ── State ─────────────────────────────────────────────────────────────────
    private List<ScriptMetadata> allScripts;
    /**
     * A null value means no category filter; the "All" button sets it back to null through
     * setCategory.
     */
    private String activeCategory = null; // null = All
    /**
     * Kept lowercased and trimmed so filtered() can compare it with lowercased card text; an empty
     * string turns keyword filtering off.
     */
    private String searchQuery = "";

    /**
     * Content of the scrolled composite; all of its children are disposed and rebuilt on every
     * filter change.
     */
    private Composite cardGrid;
    private ScrolledComposite scrolled;
    private Composite filterBar;
    /**
     * Kept so setCategory can pick out the "All" button by reference when the category is null,
     * instead of matching its text.
     */
    private Button allCategoryBtn;

    // ── Colors ────────────────────────────────────────────────────────────────
    private Color cardBorderColor;
    /**
     * These colors are allocated from the RGB constants by this view, so the view must dispose
     * them; the parent's dispose listener does that.
     */
    private Color readOnlyColor;
    private Color reportingColor;
    private Color modifyColor;
    /**
     * Taken from the theme's color provider rather than created here, so they are not disposed
     * with the tint colors.
     */
    private Color filterFg, filterBg;

    // ─────────────────────────────────────────────────────────────────────────
    @Override
    public void createPartControl(Composite parent) {
        setPartName("Workflow Gallery");
        // Set tab icon from the cache; only set if we actually got a live Image back.
        Image tabIcon = ImageCache.getImage(ImageConst.PLAY_OUTLINE_16());
        // The tab icon is set only when the cache returned a live image; otherwise the default
        // title image stays.
        if (tabIcon != null && !tabIcon.isDisposed()) {
            setTitleImage(tabIcon);
        }

        Display display = parent.getDisplay();
        IColorProvider colors = ThemeBoss.INSTANCE.getColorProvider(display);

        filterFg = colors.getColor(IColorProvider.ColorId.DefaultForeground);
        filterBg = colors.getColor(IColorProvider.ColorId.DefaultBackground);

        parent.setBackground(filterBg);

        // Each new Color holds a native resource that has to be released, which is why the dispose
        // listener below is registered right after.
        cardBorderColor = new Color(parent.getDisplay(),  RGB_CARD_BORDER);
        readOnlyColor   = new Color(parent.getDisplay(),  RGB_READONLY_BG);
        reportingColor  = new Color(parent.getDisplay(),  RGB_REPORTING_BG);
        modifyColor     = new Color(parent.getDisplay(),  RGB_MODIFY_BG);

        parent.addListener(SWT.Dispose, e -> {
            cardBorderColor.dispose();
            readOnlyColor.dispose();
            reportingColor.dispose();
            modifyColor.dispose();
        });

        // ── Root layout ───────────────────────────────────────────────────────
        GridLayout rootLayout = new GridLayout(1, false);
        rootLayout.marginWidth  = 0;
        rootLayout.marginHeight = 0;
        rootLayout.verticalSpacing = 0;
        parent.setLayout(rootLayout);

        // ── Search bar ────────────────────────────────────────────────────────
        Composite toolbar = new Composite(parent, SWT.NONE);
        toolbar.setBackground(filterBg);
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout toolbarLayout = new GridLayout(2, false);
        toolbarLayout.marginWidth  = 8;
        toolbarLayout.marginHeight = 6;
        toolbarLayout.horizontalSpacing = 8;
        toolbar.setLayout(toolbarLayout);

        Label searchLabel = new Label(toolbar, SWT.NONE);
        searchLabel.setText("Search:");
        searchLabel.setForeground(filterFg);
        searchLabel.setBackground(filterBg);
        searchLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Text searchText = new Text(toolbar, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
        // The clear button's callback only empties the text, which fires the modify listener and
        // rebuilds the gallery with an empty query.
        SearchFieldClearButton.install(searchText, () -> searchText.setText(""));
        searchText.setMessage("Filter workflows...");
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.addModifyListener(new ModifyListener() {
            @Override public void modifyText(ModifyEvent e) {
                // Every edit rebuilds the whole grid; for example, typing "  Export " stores
                // "export".
                searchQuery = searchText.getText().toLowerCase().trim();
                rebuildCards();
            }
        });

        // ── Category filter bar ───────────────────────────────────────────────
        filterBar = new Composite(parent, SWT.NONE);
        filterBar.setBackground(filterBg);
        filterBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        RowLayout filterLayout = new RowLayout(SWT.HORIZONTAL);
        filterLayout.marginLeft   = 8;
        filterLayout.marginRight  = 8;
        filterLayout.marginTop    = 4;
        filterLayout.marginBottom = 6;
        filterLayout.spacing      = 4;
        filterBar.setLayout(filterLayout);

        // ── Scrollable card area ──────────────────────────────────────────────
        scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Expanding in both directions makes the card grid fill the viewport; the minimum size set
        // later decides when scrollbars appear.
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);

        cardGrid = new Composite(scrolled, SWT.NONE);
        // Three equal-width columns; the empty-state label spans all three.
        GridLayout gridLayout = new GridLayout(3, true);
        gridLayout.marginWidth  = 8;
        gridLayout.marginHeight = 8;
        gridLayout.horizontalSpacing = 8;
        gridLayout.verticalSpacing   = 8;
        cardGrid.setLayout(gridLayout);
        scrolled.setContent(cardGrid);

        // Load workflow metadata
        allScripts = ScriptMetadataLoader.loadAll();
        if (DEBUG) {
            // loadByCategory is called a second time here only to count the categories for the log
            // line.
            LOG.info(LOG_PREFIX + "loaded " + allScripts.size()
                + " workflow(s), " + ScriptMetadataLoader.loadByCategory().size() + " categories");
        }
        if (allScripts.isEmpty()) {
            LOG.warn(LOG_PREFIX + "no workflow metadata loaded — gallery will be empty");
        }

        // Filter buttons are built before the first rebuildCards; at this point the scrolled
        // client area may still have zero width, so rebuildCards falls back to 600.
        buildFilterButtons();
        rebuildCards();

        // Recomputes the minimum size for the real width after each resize, so wrapped labels get
        // the right height and the vertical scrollbar appears only when the cards are taller than
        // the viewport.
        scrolled.addListener(SWT.Resize, e -> {
            int width = scrolled.getClientArea().width;
            scrolled.setMinSize(cardGrid.computeSize(width, SWT.DEFAULT));
        });
    }

    // ── Filter buttons ────────────────────────────────────────────────────────

    private void buildFilterButtons() {
        // "All" is created first, so it sits leftmost, and it starts pressed to match the initial
        // null activeCategory.
        allCategoryBtn = createFilterButton("All");
        allCategoryBtn.setSelection(true);
        styleFilterButton(allCategoryBtn, true);
        allCategoryBtn.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                setCategory(null);
            }
        });

        // One button per map key, in the map's key order; each button's text is the category name,
        // which setCategory later compares against.
        Map<String, List<com.garmedor.internal.script.ScriptMetadata>> byCategory =
                ScriptMetadataLoader.loadByCategory();

        for (String cat : byCategory.keySet()) {
            // Each listener captures its own category name for setCategory.
            final String catName = cat;
            Button btn = createFilterButton(cat);
            btn.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    setCategory(catName);
                }
            });
        }
    }

    private Button createFilterButton(String label) {
        // Toggle buttons flip their pressed state natively when clicked; setCategory then resets
        // all of them, so clicking the active category again leaves it pressed.
        Button btn = new Button(filterBar, SWT.TOGGLE);
        btn.setText(label);
        styleFilterButton(btn, false);
        return btn;
    }

    private void styleFilterButton(Button btn, boolean selected) {
        // Applies only the theme colors to every filter button, whatever its selection state.
        btn.setForeground(filterFg);
        btn.setBackground(filterBg);
    }

    private void setCategory(String category) {
        activeCategory = category;
        // Update toggle states
        for (Control ctrl : filterBar.getChildren()) {
            if (ctrl instanceof Button) {
                Button btn = (Button) ctrl;
                // With category "Reports", only the button labelled "Reports" stays pressed; with
                // null, only the "All" button is pressed.
                boolean selected = (category == null)
                        ? (btn == allCategoryBtn)
                        : category.equals(btn.getText());
                btn.setSelection(selected);
                styleFilterButton(btn, selected);
            }
        }
        rebuildCards();
    }

    // ── Card building ─────────────────────────────────────────────────────────

    private void rebuildCards() {
        // Dispose existing cards
        for (Control c : cardGrid.getChildren()) {
            // Disposing a card also disposes its title label, whose dispose listener frees that
            // card's bold font, so rebuilding does not pile up fonts.
            c.dispose();
        }

        // Filter scripts
        List<ScriptMetadata> visible = filtered();

        for (ScriptMetadata meta : visible) {
            buildCard(cardGrid, meta);
        }

        // With no visible cards a single centered message fills the grid, and the text tells apart
        // "nothing loaded" from "nothing matches".
        if (visible.isEmpty()) {
            Label empty = new Label(cardGrid, SWT.WRAP);
            empty.setForeground(filterFg);
            if (allScripts.isEmpty()) {
                empty.setText("No workflows were loaded.\nEnsure samples/scripting/javascript/scripts-metadata.json is available "
                    + "(set -Ddw.debugWorkflows=true for discovery logs).");
            } else {
                empty.setText("No workflows match the current filter.");
            }
            GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
            gd.horizontalSpan = 3;
            empty.setLayoutData(gd);
        }

        // Both flags flush cached layout data for the newly created descendants before the size is
        // computed.
        cardGrid.layout(true, true);
        // Update scroll min size
        int width = scrolled.getClientArea().width;
        // Before the view is first laid out the client width is 0, so 600 is used to get a
        // sensible wrapped height.
        scrolled.setMinSize(cardGrid.computeSize(width > 0 ? width : 600, SWT.DEFAULT));
    }

    private List<ScriptMetadata> filtered() {
        List<ScriptMetadata> result = new ArrayList<>();
        for (ScriptMetadata m : allScripts) {
            // Category filter
            if (activeCategory != null && !activeCategory.equals(m.category)) continue;
            // Keyword search
            if (!searchQuery.isEmpty()) {
                // Null fields become empty strings, and the space separators let a query span
                // fields; for example, title "Disk" and description "usage report" give "disk
                // usage report", which contains "disk usage".
                String combined = ((m.title != null ? m.title : "") + " "
                        + (m.description != null ? m.description : "") + " "
                        + (m.category != null ? m.category : "")).toLowerCase();
                if (!combined.contains(searchQuery)) continue;
            }
            result.add(m);
        }
        return result;
    }

    private void buildCard(Composite parent, ScriptMetadata meta) {
        // Card container
        Composite card = new Composite(parent, SWT.BORDER);
        GridData cardGd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Cards keep at least 220 pixels of width and fill their column, and all cards in a row
        // stretch to the tallest one.
        cardGd.minimumWidth = 220;
        card.setLayoutData(cardGd);

        // Background by safety level
        Color bg = safetyColor(meta);
        // A null tint leaves the default background; each child below gets the same tint, because
        // SWT controls otherwise paint their own default background over the card's.
        if (bg != null) card.setBackground(bg);

        GridLayout cardLayout = new GridLayout(1, false);
        cardLayout.marginWidth  = 10;
        cardLayout.marginHeight = 8;
        cardLayout.verticalSpacing = 4;
        card.setLayout(cardLayout);

        // Title row
        Label titleLabel = new Label(card, SWT.WRAP);
        // Falls back to the script's file when it has no title.
        titleLabel.setText(meta.title != null ? meta.title : meta.file);
        if (bg != null) titleLabel.setBackground(bg);
        FontData fd = titleLabel.getFont().getFontData()[0];
        fd.setStyle(SWT.BOLD);
        // A bold variant of the label's current font; this new Font must be disposed, which the
        // dispose listener on the label handles.
        Font boldFont = new Font(card.getDisplay(), fd);
        titleLabel.setFont(boldFont);
        titleLabel.addListener(SWT.Dispose, e -> boldFont.dispose());
        GridData titleGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        titleLabel.setLayoutData(titleGd);

        // Badge row (category, safety label, difficulty)
        Composite metaRow = new Composite(card, SWT.NONE);
        if (bg != null) metaRow.setBackground(bg);
        RowLayout metaLayout = new RowLayout(SWT.HORIZONTAL);
        metaLayout.marginLeft = 0; metaLayout.marginRight = 0;
        metaLayout.marginTop  = 0; metaLayout.marginBottom = 0;
        metaLayout.spacing = 6;
        metaRow.setLayout(metaLayout);
        metaRow.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

        // addChip skips empty text, so a script without a category gets no category chip.
        addChip(metaRow, meta.category != null ? meta.category : "", bg);
        addChip(metaRow, meta.safetyLabel(), bg);
        // The difficulty is shown with its first letter capitalised, for example "beginner"
        // becomes "Beginner".
        if (meta.difficulty != null) addChip(metaRow, cap(meta.difficulty), bg);

        // Description
        Label descLabel = new Label(card, SWT.WRAP);
        descLabel.setText(meta.description != null ? meta.description : "");
        if (bg != null) descLabel.setBackground(bg);
        GridData descGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        // A width hint of 200 stops the wrapping label from asking for its full single-line width,
        // so long text wraps inside the column.
        descGd.widthHint = 200;
        descLabel.setLayoutData(descGd);

        // Safety note, if any
        if (meta.safetyNote != null && !meta.safetyNote.isEmpty()) {
            Label noteLabel = new Label(card, SWT.WRAP);
            // The note is prefixed with a circled "i" character.
            noteLabel.setText("\u24d8 " + meta.safetyNote);
            if (bg != null) noteLabel.setBackground(bg);
            // System colors belong to the display and must not be disposed, unlike the view's own
            // tint colors.
            Color dim = card.getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
            noteLabel.setForeground(dim);
            GridData noteGd = new GridData(SWT.FILL, SWT.TOP, true, false);
            noteGd.widthHint = 200;
            noteLabel.setLayoutData(noteGd);
        }

        // Spacer
        Composite spacer = new Composite(card, SWT.NONE);
        if (bg != null) spacer.setBackground(bg);
        GridData spacerGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        // A 4-pixel gap between the text and the button row.
        spacerGd.heightHint = 4;
        spacer.setLayoutData(spacerGd);

        // Buttons row
        Composite btnRow = new Composite(card, SWT.NONE);
        if (bg != null) btnRow.setBackground(bg);
        RowLayout btnLayout = new RowLayout(SWT.HORIZONTAL);
        btnLayout.marginLeft = 0; btnLayout.marginRight = 0;
        btnLayout.marginTop  = 0; btnLayout.marginBottom = 0;
        btnLayout.spacing = 6;
        btnRow.setLayout(btnLayout);
        // Puts the button row at the bottom right of the card.
        btnRow.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));

        Button runBtn = new Button(btnRow, SWT.PUSH);
        runBtn.setText("Run");
        runBtn.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                launchWorkflow(meta, WorkflowRunner.LaunchMode.RUN);
            }
        });

        // The Configure button is added only when the metadata reports a configuration.
        if (meta.hasConfiguration()) {
            Button configBtn = new Button(btnRow, SWT.PUSH);
            configBtn.setText("Configure");
            configBtn.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    launchWorkflow(meta, WorkflowRunner.LaunchMode.CONFIGURE_AND_RUN);
                }
            });
        }

        Button sourceBtn = new Button(btnRow, SWT.PUSH);
        sourceBtn.setText("Open Source");
        sourceBtn.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                launchWorkflow(meta, WorkflowRunner.LaunchMode.OPEN_SOURCE);
            }
        });

        Button debugBtn = new Button(btnRow, SWT.PUSH);
        debugBtn.setText("Debug");
        debugBtn.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // Debug launches in OPEN_AND_RUN mode.
                launchWorkflow(meta, WorkflowRunner.LaunchMode.OPEN_AND_RUN);
            }
        });
    }

    private void launchWorkflow(ScriptMetadata meta, WorkflowRunner.LaunchMode mode) {
        // Every card button goes through here, passing the view's shell, the script's metadata and
        // the chosen mode to WorkflowRunner.
        WorkflowRunner.launch(getSite().getShell(), meta, mode);
    }

    // ── Helper: chip label ────────────────────────────────────────────────────

    private void addChip(Composite parent, String text, Color parentBg) {
        // Null or empty text produces no label at all, so missing metadata leaves no empty chip.
        if (text == null || text.isEmpty()) return;
        Label chip = new Label(parent, SWT.NONE);
        chip.setText(text);
        if (parentBg != null) chip.setBackground(parentBg);
        Color secondary = parent.getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
        chip.setForeground(secondary);
    }

    private Color safetyColor(ScriptMetadata meta) {
        // The first matching check wins, so a script that is both read-only and reporting gets the
        // read-only green; when no check matches, null means the card keeps the default
        // background.
        if (meta.isReadOnly())    return readOnlyColor;
        if (meta.isReporting())   return reportingColor;
        if (meta.canModify())     return modifyColor;
        return null;
    }

    private static String cap(String s) {
        // Null or empty input is returned unchanged; otherwise only the first character is
        // uppercased.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override public void setFocus() {
        // Guards against a focus request arriving before the controls exist or after they have
        // been disposed.
        if (scrolled != null && !scrolled.isDisposed()) scrolled.setFocus();
    }
}
