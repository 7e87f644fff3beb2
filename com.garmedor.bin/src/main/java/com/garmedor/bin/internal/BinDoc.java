package com.garmedor.bin.internal;

import com.garmedor.Doc;
import com.garmedor.DocType;
import com.garmedor.IPersistable;
import com.garmedor.SaveAs;
import com.garmedor.UriInfo;
import com.garmedor.bin.data.BinaryDocument;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Document for one side of a binary comparison. Its byte edits live in the comparison's edit
 * document for its role; it reports them as modified and saves them, as a text side does its text.
 */
public final class BinDoc extends Doc implements IPersistable
{
   public BinDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType)
   {
      super(dDoc, role, resource, cType);
   }

   @Override
   public DocType docType()
   {
      return DocType.BINARY;
   }

   /** The sides load together: the comparison re-reads its files. */
   @Override
   public void doLoad(String filePath, IProgressMonitor progressMonitor)
   {
      ((BinDeltaDoc)deltaDoc()).reloadFromDisk();
   }

   /** Writes this side's byte edits into its file. */
   @Override
   public boolean doSave(IProgressMonitor monitor) throws IOException
   {
      ((BinDeltaDoc)deltaDoc()).saveEdits(role());
      return true;
   }

   /** Byte edits are written in place only (same length), so another target is not written. */
   @Override
   public boolean doSave(UriInfo uriInfo, IProgressMonitor monitor) throws IOException
   {
      return false;
   }

   @Override
   public boolean doSaveAs(SaveAs saveas) throws IOException
   {
      return false;
   }

   @Override
   public boolean isModified()
   {
      BinaryDocument editDoc = ((BinDeltaDoc)deltaDoc()).editDocument(role());
      return editDoc != null && editDoc.isDirty();
   }

   /** The edit document holds the state; this tells listeners (the editor's dirty mark, Save) that it changed. */
   @Override
   public void setModified(boolean isModified)
   {
      firePropertyChanged("MODIFIED", !isModified, isModified);
   }
}
