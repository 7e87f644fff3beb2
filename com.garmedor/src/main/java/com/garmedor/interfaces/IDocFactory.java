/*
 * Declares a factory, identified by id, that builds the comparison document, each per-role
 * document and the delta model for one kind of content. The constants give the extension point id
 * and the factory ids for folders, text, XML, HTML, images and binary files.
 */
package com.garmedor.interfaces;

import com.garmedor.DeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

public interface IDocFactory
{
	static final String DOC_FACTORY_EXT_POINT_ID      = "com.garmedor.docFactories";
	
	static final String FOLDER_DOC_FACTORY_ID = "com.garmedor.structure.folderDocFactory";
	static final String TEXT_DOC_FACTORY_ID   = "com.garmedor.text.textDocFactory";
	static final String XML_DOC_FACTORY_ID    = "com.garmedor.xml.xmlDocFactory";
	static final String HTML_DOC_FACTORY_ID   = "com.garmedor.html.htmlDocFactory";
	static final String IMAGE_DOC_FACTORY_ID  = "com.garmedor.image.imageDocFactory";
	static final String BIN_DOC_FACTORY_ID    = "com.garmedor.bin.binDocFactory";

	public String id();
	
	public IDeltaDoc createDiffDoc(DeltaDoc.Builder builder);
	public IDoc createDoc(IDeltaDoc ownerDeltaDoc, Role role, IResource resource, ContentType contentType);
	public IDeltaModel createDiffModel(IDeltaDoc deltaDoc);
}
