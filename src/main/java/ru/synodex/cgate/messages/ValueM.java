/*
 * Wraps a field whose type starts with "b" and has a non-null message type, building the
 * superclass on msg.subMessage(fdesc) rather than on msg; getField resolves names through parent.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Special Value for "M" type
 */
public class ValueM extends Value
{
	protected String structName;

	// Constructor
	ValueM(AbstractDataMessage msg, FieldDesc fdesc) throws CGateException
	{
		super(msg.subMessage(fdesc),fdesc);
		if (! (fdesc.getType().startsWith("b") && fdesc.getTypeMsg()!=null))
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not \"M\"", fielddesc.getName()));
	}

	public Value getField(String field) throws CGateException
	{
		// Throws ClassCastException if parent is not an AbstractDataMessage.
		return ((AbstractDataMessage)parent).getField(field);
		
	}
} // ValueM
