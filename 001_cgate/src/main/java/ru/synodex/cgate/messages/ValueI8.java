/*
 * Maps a message field of type "i8" or "u8" to an eight-byte long in the message data, read with
 * getLong and written with putLong at the field offset, both of which take an explicit index.
 * Every getter goes through asLong, and every setter ends in set(long), so the narrowing checks
 * live only in the getters.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.FieldDesc;

/**
 * Special Value for "i8" type
 */

class ValueI8 extends Value
{
	

	ValueI8(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		// Only the exact type strings "i8" and "u8" pass; anything else fails construction with
		// code 131072.
		if (!(fdesc.getType().equals("i8") || fdesc.getType().equals("u8"))) {
			throw new CGateException(131072,String.format("Field \"%s\" is not \"i8\"", fielddesc.getName()));
		}
	}

	public byte asByte() throws CGateException 
	{ 
		long v = asLong();
		// Narrowing happens only within -128..127, so a stored 300 throws 131080 rather than
		// wrapping to 44.
		if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE) 
			return (byte)v;
		else
			throw new CGateException(131080,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public short asShort() throws CGateException 
	{ 
		long v = asLong();
		if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE) 
			return (short)v;
		else
			throw new CGateException(131080,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public int  asInt() throws CGateException 
	{ 
		long v = asLong();
		if (Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE) 
			return (int)v;
		else
			throw new CGateException(131080,String.format("Too large value for \"%s\"", fielddesc.getName()));
	}
	public long asLong() throws CGateException { return this.getData().getLong(fielddesc.getOffset());  }
	/**
	 * Longs beyond 2^53 in magnitude are rounded to the nearest double here.
	 */
	public double asDouble() throws CGateException { return asLong();  }
	public String asString() throws CGateException { return Long.toString(asLong());  }

	public void set(String v) throws CGateException
	{
		try {
			set(Long.parseLong(v));
		} catch (NumberFormatException e) {
			// Text outside the long range, such as "9223372036854775808", also ends up here.
			throw new CGateException(131073,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}
	public void set(byte v) throws CGateException { this.set((long)v); }
	public void set(short v) throws CGateException { this.set((long)v); }
	public void set(int v) throws CGateException { this.set((long)v); }
	public void set(long v) throws CGateException { this.getData().putLong(fielddesc.getOffset(), v); }
	
}; // ValueI8
