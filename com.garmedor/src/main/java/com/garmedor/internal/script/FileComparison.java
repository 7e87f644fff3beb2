/*
 * Adds saving to comparisons whose sides are single documents. save turns a path string into a
 * UriInfo, or into null when the string is empty, and passes it to saveEx. saveEx falls back to
 * the URI already recorded for the role when none is given, then saves the role's document at
 * index 0 of the delta document to that URI. saveAll saves each role's document through the
 * one-argument doSave, which takes no target URI. In both methods a document that is not
 * IPersistable is skipped without error.
 */
package com.garmedor.internal.script;

import com.garmedor.IPersistable;
import com.garmedor.Relation;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.ProgressListener;
import com.garmedor.script.Role;
import com.garmedor.script.UriInfo;
import com.norvabex.StringUtil;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Describes file-based comparisons.
 */
public abstract class FileComparison extends Comparison
      implements com.garmedor.script.FileComparison {
   //==============================================================================================
   public FileComparison(UUID documentId, ComparisonListener onComparisonFinished) {
      super(documentId, onComparisonFinished);
   }

   //==============================================================================================
   @Override
   public void save(Role role, String pathname, ProgressListener progressListener)
         throws IOException {
      saveEx(role, StringUtil.isEmpty(pathname) ? null : new UriInfo(pathname), progressListener);
   }

   //==============================================================================================
   @Override
   public void saveAll(ProgressListener progressListener) throws IOException {
      // Relation.roles picks the role set from whether the comparison is three-way, so a three-way
      // comparison saves one more document than a two-way one.
      Set<Role> roles = Relation.roles(isThreeWay());
      for (Role role : roles) {
         IDoc doc = deltaDoc().doc(0, role);
         if (doc instanceof IPersistable)
            ((IPersistable) doc).doSave(null/*progressMeter*/);
      }
   }

   //==============================================================================================
   @Override
   public void saveEx(Role role, UriInfo uriInfo, ProgressListener progressListener)
         throws IOException {
      if (role == null)
         throw new NullPointerException("'role' cannot be null.");
      // An empty target is accepted only if the comparison already holds a non-empty URI for this
      // role, found by using role.toInt() as an index into getUriInfos().
      if (uriInfo == null || StringUtil.isEmpty(uriInfo.getUri())) {
         UriInfo[] uriInfos = getUriInfos();
         UriInfo uriInfo_ = uriInfos[role.toInt()];
         if (uriInfo_ == null || StringUtil.isEmpty(uriInfo_.getUri()))
            throw new IllegalArgumentException("'uriInfo.uri' cannot be empty.");
      }

      // The substitution is done again here because the checked fallback was kept in a local
      // inside the block above.
      if (uriInfo == null || StringUtil.isEmpty(uriInfo.getUri()))
         uriInfo = getUriInfos()[role.toInt()];

      IDoc doc = deltaDoc().doc(0, role);
      // A document that is not IPersistable is ignored, so the method returns normally without
      // writing anything.
      if (doc instanceof IPersistable)
         ((IPersistable) doc).doSave(UriInfoUtil.fromScript(uriInfo),
                                     null/*progressMeter*/);
   }

   //==============================================================================================
}
