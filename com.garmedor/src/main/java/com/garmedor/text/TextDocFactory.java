package com.garmedor.text;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/**
 * Factory of text comparisons, registered as com.garmedor.text.textDocFactory: text delta
 * documents, their per-side text documents and the text delta model.
 */
public class TextDocFactory extends DocFactory {

  @Override
  public TextDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
    return new TextDeltaDoc(builder);
  }

  @Override
  public IDoc createDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType) {
    return new TextDoc(dDoc, role, resource, cType);
  }

  @Override
  public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
    return new TextDeltaModel(dDoc);
  }

  @Override
  public String id() {
    return TEXT_DOC_FACTORY_ID;
  }
}
