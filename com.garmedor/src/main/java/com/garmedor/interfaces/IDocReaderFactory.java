package com.garmedor.interfaces;

public interface IDocReaderFactory {
	
	/**
	 * Extension point ID under which reader factories are contributed.
	 */
	public static final String DOC_READER_FACTORY_EXTENSION_POINT_ID = "com.garmedor.readerFactories";
	
	public static final String COMPOUND_DOC_READER_FACTORY_ID = "com.garmedor.vfs.compoundDocReaderFactory";
	
	/**
	 * Creates and returns a new reader corresponding to the factory implementation.
	 * 
	 * @return the created reader
	 */
	ICompoundDocReader createReader();

}
