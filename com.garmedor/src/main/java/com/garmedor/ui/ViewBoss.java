package com.garmedor.ui;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.CompareMode;
import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.PdfCompareMode;
import com.garmedor.PdfRouting;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.internal.registration.LicenseSoftRecall;
import com.garmedor.internal.script.Comparison;
import com.garmedor.internal.script.ScriptAsyncDiagnostics;
import com.garmedor.internal.script.ui.ScriptEditor;
import com.garmedor.internal.ui.DocWorkbenchAdapter;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.CompareFilesAction;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

public enum ViewBoss implements IViewBoss {
  INSTANCE;

  private static final Logger LOG = LoggerFactory.getLogger(ViewBoss.class);
  private static IDocBoss docBoss;
  // background executor for compare worker jobs
  private static final ExecutorService exec = Executors.newCachedThreadPool();
  private static IDocBoss docBoss() {
    if (docBoss == null) {
      docBoss = App.instance().docBoss();
    }
    return docBoss;
  }

  /** Stops the in-flight compare workers. */
  public static void shutdownExecutor() {
    exec.shutdownNow();
  }

  private volatile Runnable pendingSaveStateTask = null;

  private DeltaView activeView;

  /**
   * Alerts if the Resources have different types.
   *
   * @param dView the view to show the alert in, or null to open an empty one
   * @param uriInfos Keys: Role.LEFT, Role.BASE, Role.RIGHT
   */
  public static boolean alertResourceMismatch(final DeltaView dView, final Map<Role, UriInfo> uriInfos) {
    // One-slot array because the result is read inside the lambda run on the UI thread.
    final boolean[] same = { true };
    final List<String> uris = new LinkedList<>();

    // check if all files have the same type
    FileType fType = null;
    Set<Role> roles = Relation.roles(UriInfoUtil.isThreeWay(uriInfos));
    for (Role role : roles) {
      final UriInfo uriInfo = uriInfos.get(role);
      FileType _fType = uriInfo.fileType();
      // Empty URIs and unknown types are skipped, so they never count as a mismatch.
      if (uriInfo.isEmpty() || _fType.isUnknown()) continue;

      if (fType == null) {
        // first file
        fType = _fType;
        uris.add(uriInfo.uri());
      } else {
        if (fType != _fType) {
          // two files have different types!
          same[0] = false;
          uris.add(uriInfo.uri());
          // Stops at the first mismatch, so the list holds exactly the first file and the first
          // one that differs. The alert text needs both.
          break;
        }
      }
    }

    return UiExecutor.instance().call(() -> {
      /* A null view here means the files are being opened for the first time. We
       * cannot show the alert then, but we also need a valid reference to a
       * view to prevent NPE later on, thus we open an empty two-way compare
       * where the user can directly see the alert.
       */
      DeltaView _view = dView;
      if (_view == null) {
        _view = openEmptyTextDeltaView();
      }

      // A successful check clears any earlier mismatch alert on the view.
      if (!same[0] && uris.size() == 2) {
        final String msg = NLS.bind(
          UIMsg.Alerts_resourceMismatch, uris.get(0), uris.get(1)
        );
        _view.controller().alerts()
          .showResourceMismatch(true, msg);

        return Boolean.TRUE;
      }

      _view.controller().alerts().showResourceMismatch(false, null);

      return Boolean.FALSE;
    });
  }

  /**
   * @return an empty two-way compare editor of type text.
   */
  private static DeltaView openEmptyTextDeltaView() {
    DeltaView dView = null;
    IWorkbenchWindow window = PlatformUI.getWorkbench()
      .getActiveWorkbenchWindow();
    CompareFilesAction.compareFiles(window);
    IWorkbenchPage page = window.getActivePage();
    IWorkbenchPart part = page.getActivePart();
    if (part instanceof CompareEditor) {
      dView = ((CompareEditor) part).diffView(0);
    }
    return dView;
  }

  private int viewCounter;

  private ViewBoss() {
    // The random start makes collisions of secondary view ids unlikely across sessions that
    // restore views.
    this.viewCounter = new Random().nextInt();
  }

  /**
   * @return Flag that indicates whether an alert was shown.
   */
  private boolean alertInvalidUris(final DeltaView view,
      final Map<Role, UriInfo> uriInfos, final IDeltaDoc input) {

    final boolean threeWay = (view != null)
        ? view.isThreeWay() : false;

    if (!Alerts.hasInvalidUri(uriInfos, threeWay)) {
      return false;
    }

    if (view != null && !view.isDisposed()) {
      view.controller().alerts()
          .alertForInvalidUris(uriInfos, input);

      view.uriChooserBoss().updateUriInfo(input);
      return true;
    }

    return false;
  }

  /**
   * When this method returns false, then closeEditor(dView, true)
   * AND openEditor(newType) occur. For instance you have a two way
   * diff view, than you go to three way, then you need a new
   * view (at least in the general case).
   */
  private boolean canReuseView(final DocType oldType, final DocType newType) {
    // Different document types always need a new view.
    if (oldType == newType) return true;
    return false;
  }

  @Override
  public DeltaView createDocView(Map<Role, UriInfo> uriInfos,
      final IPreferenceStore prefs, final UUID filtersId,
      boolean force3Way, final UriInfo mergedUI,
      boolean enableStgEvents, boolean saveState) {

    if (AddonInfoUtil.comparisonsPaused()) {
      LOG.info("Comparison refused: the trial is over and no licence replaces it");
      failScriptCompareIfNeeded(null, "compare refused — the trial is over");
      Display display = Display.getDefault();
      if (display != null && !display.isDisposed()) {
        // offer the licence choices to the user
        display.asyncExec(AddonInfoUtil::offerLicenseChoices);
      }
      return null;
    }

    // Without the three-way capability, the request falls back to two-way. The map is copied
    // before Role.TWO is removed so the caller's map is left unchanged.
    if ((force3Way || UriInfoUtil.isThreeWay(uriInfos)) && !Capability.THREE_WAY.isExecutable()) {
      CapabilityNotice.show(Capability.THREE_WAY);
      force3Way = false;
      if (uriInfos != null && uriInfos.containsKey(Role.TWO)) {
        uriInfos = new java.util.EnumMap<>(uriInfos);
        uriInfos.remove(Role.TWO);
      }
    }

    if (!UriInfoUtil.isEmpty(uriInfos)) {
      /* Check if a DeltaView that compares the same Files already exists.
       * In this case we just bring this DeltaView to the front and return
       * it.
       */
      final FileType fType = UriInfoUtil.guessFileType(uriInfos);
      final boolean threeWay = (force3Way || UriInfoUtil.isThreeWay(uriInfos));

      // If a document with the same mode and the same URIs already has a view, that view is
      // activated and returned instead of building a new comparison.
      for (final IDeltaDoc doc : docBoss().getAll(fType, true)) {
        if (doc.isThreeWay() == threeWay &&
            UriInfoUtil.uriInfosEqual(uriInfos, doc.uriInfos(), threeWay))
        {
          final List<DeltaView> views = viewsOnDoc(doc.getId());
          if (!views.isEmpty()) {
            final DeltaView deltaView = views.get(0);
            final IWorkbenchPage page = (deltaView.getSite() != null)
                ? deltaView.getSite().getPage() : UiUtil.getActivePage(null);

            if (page != null) {
              // open the "delta view" in the active workbench window
              page.activate(deltaView.getPart());
              return deltaView;
            }
          }
        }
      }
    }

    DeltaView view = createMvc(uriInfos, prefs, filtersId, mergedUI,
        /*view*/null, /*saveDirty*/false, /*inputId*/null, /*newSrc*/null,
        /*newDst*/null, force3Way, saveState, /*onViewLoaded*/null);

    return view;
  }

  /**
   * @param uriInfos URIs to resources
   * @param _prefs set to null if not available
   * @param _view set to null if not available
   * @param saveDirty If true, then the user is asked to save dirty documents.
   * @param inputId the document id to reuse (same history) or null for a new history entry.
   * @return a view that displays the uri infos (new view or view, null in case of error)
   */
  private DeltaView createMvc(final Map<Role, UriInfo> uriInfos,
      final IPreferenceStore _prefs, final UUID filtersId,
      final UriInfo mergedUri, DeltaView _view, final boolean saveDirty,
      final UUID inputId, final Role newSrc, final Role newDst,
      final boolean force3Way, final boolean saveState, final Consumer<DeltaView> onViewLoaded)
  {
    UiExecutor.instance().requireUiThread();

    if (!Capability.REMOTE.isExecutable() && hasRemoteUri(uriInfos, mergedUri)) {
      LOG.info("Comparison refused: remote locations are not available");
      CapabilityNotice.show(Capability.REMOTE);
      // any running script compare is told to give up, not left waiting
      failScriptCompareIfNeeded(_view, "compare refused — remote locations are not available");
      return _view;
    }

    if (saveDirty) {
      // ask the user if dirty documents should be saved
      if (!saveDirtyDocs(_view.getInput().dirtyDocs(0), uriInfos)) {
        failScriptCompareIfNeeded(_view, "compare cancelled — save-dirty prompt declined");
        return _view;
      }
    }

    FileType _fType = UriInfoUtil.guessFileType(uriInfos);
    IDeltaDoc oldInput = docBoss().get(inputId);
    final String name = (oldInput != null) ? oldInput.getName() : "";
    final long timeCreated = (oldInput != null )
        ? oldInput.getTimeCreated() : System.currentTimeMillis();
    final long timeOpened = (oldInput != null)
        ? oldInput.getTimeLastOpened() : System.currentTimeMillis();

    // if the URIs are empty then guess by document type
    if (_fType.isUnknown() && oldInput != null) {
      _fType = oldInput.fileType();
    }

    if (_fType.isUnknown() && _view != null) {
      final DocType docType = _view.model().docType(0);
      _fType = docType.fileType();
    }

    if (_view == null) {
      ContentType cType = ContentType.TEXT;
      if (oldInput != null) {
        cType = oldInput.contentType();
      }
      // Folders get a compare view and everything else gets a compare editor. An old input's
      // content type is kept so the placeholder editor matches the restored document.
      _view = _fType.isFolder() ? showCompareView(null, null) : openCompareEditor(oldInput, cType);
      if (_view == null) {
        // failed to get handle of compare editor, exit
        failScriptCompareIfNeeded(null, "compare aborted — failed to create comparison view");
        return null;
      }
      if (LOG.isDebugEnabled() && oldInput != null) {
        LOG.debug("[restore-audit] placeholder-open docType="
            + _view.getInput().docType() + " id=" + oldInput.getId());
      }

      // The new placeholder document takes over the old input's id, filters, history entry and
      // sync operation, so the restored comparison keeps its identity and history.
      if (oldInput != null) {
        /* transfer identification and history data to the new empty input; the
         * old input is no longer needed */
        IDeltaDoc newDoc = _view.getInput();
        newDoc.setId(oldInput.getId());
        // transfer the filters id, so that we have a correct filters icon displayed
        newDoc.setFiltersId(oldInput.getFiltersId());
        newDoc.setHistoryEntry(oldInput.getHistoryEntry());
        newDoc.setSync2WayOp(oldInput.getSync2WayOp());

        // detach the filters from the old doc before disposing it
        oldInput.setFiltersId(null);
        oldInput.dispose();
      }
    }

    final FileType fType = _fType;
    final DeltaView view = _view;

    UriInfoUtil.makeUriInfosSafe(uriInfos, fType);

    UriInfoUtil.replaceDisplayWithEmptyUris(uriInfos);

    // This check comes after display-only URIs are replaced with empty ones, so a triad made only
    // of such URIs counts as empty.
    if (UriInfoUtil.isEmpty(uriInfos)) {
      // nothing to compare
      failScriptCompareIfNeeded(_view, "compare aborted — empty URI set");
      return null;
    }

    // alert if at least one resource cannot be found in the file system
    if (UriInfoUtil.hasError(uriInfos)) {
      alertInvalidUris(_view, uriInfos, _view.getInput());
    }

    // Exchanges the two roles' URIs in place, so the recompare runs with source and destination
    // swapped.
    if (newSrc != null && newDst != null) {
      UriInfo swap = uriInfos.get(newSrc);
      uriInfos.put(newSrc, uriInfos.get(newDst));
      uriInfos.put(newDst, swap);
    }

    // get fresh preference settings if they are not provided
    final IPreferenceStore prefs = (_prefs == null)
        ? PrefUtil.createSessionPrefs() : _prefs;

    final boolean followLinks = prefs.getBoolean(
      PrefKey.C_FOLLOW_SYMLINKS.toString()
    );

    // which UI to use?
    final Display display = UiExecutor.instance().isUiThread()
      ? Display.getCurrent() : Display.getDefault();

    IDeltaDoc[] input = new DeltaDoc[1];
    // One slot per role, filled in by DocFactory.getFactories. PDF routing and the document
    // builder read them afterwards.
    final IResource resources[] = new IResource[Role.count()];
    final Object comp = (view != null && view.getInput() != null)
      ? view.getInput().getHistoryEntry() : null;
    // The callback is captured on the UI thread before the worker starts, because the view's input
    // and its history entry are replaced while the comparison runs.
    final Runnable scriptCompDone = (comp instanceof Comparison comparison)
      ? comparison.captureDoneCallback() : null;
    ScriptAsyncDiagnostics.compareFuture("createMvc — comp captured: " + (comp instanceof Comparison c
      ? "Comparison@" + System.identityHashCode(c) + ", doc=" + c.getId()
        + ", hasDoneCallback=" + (scriptCompDone != null)
      : (comp != null ? comp.getClass().getSimpleName() + "@" + System.identityHashCode(comp) + "" : "null")));
    // One-slot array so the worker and the UI task it schedules can both write the flag from
    // inside lambdas. It is true only while a scripted Comparison's settle has been handed from
    // the worker's finally block to the UI task.
    final boolean[] settleLater = new boolean[1];
    // Records whether beginComparisonPrepare ran, so that the outer catch only ends a prepare
    // phase that was actually started.
    final boolean comparisonPrepareBegun = view != null;
    if (view != null) {
      if (!fType.isFolder()) {
        primeEmptyTextComparisonPlaceholders(view);
      }
      view.beginComparisonPrepare();
    }
    try {
      // this process needs some time in the background
      exec.execute(() -> {
        try {
          Iterator<Map.Entry<Role, UriInfo>> uiIt
            = uriInfos.entrySet().iterator();

          // allow secure access for all URIs
          while (uiIt.hasNext()) {
            final Map.Entry<Role, UriInfo> entry = uiIt.next();
            final UriInfo uriInfo = entry.getValue();

            try {
              // A URI that cannot be opened does not stop the loop. Its error is stored in the
              // entry and reported later through the UriInfo.
              uriInfo.allowSecureAccess(true);
            } catch (IOException ex) {
              // set the error in the UriInfo
              entry.setValue(uriInfo.cloneUpdateError(ex));
            }
          }

          IDocFactory[] factories;
          try {
            factories = DocFactory.getFactories(uriInfos, resources,
               followLinks, fType
            );
          } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
          }
          // Runs after factory lookup so that file types are known. On a mismatch the alert is
          // shown and the current document stays as it is.
          if (alertResourceMismatch(view, uriInfos)) {
            // a mismatch is detected and alerted; no comparison is performed
            return;
          }

          // perform the comparison
          ContentType cType = UriInfoUtil.guessContentType(uriInfos);
          if (cType.isUnknown()) {
            cType = (fType == FileType.FOLDER)
                ? ContentType.FOLDER : ContentType.TEXT;
          }

          /* PDFs that are routed to the image compare get the IMAGE doc
           * factory and the image content type.
           */
          if (cType == ContentType.PDF && !fType.isFolder()) {
            // Routing to images swaps both the factories and the content type, so the builder
            // never mixes a PDF factory with image content.
            if (PdfRouting.compareAsImages(uriInfos, PdfRouting.probeOf(resources))) {
              factories = new IDocFactory[] {
                DocFactory.getFactory(DocType.IMAGE.factoryId())
              };
              cType = ContentType.IMAGE;
            }
          }
          // Compare As Binary replaces the factories that the content types found.
          if (PdfRouting.requestedMode(uriInfos) == CompareMode.BINARY && !fType.isFolder()) {
            factories = new IDocFactory[] {
              DocFactory.getFactory(DocType.BINARY.factoryId())
            };
            cType = ContentType.BINARY;
          }

          final IDeltaDoc _dDoc = view.getInput();
          boolean _force3Way = force3Way;
          // With all three roles present, the actual URIs decide three-way mode rather than the
          // caller's flag.
          if (uriInfos.size() == 3) {
            _force3Way = UriInfoUtil.isThreeWay(uriInfos);
          }

          final DeltaDoc.Builder builder = new DeltaDoc.Builder().contentType(cType)
              .docFactories(factories).resources(resources).uriInfos(uriInfos)
              .prefs(prefs).filtersId(filtersId).id(_dDoc.getId()).name(name)
              .force3Way(_force3Way).mergedUI(mergedUri).timeCreated(timeCreated)
              .timeOpened(timeOpened).historyEntry(_dDoc.getHistoryEntry())
              .sync2WayOp(_dDoc.getSync2WayOp());

          // this operation is heavy as the comparison is performed
          input[0] = docBoss().create(builder, saveState);

          // Links the scripted Comparison to the freshly built document before the view is loaded.
          if (comp instanceof Comparison c) {
            c.awaitCompareOf(input[0]);
          }
          final boolean settleAfterTextCompare = scriptCompDone != null && input[0].docType().isText();

          // Removes the temporary empty document that was created when a new editor was opened for
          // this comparison, so the DocBoss does not keep it.
          if (_dDoc.isEmpty()) {
            /* As the temporary document for new files is no longer needed,
             * it must be removed from the DocBoss
             */
            docBoss().remove(_dDoc);
          }

          if (display != null && !display.isDisposed()) {
            final Consumer<DeltaView> callback = onViewLoaded;
            // Set before the UI task is queued so that the worker's finally block, which runs
            // right after, already sees the deferral and does not settle a second time.
            settleLater[0] = settleAfterTextCompare;
            UiExecutor.instance().asyncExec(display, () -> {
              DeltaView loadedView = view;
              boolean compareEndPending = false;
              try {
                if (!display.isDisposed()) {
                  if (input[0] != null)
                    loadedView = ViewBoss.this.createVC(view, fType, input[0], uriInfos);
                  compareEndPending = loadedView != null && loadedView.getInput() == input[0]
                      && loadedView.deltaModel() instanceof ITextDeltaModel;
                  if (callback != null) callback.accept(loadedView);
                }
              } finally {
                // Settles the scripted Comparison here unless a text compare on this view's model
                // is still running. In that case the end of that compare settles it instead.
                // Without this, a deferred settle whose view failed to load would never run.
                if (settleLater[0] && !compareEndPending) scriptCompDone.run();
              }
            });
          }
        } catch (Throwable e) {
          // After a failure no UI task will settle the Comparison, so the flag is cleared. The
          // finally block then settles it directly and the script is not left waiting.
          settleLater[0] = false;
          LOG.error("Comparison failed", e);
          final Throwable err = e;
          if (display != null && !display.isDisposed()) {
            final DeltaView viewForAlert = view;
            UiExecutor.instance().asyncExec(display, () -> {
              if (display.isDisposed() || viewForAlert == null) return;
              StringBuilder sb = new StringBuilder();
              sb.append(UIMsg.MvcBoss_errComparisonFailed);

              String detail = Alerts.fetchErrorMessage(err);
              if (!detail.isEmpty()) {
                sb.append(Const.LINE_ENDING).append(Const.LINE_ENDING).append(detail);
              }

              DeltaActionController ctrl = viewForAlert.controller();
              Alerts alerts = (ctrl != null) ? ctrl.alerts() : null;
              IAlertService alertService = (alerts != null) ? alerts.service() : null;
              if (alertService != null) {
                Alert alert = new Alert(null, sb.toString(), SWT.ICON_ERROR, SWT.CLOSE);
                alertService.addAlert(alert);
              } else {
                UiUtil.showError(UIMsg.MvcBoss_errComparisonFailed, err);
              }
            });
          }
        } finally {
          // Always runs, so the view leaves its "preparing" state whether the comparison
          // succeeded, found a mismatch or failed.
          scheduleEndComparisonPrepare(view, display);
          // A scripted Comparison settles on every terminal path; after a text compare
          // it settles once that compare has ended on the UI.
          LOG.info("[cmp-op] viewboss-finally comp="
            + (comp != null ? comp.getClass().getSimpleName() + "@" + System.identityHashCode(comp) : "null")
            + " isComparison=" + (comp instanceof Comparison)
            + " scriptCompDone=" + (scriptCompDone != null ? "non-null" : "null")
            + " thread=" + Thread.currentThread().getName());
          // Exactly one of three outcomes happens: the settle is deferred to the UI, it runs here,
          // or there is no callback. The Comparison is therefore settled once on every path,
          // including the refused, cancelled and failed ones.
          if (scriptCompDone != null && settleLater[0]) {
             LOG.info("[cmp-op] viewboss-settle-deferred to the end of the text compare thread="
              + Thread.currentThread().getName());
          } else
          if (scriptCompDone != null) {
             ScriptAsyncDiagnostics.compareFuture("createMvc finally — invoking captureDoneCallback on Comparison@" + System.identityHashCode(comp));
             LOG.info("[cmp-op] viewboss-invoking-settle compId="
              + (comp instanceof Comparison c2 ? c2.getId() : "non-Comparison")
              + " thread=" + Thread.currentThread().getName());
            scriptCompDone.run();
          } else {
             ScriptAsyncDiagnostics.compareFuture("createMvc finally — no done callback (comp is not Comparison or no op was registered): " + (comp != null ? comp.getClass().getSimpleName() : "null"));
             LOG.info("[cmp-op] viewboss-no-settle-callback comp="
              + (comp != null ? comp.getClass().getSimpleName() : "null")
              + " (not a scripted Comparison or no op registered) thread=" + Thread.currentThread().getName());
          }
        }
      });
      return view;
    } catch (Throwable t) {
      // Reached only if submitting the worker throws, for example when the executor has been shut
      // down. Otherwise the worker's finally block ends the prepare phase.
      if (comparisonPrepareBegun) scheduleEndComparisonPrepare(view, display);
      throw t;
    }
  }

  /**
   * Prefers the display the comparison was started from and falls back to the default display.
   * When neither is usable, the prepare phase is ended without posting to the UI thread.
   */
  private static void scheduleEndComparisonPrepare(final DeltaView view, final Display preferredDisplay) {
    if (view == null) return;
    Display d = preferredDisplay != null && !preferredDisplay.isDisposed() ? preferredDisplay : null;
    if (d == null) {
      Display def = Display.getDefault();
      if (def != null && !def.isDisposed()) d = def;
    }
    if (d != null) {
      UiExecutor.instance().asyncExec(d, () -> view.endComparisonPrepare());
    } else {
      view.endComparisonPrepareWithoutUi();
    }
  }

  /**
   * Primes the "preparing comparison" placeholder in each text slot of the
   * view's document.
   */
  private static void primeEmptyTextComparisonPlaceholders(final DeltaView view) {
    final IDeltaDoc dDoc = view.getInput();
    if (dDoc == null || dDoc.docType() != DocType.TEXT) return;
    for (Role role : dDoc.roles()) {
      IDoc doc = dDoc.doc(0, role);
      if (doc != null) {
        doc.primeEmptyEditorPlaceholder(UIMsg.MvcBoss_preparingComparison);
      }
    }
  }

  /**
   * Generates an appropriate visualization in the view or creates a new view.
   *
   * @param triadType Type of the triad.
   *
   * @return New DeltaView or a transformed dView. May return null when an
   *         error occurred.
   */
  private DeltaView createVC(DeltaView view, final FileType triadType,
      final IDeltaDoc input, final Map<Role, UriInfo> uriInfos)
  {
    UiExecutor.instance().requireUiThread();

    // With no triads, the type is derived from the triad's file type: FOLDER for folders and TEXT
    // for everything else.
    DocType docType = (input.triadCount() > 0)
      ? input.docType(0) : null;
    // the type of input triad 0 indicates if we generate a text or structure view
    if (docType == null && triadType != FileType.UNKNOWN) {
      // docType can be null only if there are no file contents (e.g. all empty and/or folders)
      docType = (triadType == FileType.FOLDER)
        ? DocType.FOLDER : DocType.TEXT;
    }
    IEditorPart editor;
    if (docType.isStructure()) {
      // show a structure compare view
      view = showCompareView(input, view.isStructView() ? view : null);
    } else {
      // open a text compare view or reuse the existing one
      editor = openCompareEditor(input, view);
      view = (editor != null) ? ((CompareEditor) editor).diffView(0) : null;
    }

    // the view can be null if an error occurred
    if (view != null) {
      alertInvalidUris(view, uriInfos, input);
    }
    return view;
  }

  @Override
  public DeltaView openCompareEditor(ContentType cType) {
    IEditorPart editor = openCompareEditor(docBoss().create(cType), (DeltaView) null);
    if (editor == null) {
      return null;
    }
    return (DeltaView) ((CompareEditor) editor).viewHolder().view(0, true);
  }

  public DeltaView openCompareEditor(final IDeltaDoc dDoc, final ContentType cType) {
    Map<Role, String> extensions = new EnumMap<>(Role.class);
    if (dDoc != null) {
      extensions = DeltaDoc.getFileExtensions(dDoc.uriInfos());
    }

    IEditorPart editor = openCompareEditor(docBoss().create(cType, extensions), (DeltaView) null);
    if (editor == null) {
      return null;
    }
    return (DeltaView) ((CompareEditor) editor).viewHolder().view(0, true);
  }

  @Override
  public IEditorPart openCompareEditor(final IDeltaDoc input, final DeltaView view) {
    UiExecutor.instance().requireUiThread();

    // an input is required to be able to run a comparison
    if (input == null)
      throw new NullPointerException("dDoc");

    // Blocked comparisons return null, and callers treat null as an error.
    if (LicenseSoftRecall.shouldBlockComparisonsAndNotifyOnce()) {
      return null;
    }

    try {
      IWorkbenchPage page = UiUtil.getActivePage(null);
      if (page == null) {
        // we are quitting and should not open a new editor
        return null;
      }
      IWorkbenchPart part = null;

      if (view != null) {
        // find the workbench part of the old view
        part = UiUtil.workbenchPartFromDiffView(view, /*placeHolder*/false, /*file*/null);

        // An editor is reused only when the document type stays the same. Its old input is
        // disposed only after the new one has been set.
        if (canReuseView(view.getInput().docType(), input.docType()) &&
            (part instanceof CompareEditor))
        {
          final CompareEditor editor = (CompareEditor) part;
          final IDeltaDoc oldDoc = (IDeltaDoc) editor.getEditorInput();
          editor.setInput((IEditorInput) input);
          // dispose the old DeltaDoc
          oldDoc.dispose();
          editor.setFocus();
          return editor;
        }
      }

      // open a new compare editor and close the old part
      IEditorPart editor = page.openEditor((IEditorInput) input, CompareEditor.ID);
      // The new editor opens before the old part closes. Closing uses save=true, so the user may
      // be asked about unsaved changes.
      if (page != null && part != null) {
         page.closeEditor(
          (IEditorPart) part, /*save*/true
        );
      }
      return editor;
    } catch (PartInitException e) {
      org.eclipse.jface.dialogs.ErrorDialog.openError(null, null, UIMsg.MvcBoss_errOpenFileComparison, e.getStatus());
    }

    return null;
  }

  @Override
  public void partClosed(final IWorkbenchPart part) {
    boolean scheduleStateSave = false;
    String partType = part.getClass().getSimpleName();
    UUID docId = null;
    DocType docType = null;

    if (part instanceof CompareEditor) {
      DeltaDoc input = (DeltaDoc) ((CompareEditor)part).getEditorInput();
      docId = input.getId();
      docType = input.docType();
      if (LOG.isDebugEnabled()) {
        LOG.debug("partClosed: CompareEditor, docId=" + docId + ", docType=" + docType);
      }
    }

    // handle the case that the user has not only closed the part but also the document
    WorkbenchPartAdapter partAdapter = part.getAdapter(WorkbenchPartAdapter.class);
    if (partAdapter != null) {
      IDeltaDoc doc = partAdapter.deltaDoc();
      if (doc != null) {
        docId = doc.getId();
        docType = doc.docType();
        boolean wasOpen = doc.getHasOpenView();
        ClosedComparison.forgetOpen(doc, appIsClosing());
        if (LOG.isDebugEnabled()) {
          LOG.debug("partClosed: " + partType + ", docId=" + docId + ", docType=" + docType + ", wasOpen=" + wasOpen + ", isEmpty=" + doc.isEmpty());
        }
        // The close event goes to scripts only for a document that had an open view.
        if (wasOpen) {
          App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARISON_CLOSED, null, doc);
        }
        scheduleStateSave = true;
        // release what the closed comparison and its views still hold
        ClosedComparison.release(doc, partAdapter.viewHolder().views(false),
            docBoss());
      }
    }

    if (part instanceof ScriptEditor) {
      ClosedComparison.forgetOpen(((ScriptEditor) part).getEditorInput(), appIsClosing());
      if (LOG.isDebugEnabled()) LOG.debug("partClosed: ScriptEditor");
      scheduleStateSave = true;
    }

    if (scheduleStateSave) {
      scheduleDebouncedStateSave();
    }
  }

  private static boolean appIsClosing() {
    return org.eclipse.ui.PlatformUI.isWorkbenchRunning()
        && org.eclipse.ui.PlatformUI.getWorkbench().isClosing();
  }

  private void scheduleDebouncedStateSave() {
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display != null && !display.isDisposed()) {
      if (pendingSaveStateTask != null) {
        // A delay of -1 cancels the pending task, so several parts closed in quick succession
        // produce a single save.
        display.timerExec(-1, pendingSaveStateTask);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cancelled pending state save, rescheduling...");
        }
      }

      pendingSaveStateTask = new Runnable() {
        @Override
        public void run() {
          try {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Executing debounced state save");
            }
            App.instance().stateBoss().saveState();
            // The task is cleared only after a successful save. After a failure the next schedule
            // still cancels it first.
            pendingSaveStateTask = null;
          } catch (Exception e) {
            LOG.error("Error during state save", e);
          }
        }
      };

      // Saves once 500 ms have passed without another close.
      display.timerExec(500, pendingSaveStateTask);
    }
  }

  @Override
  public boolean saveDirtyDocs(final Map<Role, IDoc> docs, final Map<Role, UriInfo> uriInfos) {
    AdaptableList docInfos = new AdaptableList();
    List<Role> urisToUpdate = new Vector<>(Role.count());
    boolean saved = false;

    for (Map.Entry<Role, IDoc> entry : docs.entrySet()) {
      docInfos.add(new DocWorkbenchAdapter((IMvcModel) entry.getValue()));
      urisToUpdate.add(entry.getKey());
    }
    saved = DeltaDoc.saveDirtyDocs(docInfos);

    // Errors are cleared only when every dirty document was saved. One failure leaves all stored
    // errors as they are.
    if (saved) {
      // clear the errors of the URIs of all saved docs
      for (Role role : urisToUpdate) {
        uriInfos.put(role, uriInfos.get(role).cloneUpdateError(null));
      }
      return saved;
    }

    // do not clear the errors if any save action failed
    return saved;
  }

  @Override
  public void setActiveWorkbenchPart(final IWorkbenchPart part) {
    if (part != null) {
      final WorkbenchPartAdapter partAdapter =
          part.getAdapter(WorkbenchPartAdapter.class);
      if (partAdapter != null) {
        // remember the last activated delta view
        final DeltaView deltaView = (DeltaView)
          partAdapter.viewHolder().view(0, false);
        // Any part that has a WorkbenchPartAdapter must contain a delta view at index 0.
        if (deltaView == null) {
          throw new IllegalStateException("deltaView must not be null");
        }

        activeView = deltaView;
        // Stores the part on the control so that code holding only the control can find its part.
        deltaView.getControl().setData(part);

        // remember when the document was last opened
        final long millis = System.currentTimeMillis();
        deltaView.getInput().setTimeLastOpened(millis);
      }
    }
  }

  @Override
  public DeltaView showCompareView(final IDeltaDoc dDoc, DeltaView dView) {
    UiExecutor.instance().requireUiThread();

    if (LicenseSoftRecall.shouldBlockComparisonsAndNotifyOnce()) {
      return null;
    }

    IWorkbenchPart part = null;

    try {
      if (dView == null) {
        // open a new view
        final IWorkbenchWindow window = UiUtil.getActiveWindowSafe();
        final IWorkbenchPage page = (window != null)
          ? window.getActivePage() : null;
        if (page == null) {
          // we are quitting and should not open a new editor
          return null;
        }
        // Each folder compare view needs its own secondary id, otherwise showView would return the
        // view that already exists. The counter may wrap around to negative values, which are
        // still valid ids.
        String secondaryId = Integer.toString(viewCounter++);
        part = page.showView(CompareView.ID,
            secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
      } else {
        // reuse the DeltaView
        part = UiUtil.workbenchPartFromDiffView(dView, /*placeHolder*/true, /*file*/null);
      }

      if (part != null) {
        // delegate to the part adapter
        final WorkbenchPartAdapter partAdapter =
          part.getAdapter(WorkbenchPartAdapter.class);
        final DeltaView deltaView = (DeltaView)
          partAdapter.viewHolder().view(0, false);

        // Clears activeView when the part is being reused with new content. Activation sets it
        // again afterwards.
        if (activeView == deltaView) {
          activeView = null;
        }
        if (dDoc != null) {
          partAdapter.init(null, (IEditorInput) dDoc);
        }
        partAdapter.setFocus();
        // remember the new DeltaView
        if (dView == null) {
          // Only a newly opened view has to be fetched here. A reused view is returned as it was
          // passed in.
          dView = (DeltaView) partAdapter.viewHolder().view(0, true);
        }
      }
      return dView;
    } catch (PartInitException ex) {
      org.eclipse.jface.dialogs.ErrorDialog.openError(null, null, UIMsg.MvcBoss_errOpenFolderComparison, ex.getStatus());
    }

    return null;
  }

  @Override
  public void viewDoc(final DeltaView view, final boolean saveDirty,
      final Role srcRole, final Role dstRole, final boolean force3Way,
      final boolean saveState) {
    UiExecutor.instance().requireUiThread();
    final Map<Role, UriInfo> uriInfos = view.uriChooserBoss().uriInfos();
    final IDeltaDoc doc = view.getInput();
    createMvc(uriInfos, doc.preferences(), doc.getFiltersId(), new UriInfo(),
        view, saveDirty, doc.getId(), srcRole, dstRole, force3Way, saveState, /*onViewLoaded*/null);
  }

  @Override
  public void switchPdfCompareMode(final DeltaView view, final PdfCompareMode mode) {
    UiExecutor.instance().requireUiThread();

    if (!PdfCompareModeHandler.canSwitch(view, mode)) {
      return;
    }

    switchMode(view, com.garmedor.CompareMode.fromJson(mode.toJson()));
  }

  @Override
  public void switchCompareMode(final DeltaView view, final com.garmedor.CompareMode mode) {
    UiExecutor.instance().requireUiThread();

    if (!CompareAsMenu.canSwitch(view, mode)) {
      return;
    }

    switchMode(view, mode);
  }

  private void switchMode(final DeltaView view, final com.garmedor.CompareMode mode) {
    final IDeltaDoc doc = view.getInput();
    createMvc(
      PdfRouting.withMode(doc.uriInfos(), mode),
      doc.preferences(), doc.getFiltersId(), doc.mergedUriInfo(), view,
      /*saveDirty*/false, doc.getId(), /*newSrc*/null, /*newDst*/null,
      doc.isThreeWay(), /*saveState*/true, /*onViewLoaded*/null
    );
  }

  @Override
  public void viewDoc(final IDeltaDoc doc, final boolean saveState) {
    viewDoc(doc, saveState, null);
  }

  @Override
  public void viewDoc(final IDeltaDoc doc, final boolean saveState,
      final Consumer<DeltaView> onViewLoaded) {
    UiExecutor.instance().requireUiThread();

    // An already open view is brought to the front and only recompared if the document changed.
    // onViewLoaded still fires, just as it does on the createMvc path.
    if (doc.getHasOpenView()) {
      final List<DeltaView> views = viewsOnDoc(doc.getId());
      if (!views.isEmpty()) {
        final DeltaView deltaView = views.get(0);
        final IWorkbenchPage page = (deltaView.getSite() != null)
            ? deltaView.getSite().getPage() : UiUtil.getActivePage(null);

        if (page != null) {
          // open the "delta view" in the active workbench window
          page.activate(deltaView.getPart());

          // the same document is kept, but a modified one is recompared
          if (doc.isModified()) {
            deltaView.compare();
          }
          if (onViewLoaded != null) {
            onViewLoaded.accept(deltaView);
          }
          return;
        }
      }
    }

    createMvc(doc.uriInfos(), doc.preferences(), doc.getFiltersId(),
        doc.mergedUriInfo(), null, false, doc.getId(), null, null, false,
        saveState, onViewLoaded);
  }

  /** True when any URI in the triad or its merged URI has a remote scheme. */
  static boolean hasRemoteUri(Map<Role, UriInfo> uriInfos, UriInfo mergedUri) {
    // Null maps, null merged URIs and null entries count as not remote.
    if (mergedUri != null && VfsUtil.hasRemoteScheme(mergedUri.uri()))
      return true;
    if (uriInfos != null) {
      for (UriInfo uriInfo : uriInfos.values()) {
        if (uriInfo != null && VfsUtil.hasRemoteScheme(uriInfo.uri())) return true;
      }
    }
    return false;
  }

  @Override
  public List<DeltaView> viewsOnDoc(final UUID docId) {
    final List<DeltaView> dViews = new LinkedList<>();
    final List<IEditorPart> editors = UiUtil.getAllCompareEditors();
    for (IEditorPart editor : editors) {
      final IDeltaDoc dDoc = ((CompareEditor) editor).diffDoc();
      // A null id matches nothing, so the result is an empty list.
      if (docId != null && docId.equals(dDoc.getId())) {
        dViews.add(((CompareEditor) editor).diffView(0));
      }
    }
    final List<IViewPart> views = UiUtil.getAllCompareViews();
    for (IViewPart view : views) {
      final IDeltaDoc dDoc = ((CompareView) view).deltaDoc();
      if (docId != null && docId.equals(dDoc.getId())) {
        dViews.add(((CompareView) view).diffView(0));
      }
    }
    return dViews;
  }

  /** Fails the pending op of the scripted Comparison the view's document belongs to.
   *  No-op for a null view or when the history entry is not a Comparison. */
  private static void failScriptCompareIfNeeded(final DeltaView view, final String reason) {
    // Views without input are ignored, so this method is safe to call on any refusal path.
    if (view == null || view.getInput() == null) return;
    Object entry = view.getInput().getHistoryEntry();
    if (entry instanceof Comparison c) {
      c.failPendingOp(c.currentOpId(), reason);
    }
  }

}
