/*
 * Maps a field of type "i2" or "u2" to a two-byte signed short at the field offset, read with
 * getShort and written with putShort by index. asShort is the single reader and set(short) the
 * single writer; the other getters widen from it, asByte narrows with a check, and the int and
 * long setters check the short range first.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Special Value for "i2" type
 */

class ValueI2 extends Value
{
	
	ValueI2(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		if (!(fdesc.getType().equals("i2") || fdesc.getType().equals("u2"))) {
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not \"i2\"", fielddesc.getName()));
		}
	}

	public byte  asByte() throws CGateException 
	{
		short v = asShort();
		// The value is narrowed only when it fits, so a stored 300 throws ErrorCode.OVERFLOW
		// instead of wrapping to 44.
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE)
			return (byte) v;
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	/**
	 * The read is signed, so bytes holding 0xFFFF give -1.
	 */
	public short asShort() throws CGateException { return this.getData().getShort(fielddesc.getOffset());  }
	public int   asInt() throws CGateException { return asShort();  }
	public long  asLong() throws CGateException { return asShort();  }
	public double asDouble() throws CGateException { return asShort(); }
	/**
	 * Short.toString gives the signed decimal form, for example "-1".
	 */
	public String asString() throws CGateException { return Short.toString(asShort());  }

	public void set(String v) throws CGateException
	{
		// Short.parseShort rejects "40000", so that text gives ErrorCode.INVALID_ARGUMENT and not
		// the range error.
		try {
			set(Short.parseShort(v));
		} catch (NumberFormatException e) {
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}
	public void set(byte v) throws CGateException
	{
		// Every byte fits in a short, so this widening never fails.
		this.set((short)v);
	}
	public void set(short v) throws CGateException
	{
		this.getData().putShort(fielddesc.getOffset(), v);
	}
	public void set(int v) throws CGateException
	{
		// The bounds are -32768..32767; 40000 throws ErrorCode.OVERFLOW rather than wrapping to
		// -25536.
		if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE)
			this.set((short)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public void set(long v) throws CGateException
	{
		// The same check applies for long, so 70000 is rejected.
		if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE)
			this.set((short)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
}
