/*
 * A diff document for binary content that decides, when it is built, whether its resources are
 * small enough to be compared as text, and that runs a byte-by-byte comparison in a background job
 * on request. compareByteByByte switches on the content-comparison preferences, creates the job
 * once and schedules it. The job's listener copies the job's delta into this document and notifies
 * listeners, but only while compareBbb is still true. Controllers read canCompareAsText,
 * originalContentType, the job and diffResult to choose prompts and to allow cancelling.
 */
package com.garmedor.bin.internal;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.ResourceDelta;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.resources.IResource;
import com.garmedor.text.TextDiffDoc;
import com.norvabex.io.ContentType;

import java.io.IOException;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;

public class BinDiffDoc extends TextDiffDoc
{
  /**
   * Starts true and turns false only when some resource is larger than the size limit.
   */
  private boolean compareAsText = true;
  private boolean compareBbb = true;
  /**
   * Holds the type last detected in the constructor loop; it stays UNKNOWN if detection never
   * succeeds.
   */
  private ContentType ctOriginal = ContentType.UNKNOWN;
  private DifferencerJob dJob;
  private ResourceDelta dResult;


  public BinDiffDoc(DiffDoc.Builder builder)
  {
    super(builder);

    IResource[] resources = builder.resources();
    IContentTypeBoss ctBoss = App.instance().contentTypeBoss();
    long maxSize = ctBoss.textCompareMaxFileSize();

    for (IResource resource : resources) {
      if (resource != null) {
        try {
          ctOriginal = ctBoss.detectType(resource, true);
          if (!ctOriginal.isText(false)) {
            // The cut builds up across resources: with a limit of 1,000,000 and two non-text
            // resources, the first is checked against 100,000 and the second against 10,000.
            maxSize /= 10;
          }
        } catch (IOException ignore) {}
        if (resource.getSize() > maxSize) {
          compareAsText = false;
          // Stopping here leaves ctOriginal as the type of the oversized resource.
          break;
        }
      }
    }
  }

  public boolean canCompareAsText()
  {
    return compareAsText;
  }

  public void compareByteByByte()
  {
    IPreferenceStore prefs = preferences();
    prefs.setValue(PrefKey.D_COMP_BY_CONTENT.toString(), true);
    prefs.setValue(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString(), true);
    boolean created = dJob == null;
    if (created) {
      dJob = new DifferencerJob("Compare byte-by-byte", this);
    }
    // The job is kept and rescheduled on later calls.
    assert dJob != null;
    // The listener is added only when the job is created, so the reused job keeps a single
    // listener.
    if (created) dJob.addJobChangeListener(new JobChangeAdapter()
    {
      public void aboutToRun(IJobChangeEvent event)
      {
        fireComparing();
      }

      public void done(IJobChangeEvent event)
      {
        // A result that arrives after byte-by-byte mode was turned off is dropped, and listeners
        // are not told.
        if (compareBbb) {
          dResult = dJob.diffResult();
          fireDone();
        }
      }
    });
    dJob.schedule();
  }

  public Job differencerJob()
  {
    return dJob;
  }

  public ResourceDelta diffResult()
  {
    return dResult;
  }

  public void dispose()
  {
    try {
      dResult = null;
    } finally {
      // The finally block makes the superclass dispose run even if clearing the result fails.
      super.dispose();
    }
  }

  public DocType docType()
  {
    return DocType.BINARY;
  }

  public boolean getCompareBbb()
  {
    return compareBbb;
  }

  public ContentType originalContentType()
  {
    return ctOriginal;
  }

  public void setCompareBbb(boolean compareBbb)
  {
    this.compareBbb = compareBbb;
  }
}
