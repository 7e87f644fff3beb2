/*
 * Declares a factory that creates compound document readers, plus dotted identifiers for its
 * extension point and compound reader factory.
 */
package com.garmedor;

public interface IDocReaderFactory
{
	public static final String DOC_READER_FACTORY_EXTENSION_POINT_ID = "com.garmedor" + '.' + "readerFactories";
	
	public static final String COMPOUND_DOC_READER_FACTORY_ID = "com.garmedor" + '.' + "vfs" + '.' + "compoundDocReaderFactory";
	
	public ICompoundDocReader createReader();
}
