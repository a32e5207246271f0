/*
 * Stores a field of type "f" as an eight-byte double at the field offset, using indexed getDouble
 * and putDouble so the buffer position is not moved. All integer setters widen to double and end
 * in set(double).
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Special Value for "f" type
 */

class ValueF extends Value
{
	

	ValueF(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		// Only an exact match is accepted; "f" with any suffix is rejected.
		if (! fdesc.getType().equals("f"))
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not \"f\"", fielddesc.getName()));
	}

	public double asDouble() throws CGateException
	{
		return this.getData().getDouble(fielddesc.getOffset());
	}
	public String asString() throws CGateException
	{
		return Double.toString(asDouble());
	}

	public void set(String v) throws CGateException
	{
		try {
			set(Double.parseDouble(v));
		} catch (NumberFormatException e) {
			// Double.parseDouble also accepts "NaN" and "Infinity", so those are stored rather
			// than rejected.
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}
	public void set(byte v) throws CGateException { set((double)v); }

	public void set(short v) throws CGateException { set((double)v); }

	public void set(int v) throws CGateException { set((double)v); }

	/**
	 * Longs beyond 2^53 in magnitude are rounded when widened.
	 */
	public void set(long v) throws CGateException { set((double)v); }

	public void set(double v) throws CGateException
	{
		this.getData().putDouble(fielddesc.getOffset(), v);
	}

	
} // ValueF
