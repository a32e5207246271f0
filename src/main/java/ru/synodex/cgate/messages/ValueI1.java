/*
 * Maps a field of type "i1" or "u1" to a single signed byte at the field offset, using indexed get
 * and put. The wider getters sign-extend asByte, and the wider setters range-check against
 * -128..127 before narrowing to set(byte), the only method that writes.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 *  Special Value for "i1" type
 */
 
class ValueI1 extends Value
{
	ValueI1(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		if (!(fdesc.getType().equals("i1") || fdesc.getType().equals("u1"))) {
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not \"i1\"", fielddesc.getName()));
		}
	}

	/**
	 * The byte is signed, so a stored 0xFF reads as -1 here and from every wider getter.
	 */
	public byte asByte() throws CGateException { return this.getData().get(fielddesc.getOffset());  }
	public short asShort() throws CGateException { return asByte();  }
	public int   asInt() throws CGateException { return asByte();  }
	public long  asLong() throws CGateException { return asByte();  }
	public double asDouble() throws CGateException { return asByte();  }
	/**
	 * Byte.toString gives the signed form, for example "-1" for 0xFF.
	 */
	public String asString() throws CGateException { return Byte.toString(asByte());  }

	public void set(String v) throws CGateException
	{
		// Byte.parseByte rejects out-of-range text such as "200", so that text gives
		// ErrorCode.INVALID_ARGUMENT rather than ErrorCode.OVERFLOW.
		try {
			set(Byte.parseByte(v));
		} catch (NumberFormatException e) {
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}
	public void set(byte v) throws CGateException
	{
		this.getData().put(this.fielddesc.getOffset(), v);
	}
	public void set(short v) throws CGateException
	{
		// 200 fails this check and throws ErrorCode.OVERFLOW; -128 passes and is stored unchanged.
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE)
			this.set((byte)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public void set(int v) throws CGateException
	{
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE)
			this.set((byte)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public void set(long v) throws CGateException
	{
		// The same bounds apply to long, so 4294967296 is rejected instead of wrapping to 0.
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE)
			this.set((byte)v);
		else
			throw new CGateException(ErrorCode.OVERFLOW,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}

}; // ValueI1
