/*
 * Single-byte character field of type "a", read and written at the field's offset in the parent
 * message's buffer.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

public class ValueA extends Value {

	ValueA(Message parent, FieldDesc fielddesc) throws CGateException {
		super(parent, fielddesc);
		// Rejects any descriptor whose type is not exactly "a", so makeValue never pairs this
		// class with another type.
		if (!fielddesc.getType().equals("a"))
			throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"a\"", this.fielddesc.getName()));
	}

	public byte asByte() throws CGateException {
		return this.getData().get(fielddesc.getOffset());
	}

	public String asString() throws CGateException {
		// Gives the character, so byte 65 yields "A", as set(String) takes it.
		return String.valueOf((char) (this.asByte() & 0xff));
	}

	public void set(byte b) throws CGateException {
		this.getData().put(fielddesc.getOffset(), b);
	}

	public void set(String string) throws CGateException {
		// The string must be exactly one character long. A null string throws
		// NullPointerException.
		if (string.length() != 1)
			throw new CGateException(ErrorCode.INVALID_ARGUMENT, String.format("String \"%1$s\" may not be interpreted as 'a' value", string));
		char ch = string.charAt(0);
		byte b = (byte)ch;

		// Only chars 0 to 127 pass, e.g. 233 becomes byte -23 and widens back to 0xFFE9, so it is
		// rejected. asString still reads 128 to 255 written by set(byte).
		if (ch != (char)b)
			throw new CGateException(ErrorCode.INVALID_ARGUMENT, String.format("Character \"%1$c\" may not be interpreted as 'a' value", ch));
		
		this.getData().put(fielddesc.getOffset(), b);
	}
}
