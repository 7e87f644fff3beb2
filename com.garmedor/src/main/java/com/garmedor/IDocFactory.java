/*
 * Declares a factory that first builds a diff document from a builder and then turns that diff
 * document into a document for one role, URI info, resource and content type. It also holds the
 * dotted identifiers under which such factories and the known factories are named.
 */
package com.garmedor;

import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.norvabex.io.ContentType;

public interface IDocFactory
{
	public IDiffDoc createDiffDoc(final DiffDoc.Builder builder);
	public IDoc createDoc(final IDiffDoc diffDoc, final Role role, final UriInfo uriInfo, final IResource res, final ContentType ct);
	/**
	 * Identifier of this factory; the constants below are formed the same way, as dot-joined
	 * segments starting with the package name.
	 */
	public String id();
	
	public static final String DOC_FACTORY_EXT_POINT_ID = "com.garmedor" + '.' + "docFactories";
	
	public static final String VFS_RESOURCE_FACTORY_ID = "com.garmedor" + '.' + "vfs" + '.' + "vfsResourceFactory";
	
	public static final String FOLDER_DOC_FACTORY_ID = "com.garmedor" + '.' + "structure" + '.' + "folderDocFactory";
	
	public static final String TEXT_DOC_FACTORY_ID = "com.garmedor" + '.' + "text" + '.' + "textDocFactory";
	
	public static final String IMAGE_DOC_FACTORY_ID = "com.garmedor" + '.' + "image" + '.' + "imageDocFactory";
	
	public static final String BIN_DOC_FACTORY_ID = "com.garmedor" + '.' + "bin" + '.' + "binDocFactory";
	
	public static final String HTML_DOC_FACTORY_ID = "com.garmedor" + '.' + "html" + '.' + "htmlDocFactory";
	
	public static final String XML_DOC_FACTORY_ID = "com.garmedor" + '.' + "xml" + '.' + "xmlDocFactory";
}
