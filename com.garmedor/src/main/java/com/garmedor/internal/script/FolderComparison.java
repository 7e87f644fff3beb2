/*
 * Exposes a folder comparison to scripts by turning script types (DeltaNode arrays, Role arrays,
 * UriInfo) into the structural delta model's types and delegating to that model. Node arrays
 * become insertion-ordered sets of IDiffNode through arrayToSet, which drops null elements. JSON
 * and HTML reports and sync share one pattern. rejectIfOverlapping first refuses to start while
 * another operation is running, and registerOp then records the new operation. The action or model
 * call is started after that. The caller gets the registered promise, or, when registerOp yields
 * no promise, a resolved or rejected result once waitTillDone has blocked. Argument checks throw
 * before any model call is made.
 */
package com.garmedor.internal.script;

import com.garmedor.Relation;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.reports.Linked;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.DeltaNode;
import com.garmedor.script.PatchFormat;
import com.garmedor.script.ReportKind;
import com.garmedor.script.ReportLink;
import com.garmedor.script.Role;
import com.garmedor.script.ScriptOperation;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.script.SyncOp;
import com.garmedor.script.SyncProgressListener;
import com.garmedor.script.UriInfo;
import com.garmedor.ui.actions.CreateReportJsonAction;
import com.garmedor.ui.actions.ReportAction;
import com.norvabex.io.TextEncoding;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Describes folder comparisons.
 */
public class FolderComparison extends Comparison
      implements com.garmedor.script.FolderComparison {
   //==============================================================================================
   public FolderComparison(UUID documentId, ComparisonListener onComparisonFinished) {
      super(documentId, onComparisonFinished);
   }

   //==============================================================================================
   private Set<IDiffNode> arrayToSet(DeltaNode[] nodes) {
      // A null array gives null rather than an empty set. The LinkedHashSet keeps array order and
      // collapses duplicates, so [a, null, a, b] becomes {a, b}.
      Set<IDiffNode> _nodes = null;
      if (nodes != null) {
         _nodes = new LinkedHashSet<IDiffNode>();
         for (DeltaNode node : nodes) {
            // Each element must be an IDiffNode at runtime; any other DeltaNode implementation
            // throws ClassCastException here.
            if (node != null)
               _nodes.add((IDiffNode) node);
         }

      }

      return _nodes;
   }

   //==============================================================================================
   @Override
   public void deleteResource(DeltaNode[] nodes, Role[] roles, SyncProgressListener observer)
         throws IOException {
      if (roles == null)
         throw new NullPointerException("'roles' cannot be null.");
      if (roles.length == 0)
         throw new IllegalArgumentException("'roles' cannot be empty.");
      if (nodes == null)
         throw new NullPointerException("'deltas' cannot be null.");
      if (nodes.length == 0)
         throw new IllegalArgumentException("'deltas' cannot be empty.");

      // Duplicate roles collapse here, and every requested role must belong to the document, or
      // the call fails before anything is deleted.
      Set<Role> _roles = new LinkedHashSet<Role>(Arrays.asList(roles));
      if (!deltaDoc().roles().containsAll(_roles)) {
         final String msg = "Role.TWO is not a valid role for this comparison.";
         throw new IllegalArgumentException(msg);
      }

      // nodes is non-empty at this point but may hold only nulls, in which case the model receives
      // an empty set.
      Set<IDiffNode> nodes_ = this.arrayToSet(nodes);
      IStructDeltaModel sdModel = this.deltaModel();
      // The script listener is wrapped in a SyncProgressMonitor, and no error handler is passed.
      sdModel.delete(nodes_, _roles,
                     new SyncProgressMonitor(observer),
                     null/*ErrorHandler*/);
   }

   //==============================================================================================
   @Override
   protected IStructDeltaModel deltaModel() {
      // Narrows the base model to the structural model; if the document's model is of another
      // kind, the cast throws ClassCastException.
      return (IStructDeltaModel) super.deltaModel();
   }

   //==============================================================================================
   @Override
   public DeltaNode[] getAllDeltas() {
      List<IDiffNode> nodes = this.deltaModel().getAllDeltas();
      // A new array is built on each call, so a script that changes it does not change the model's
      // list.
      return nodes.toArray(new DeltaNode[nodes.size()]);
   }

   //==============================================================================================
   @Override
   public int getDeltaCount() {
      // Counts the same list that getAllDeltas turns into an array.
      return this.deltaModel().getAllDeltas().size();
   }

   //==============================================================================================
   @Override
   public DeltaNode getRootDelta() {
      return this.deltaModel().getRoot();
   }

   //==============================================================================================
   /**
    * Returns selected nodes.
    */
   public DeltaNode[] getSelectedNodes() {
      List<IDiffNode> nodes = this.deltaModel().getSelected();
      return nodes.toArray(new DeltaNode[nodes.size()]);
   }

   //==============================================================================================
   @Override
   public boolean hasDifferences() {
      // Judged only from the root delta's isSame flag.
      return !this.getRootDelta().isSame();
   }

   //==============================================================================================
   @Override
   public void recompare(DeltaNode[] nodes) throws NullPointerException {
      if (nodes == null)
         throw new NullPointerException("nodes");

      // An empty array does nothing, unlike null, which throws.
      if (nodes.length == 0)
         return;

      IStructDeltaModel sdModel = this.deltaModel();
      LinkedHashSet<IDiffNode> dNodes = new LinkedHashSet<IDiffNode>();
      // Cast each element; the array itself may be a plain DeltaNode[].
      for (DeltaNode node : nodes)
         dNodes.add((IDiffNode) node);
      sdModel.recompare(dNodes, true);
   }

   //==============================================================================================
   @Override
   public ScriptOperation report(String pathname, ReportKind reportKind, PatchFormat patchFormat,
                                 Role[] roles) {
      // An empty path is also reported with NullPointerException, not IllegalArgumentException;
      // the report is then made without a link.
      if (pathname == null)
         throw new NullPointerException("'pathname' cannot be null");
      if (pathname.isEmpty())
         throw new NullPointerException("'pathname' cannot be empty");

      return reportEx(new UriInfo(pathname),
                      reportKind, patchFormat, null/*reportLink*/, roles);
   }

   //==============================================================================================
   @Override
   public ScriptOperation reportEx(UriInfo uriInfo, ReportKind reportKind, PatchFormat patchFormat,
                                   ReportLink reportLink, Role[] roles) {
      if (uriInfo == null)
         throw new NullPointerException("'uriInfo' cannot be null");

      // Converted to the internal UriInfo so that emptiness and encoding can be checked on it.
      com.garmedor.UriInfo _uriInfo = UriInfoUtil.fromScript(uriInfo);
      if (_uriInfo.isEmpty())
         throw new NullPointerException("'uriInfo' cannot be empty");
      if (reportKind == null)
         throw new NullPointerException("'kind' cannot be null");

      // patchFormat is required only for PATCH and roles only for JSON; HTML uses neither of them.
      if (reportKind == ReportKind.PATCH && patchFormat == null)
         throw new NullPointerException("'format' cannot be null");

      if (reportKind == ReportKind.JSON && roles == null)
         throw new NullPointerException("'roles' cannot be null");

      // Only reached with a non-null roles array for JSON, because the check above has already
      // thrown for null.
      if (reportKind == ReportKind.JSON && roles.length == 0)
         throw new NullPointerException("'roles' cannot be empty");

      // When no encoding was given, the platform default is filled in on a clone, so every later
      // use sees a non-null encoding.
      if (_uriInfo.textEncoding() == null) {
         _uriInfo = _uriInfo.cloneUpdateEncoding(TextEncoding.getDefault());
      }

      switch (reportKind) {
         case PATCH:
            System.err.println("Not yet implemented");
            return ScriptOperation.resolved();

         case JSON:
            // A non-null result means another operation is still running, and that result is
            // handed back as is; null means the report may start.
            ScriptOperation overlap = rejectIfOverlapping("report");
            if (overlap != null)
               return overlap;

            // The operation is registered before the action is started; when promise() yields
            // null, the method blocks further down instead.
            ScriptOperation op = registerOp(ComparisonOp.Kind.REPORT).promise();

            CreateReportJsonAction action =
                  (CreateReportJsonAction) deltaView().controller()
                                                      .getAction("createReportJson");
            // Roles are converted to a set, so duplicates in the array make no difference.
            action.createAndSave(_uriInfo.uri(), Relation.roleArrayToSet(roles));
            // If there is a promise, the caller waits on it. Otherwise waitTillDone blocks, and a
            // cancellation becomes a rejected operation carrying the exception's message.
            if (op != null)
               return op;

            try {
               waitTillDone();
               return ScriptOperation.resolved();

            } catch (OperationCanceledException ex) {
               return ScriptOperation.rejected(ex.getMessage());
            }

         case HTML:
            overlap = rejectIfOverlapping("report");
            if (overlap != null)
               return overlap;

            op = registerOp(ComparisonOp.Kind.REPORT).promise();

            // Linked stays null when no reportLink was given.
            Linked _linked = reportLink != null ? Linked.fromScript(reportLink) : null;

            ReportAction action__ =
                  (ReportAction) deltaView().controller().getAction("createReportHtml");
            // The encoding here is never null because of the default filled in above; the line
            // ending is passed on as given.
            action__.report(_uriInfo.uri(), _uriInfo.textEncoding(), _uriInfo.lineEnding(), _linked);
            if (op != null)
               return op;

            try {
               waitTillDone();
               return ScriptOperation.resolved();

            } catch (OperationCanceledException ex) {
               return ScriptOperation.rejected(ex.getMessage());
            }

         default:
            assert false;
            break;
      }

      // Reached only for a kind that no case above handles; with assertions off, the caller gets
      // null.
      return null;
   }

   //==============================================================================================
   @Override
   public void sort(Role role, SortBy sortBy, SortDirection sortDirection) {
      this.deltaModel().sort(role, sortBy, sortDirection);
   }

   //==============================================================================================
   @Override
   public ScriptOperation sync(SyncOp syncOp, DeltaNode[] nodes, Role roleFrom, Role roleTo,
                               SyncProgressListener observer) throws IOException {
      if (syncOp == null)
         throw new NullPointerException("syncOp");

      if (nodes == null)
         throw new NullPointerException("'nodes' cannot be null.");

      // An empty array resolves at once, before roleTo and the roles are checked, so sync(SYNC,
      // [], null, null, obs) succeeds even on a two-way comparison.
      if (nodes.length == 0) // means nothing to synchronize
         return ScriptOperation.resolved();

      if (roleTo == null)
         throw new NullPointerException("'dst' cannot be null.");

      // roleFrom is never null-checked; if it is null, this test passes because roleTo is known to
      // be non-null by now.
      if (roleFrom == roleTo)
         throw new IllegalArgumentException(
               "Role." + roleFrom + " cannot be both a source and a destination.");

      // Two-way comparisons reject Role.TWO on either side and also reject SyncOp.SYNC.
      if (!this.isThreeWay()) {
         if (roleFrom == Role.TWO || roleTo == Role.TWO)
            throw new IllegalArgumentException(
                  "There's no 'Role.TWO' in a two-way comparison.");

         // We got a three-way sync operation on a two-way comparison:
         if (syncOp == SyncOp.SYNC)
            throw new IllegalArgumentException(
                  "'SyncOp.SYNC' is only applicable to three-way comparisons.");
      }

      IStructDeltaModel sdModel = this.deltaModel();
      // Nodes are converted before the overlap check, so a node of the wrong type throws
      // ClassCastException even while another operation is running.
      Set<IDiffNode> _nodes = this.arrayToSet(nodes);

      ScriptOperation overlap = rejectIfOverlapping("sync");
      if (overlap != null)
         return overlap;

      // Same register-then-start order as in reportEx.
      ScriptOperation op = registerOp(ComparisonOp.Kind.SYNC).promise();

      sdModel.synchronize(syncOp, _nodes, roleFrom, roleTo,
                          new SyncProgressMonitor(observer));
      // Same result rule as for reports: the promise if there is one, otherwise block and map a
      // cancellation to a rejected operation.
      if (op != null)
         return op;

      try {
         waitTillDone();
         return ScriptOperation.resolved();

      } catch (OperationCanceledException ex) {
         return ScriptOperation.rejected(ex.getMessage());
      }
   }

   //==============================================================================================
}
