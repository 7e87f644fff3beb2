package com.garmedor.bin.internal;

import com.garmedor.Doc;
import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/**
 * Document for one side of a binary comparison; it adds nothing to Doc except reporting its type
 * as BINARY.
 */
public final class BinDoc extends Doc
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
}
