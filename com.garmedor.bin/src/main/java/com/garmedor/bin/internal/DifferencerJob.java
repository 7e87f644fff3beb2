/*
 * A background job that compares up to three resources byte by byte. The constructor builds a
 * Differencer limited to BYTE_BY_BYTE, using the document's preferences and filters. It also
 * fetches a structure comparator for each document of triad 0, adapted from that document's
 * resource, and stores it by role index. run hands the REF, ONE and TWO comparators to the
 * differencer and keeps the delta, which diffResult returns once the job has finished.
 */
package com.garmedor.bin.internal;

import com.garmedor.ResourceDelta;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructComparator;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DifferencerJob extends Job
{
  private Differencer differencer;
  /**
   * Indexed by Role.toInt(); an entry stays null when its role has no document or the resource has
   * no comparator adapter.
   */
  IStructComparator[] compars = new IStructComparator[3];
  private ResourceDelta dResult;
  private boolean threeWay;


  public DifferencerJob(String name, IDiffDoc dDoc)
  {
    super(name);

    differencer = new Differencer(EnumSet.of(Comparison.Method.BYTE_BY_BYTE), dDoc.preferences(), dDoc.filters());
    // Three-way mode and the comparators are captured once, so a reused job keeps comparing what
    // the document held at creation.
    threeWay = dDoc.isThreeWay();
    Collection<IDoc> docs = dDoc.triad(0).values();
    for (IDoc doc : docs) {
      IResource resource = doc != null ? doc.resource() : null;
      IStructComparator compar = null;
      // A null resource fails instanceof, so its comparator stays null.
      if (resource instanceof IAdaptable) {
        compar = ((IAdaptable) resource).getAdapter(IStructComparator.class);
      }
      // Null documents carry no role, so there is no slot to fill.
      if (doc != null) {
        compars[doc.role().toInt()] = compar;
      }
    }
  }

  public ResourceDelta diffResult()
  {
    return dResult;
  }

  protected IStatus run(IProgressMonitor pm)
  {
    IStatus status;

    try {
      dResult = differencer.compare(
          threeWay,
          compars[Role.REF.toInt()],
          compars[Role.ONE.toInt()],
          compars[Role.TWO.toInt()],
          pm != null ? pm : new NullProgressMonitor());
      // A cancellation that ends without an exception still reports CANCEL, but the partial delta
      // stays stored.
      status = pm != null && pm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
    }
    catch (IOException ex) {
      // On an I/O error dResult keeps whatever the previous run left.
      status = new Status(IStatus.ERROR, GarmeDorPlugin.getPluginId(), ex.getLocalizedMessage());
    }
    catch (OperationCanceledException ex) {
      status = Status.CANCEL_STATUS;
    }
    return status;
  }
}
