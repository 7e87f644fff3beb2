/*
 * Supplies the framework's binary comparison objects: a BinDeltaModel for the comparison, a
 * BinDeltaDoc built from the framework's builder, and one BinDoc per side for each role. Each
 * create method returns a new instance. The id method returns the fixed string that identifies
 * this factory.
 */
package com.garmedor.bin.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

public final class BinDocFactory extends DocFactory
{
   /* (non-Javadoc)
    * @see com.garmedor.DocFactory#createDiffModel(com.garmedor.interfaces.IDeltaDoc)
    */
   @Override
   public IDeltaModel createDiffModel(IDeltaDoc dDoc)
   {
      return new BinDeltaModel(dDoc);
   }

   /* (non-Javadoc)
    * @see com.garmedor.DocFactory#createDiffDoc(com.garmedor.DeltaDoc.Builder)
    */
   @Override
   public BinDeltaDoc createDiffDoc(DeltaDoc.Builder builder)
   {
      BinViewerDebug.log("BinDocFactory: createDiffDoc");
      // The builder goes through unchanged. The log line is written only when info logging is
      // enabled for BinViewerDebug.
      return new BinDeltaDoc(builder);
   }

   /* (non-Javadoc)
    * @see com.garmedor.DocFactory#createDoc(com.garmedor.interfaces.IDeltaDoc, com.garmedor.script.Role, com.garmedor.resources.IResource, com.norvabex.io.ContentType)
    */
   @Override
   public IDoc createDoc(
         IDeltaDoc   dDoc,
         Role        role,
         IResource   resource,
         ContentType cType)
   {
      return new BinDoc(dDoc, role, resource, cType);
   }

   /* (non-Javadoc)
    * @see com.norvabex.Factory#id()
    */
   @Override
   public String id()
   {
      return "com.garmedor.bin.binDocFactory";
   }
}
