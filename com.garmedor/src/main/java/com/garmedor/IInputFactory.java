/*
 * Contract for building one input of a given role within a composite input from its I/O parameters
 * and resource, with identifiers for the factory extension point and three known factories.
 */
package com.garmedor;

import com.garmedor.resources.IResource;

public interface IInputFactory {
	public final static String INPUT_FACTORY_EXTENSION_POINT_ID = "com.garmedor.inputFactories";
	public final static String XML_INPUT_FACTORY_ID = "com.garmedor.xml.xmlInputFactory";
	public final static String FOLDER_INPUT_FACTORY_ID = "com.garmedor.structure.folderInputFactory";
	public final static String TEXT_INPUT_FACTORY_ID = "com.garmedor.text.textInputFactory";

	public IInput createInput(ICompositeInput parent, Role role, IOParams ioParam, IResource element);
}
