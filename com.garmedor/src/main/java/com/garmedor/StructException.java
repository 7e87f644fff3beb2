package com.garmedor;

//=== StructException ======================================================================
/**
 * Thrown for a failure of a structure or one of its elements.
 *
 */
public class StructException extends java.lang.Exception
{
	/**
	 * Keep this value stable so serialized instances stay compatible.
	 */
	private static final long	serialVersionUID	= 6075287064960221160L;

	/** The structure whose {@link IStructElement} threw or caused
	 * this exception.
	 */
	private IStruct struct;

	/** The enclosed {@link IStructElement} that threw or caused this exception. */
	private IStructElement structElement;

	public
	StructException()
	{}

	public
	StructException(IStruct struct, IStructElement structElement)
	{
		this.struct = struct;
		this.structElement = structElement;
	}

	public
	StructException(IStruct structure, IStructElement structureElement, Throwable cause)
	{
		super(cause);
		this.struct = structure;
		this.structElement = structureElement;
	}

	/**
	 * struct stays null here. getStructure() returns null for this and the message- or cause-only
	 * constructors.
	 */
	public
	StructException(String message, IStructElement structureElement)
	{
		super(message);
		this.structElement = structureElement;
	}

	public
	StructException(String message)
	{
		super(message);
	}

	public
	StructException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public
	StructException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * May be null depending on which constructor was used.
	 */
	public IStruct
	getStructure()
	{
		return struct;
	}

	/**
	 * May be null when the exception was built from only a message or cause.
	 */
	public IStructElement
	getStructureElement()
	{
		return structElement;
	}
}
