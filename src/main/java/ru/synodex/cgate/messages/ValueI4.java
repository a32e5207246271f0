/*
 * Maps a field of type "i4" or "u4" to a four-byte signed int at the field offset, read with
 * getInt and written with putInt by index. asInt is the single reader and set(int) the single
 * writer; the narrowing getters and set(long) check the target range and throw ErrorCode.OVERFLOW
 * instead of wrapping.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Special Value for "i4" type
 */

class ValueI4 extends Value
{
	ValueI4(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		// Only these two exact type names are accepted; "i8" and the like fail with
		// ErrorCode.INTERNAL.
		if (!(fdesc.getType().equals("i4") || fdesc.getType().equals("u4"))) {
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not \"i4\"", fielddesc.getName()));
		}
	}

	public byte asByte() throws CGateException 
	{ 
		// The value is narrowed only when it fits, so a stored 200 throws ErrorCode.OVERFLOW
		// instead of wrapping.
		int  v = asInt();
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE) 
			return (byte)v;
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public short asShort() throws CGateException 
	{ 
		int  v = asInt();
		// Values outside -32768..32767 throw ErrorCode.OVERFLOW. For example, 70000 would otherwise
		// wrap to 4464.
		if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE) 
			return (short)v;
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public int  asInt() throws CGateException { return this.getData().getInt(fielddesc.getOffset());  }
	public long  asLong() throws CGateException { return asInt();  }
	/**
	 * Every int fits in a double exactly, so no rounding occurs.
	 */
	public double asDouble() throws CGateException { return asInt();  }
	public String asString() throws CGateException { return Integer.toString(asInt());  }

	public void set(String v) throws CGateException
	{
		// Integer.parseInt rejects text beyond the int range, so that text gives
		// ErrorCode.INVALID_ARGUMENT.
		try {
			set(Integer.parseInt(v));
		} catch (NumberFormatException e) {
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}
	/**
	 * Widening from byte or short never loses value, so these setters need no check.
	 */
	public void set(byte v) throws CGateException { this.set((int)v); }
	public void set(short v) throws CGateException { this.set((int)v); }
	public void set(int v) throws CGateException { this.getData().putInt(fielddesc.getOffset(), v); }
	public void set(long v) throws CGateException
	{
		// A long such as 3000000000 is outside -2147483648..2147483647 and throws instead of
		// wrapping to -1294967296.
		if (Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE)
			this.set((int)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}

} // ValueI4
