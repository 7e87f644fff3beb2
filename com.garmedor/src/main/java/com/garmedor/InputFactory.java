/*
 * Finds the input factories registered under one extension id for the URIs of three IOParams, and
 * falls back to a fixed folder or text factory when none match. When several match, the text
 * factory is moved to the front. equals and hashCode depend only on the concrete class, so
 * instances of the same factory class are interchangeable.
 */
package com.garmedor;

import com.garmedor.resources.IResource;
import com.norvabex.FactoryFinder;
import com.norvabex.util.ArrayHelper;

/**
 * Base implementation for {@link IInputFactory}
 * 
 */
public abstract class InputFactory implements IInputFactory {

	public static IInputFactory[] getInputFactories(final IOParams[] params,
			final InputType type, final IResource[] resources,
			final boolean validate) {
		// params must hold at least three elements.
		final IInputFactory[] factories = findFactories(new String[] {
				params[0].getUri(), params[1].getUri(),
				params[2].getUri() }, resources, validate);
		if (factories.length <= 0) {
			// The fallback choice depends only on type: FOLDER picks the folder factory, and any
			// other type picks the text factory.
			final String id = type == InputType.FOLDER ? "com.garmedor.structure.folderInputFactory"
					: "com.garmedor.text.textInputFactory";
			return new IInputFactory[] { getFactory(id) };
		}
		final IInputFactory textFactory = getFactory("com.garmedor.text.textInputFactory");
		final int index = ArrayHelper.indexOf(factories, textFactory);
		// Index 0 needs no move, and -1 means absent. For example, [A, B, T] becomes [T, B, A].
		if (index > 0) {
			final IInputFactory temp = factories[0];
			factories[0] = factories[index];
			factories[index] = temp;
		}
		return factories;
	}

	private static IInputFactory[] findFactories(final Object[] params,
			final Object[] resources, final boolean validate) {
		final Object[] factories = FactoryFinder.getFactories(
				"com.garmedor.inputFactories", params, resources,
				validate);
		final IInputFactory[] temp = new IInputFactory[factories.length];
		// Copies into a typed array because FactoryFinder returns Object[].
		System.arraycopy(factories, 0, temp, 0, factories.length);
		return temp;
	}

	public static IInputFactory getFactory(final String id) {
		return (IInputFactory) FactoryFinder.getFactory(
				"com.garmedor.inputFactories", id);
	}

	@Override
	public boolean equals(final Object obj) {
		// Any two instances of the same concrete class are equal, whatever their state.
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

}
