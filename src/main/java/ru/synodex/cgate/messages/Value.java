/*
 * Maps one scheme field onto the byte buffer of the message that owns it: the FieldDesc gives the
 * field's name for errors, its offset and size for raw byte access, and its type code for get().
 * Typed subclasses override the accessors that fit their type, and get() picks one accessor from
 * the type code, so it returns a value only when that accessor is overridden. All reads and writes
 * move the position of the parent's buffer, which every Value of the same message shares, so no
 * Value may assume where that position is.
 */
package ru.synodex.cgate.messages;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.ZBlock;

/**
 * Base field accessor. Every typed conversion throws CGateException unless a subclass overrides
 * it. Only asBytes and set(byte[]) work for any field type.
 */
public class Value {
	/**
	 * The buffer is looked up through this reference on every access, never cached in the Value.
	 */
	protected Message parent;
	/**
	 * Supplies the name used in every error message, the offset and size for asBytes and
	 * set(byte[]), and the type code that get() branches on.
	 */
	protected FieldDesc fielddesc;

	/**
	 * Neither argument is checked here; a null fielddesc fails only when a method first reads it.
	 */
	Value(Message parent, FieldDesc fielddesc) {
		this.parent = parent;
		this.fielddesc = fielddesc;
	}

	/**
	 * Reads the parent's buffer on each call, so a later setData on the parent is seen here.
	 */
	protected ByteBuffer getData() {
		return parent.getData();
	}

	public FieldDesc getFieldDesc() {
		return this.fielddesc;
	}

	public byte asByte() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as byte", fielddesc.getName()));
	}

	public short asShort() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as short", fielddesc.getName()));
	}

	public int asInt() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as int", fielddesc.getName()));
	}

	public long asLong() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as long", fielddesc.getName()));
	}
	
	public double asDouble() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as double", fielddesc.getName()));
	}

	public byte[] asBytes() throws CGateException {
		// A field size of 0 yields an empty array.
		byte[] val = new byte[fielddesc.getSize()];
		// Relative get after an absolute position: each call leaves the shared buffer position
		// just past this field.
		this.getData().position(fielddesc.getOffset());
		// If fewer than getSize() bytes remain after the offset, ByteBuffer throws
		// BufferUnderflowException, which is not caught.
		this.getData().get(val);
		return val;
	}

	public String asString() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as string", fielddesc.getName()));
	}

	public Date asDate() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as Date", fielddesc.getName()));
	}

	public BigDecimal asBigDecimal() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as BigDecimal", fielddesc.getName()));
	}
	
	public void set(String val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from String", fielddesc.getName()));
	}

	public void set(byte val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from byte", fielddesc.getName()));
	}

	public void set(short val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from short", fielddesc.getName()));
	}

	public void set(int val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from int", fielddesc.getName()));
	}

	public void set(long val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from long", fielddesc.getName()));
	}
	
	public void set(BigDecimal val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from BigDecimal", fielddesc.getName()));
	}
	
	public void set(long mantissa, byte scale) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from long and scale", fielddesc.getName()));
	}
	
	public void set(double val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from double", fielddesc.getName()));
	}
	
	public void set(Date val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from Date", fielddesc.getName()));
	}

	public ZBlock asZBlock() throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't cast field \"%s\" as ZBlock", fielddesc.getName()));
	}

	public void set(ZBlock val) throws CGateException {
		throw new CGateException(ErrorCode.UNSUPPORTED, String.format("Can't set field \"%s\" from ZBlock", fielddesc.getName()));
	}

	public void set(byte[] bytes) throws CGateException {
		// The length must equal the field size exactly, and a null array throws
		// NullPointerException.
		if (bytes.length != fielddesc.getSize()) {
			throw new CGateException(ErrorCode.OVERFLOW, String.format("Can't set field \"%s\" from byte[] - sizes do not match", fielddesc.getName()));
		} else {
			this.getData().position(fielddesc.getOffset());
			// A field running past the buffer's limit throws BufferOverflowException, and a
			// read-only buffer throws ReadOnlyBufferException.
			this.getData().put(bytes);
		}
	}
	
	public Object get() throws CGateException {
		// Exact matches are tried first, so an empty type string passes all of them and then
		// throws StringIndexOutOfBoundsException at the first charAt(0).
		final String type = getFieldDesc().getType();
		
		// Each unsigned type is read through the next wider accessor, so u1 255 fits a short. u8
		// has no wider primitive and stays long.
		if (type.equals("i1")) {
			return asByte();			
		} else if (type.equals("u1")) {
			return asShort();
		} else if (type.equals("i2")) {
			return asShort();
		} else if (type.equals("u2")) {
			return asInt();
		} else if (type.equals("i4")) {
			return asInt();
		} else if (type.equals("u4")) {
			return asLong();
		} else if (type.equals("i8")) {
			return asLong();
		} else if (type.equals("u8")) {
			return asLong();
		} else if (type.charAt(0) == 'c') {
			// Both string kinds match by first letter only, so c7 and w5 land here whatever their
			// length.
			return asString();
		} else if (type.charAt(0) == 'w') {
			return asString();
		} else if (type.charAt(0) == 'd') {
			// Both d and s types come back as BigDecimal, matching makeValue, which builds
			// ValueBCD for both.
			return asBigDecimal();
		} else if (type.charAt(0) == 's') {
			return asBigDecimal();
		} else if (type.equals("t")) {
			return asDate();
		} else if (type.charAt(0) == 'b') {
			// Any type starting with b comes here, whether or not the field describes a nested
			// message.
			return asBytes();
		} else if (type.equals("f")) {
			return asDouble();
		} else {
			// Type codes z and a, which makeValue accepts, also reach this branch, so get() throws
			// for them.
			throw new CGateException(ErrorCode.UNSUPPORTED, "Unknown type: " + type);			
		}
	}
	
	/**
	 * This base class has no subfields, so lookup always throws here.
	 */
	public Value getField(String name) throws CGateException {
		// The message names the requested subfield, not this field.
		throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"M\"", name));		
	}
}
