/*
 * Reads and writes a field of a "d" or "s" type as a decimal through the P2TypeParser and
 * P2TypeComposer helpers. Unlike the fixed-width values, these helpers get the buffer rather than
 * an offset, so every method that touches the buffer first moves its position to the field offset,
 * and the position stays changed afterwards. The setters pass the field type so the composer can
 * lay the number out for that type.
 */
package ru.synodex.cgate.messages;

import java.math.BigDecimal;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;
import ru.synodex.cgate.impl.CGateImpl;

/**
 * Value class for BCD values
 */
public class ValueBCD extends Value
{

	ValueBCD(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		// Only the first character of the type is checked, so any type string starting with 'd' or
		// 's' passes.
		if (fdesc.getType().charAt(0) != 'd' && fdesc.getType().charAt(0) != 's')
			throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not BCD", fielddesc.getName()));
	}

	public long asLong() throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		return P2TypeParser.parseBCDAsLong(this.getData());
	}

	public byte scale() 
	{
		this.getData().position(fielddesc.getOffset());
		return P2TypeParser.parseBCDAsScale(this.getData());
	}
	public double asDouble() throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		// Scale and digits are parsed one after the other after a single positioning.
		byte scale = P2TypeParser.parseBCDAsScale(this.getData());
		long  value = P2TypeParser.parseBCDAsLong(this.getData());
		// With scale 2 and value 12345 the result is 12345 / 10^2 = 123.45; scale 0 skips the
		// division.
		if (scale == 0) {
			return value;
		} else {
			return value / Math.pow(10.0, scale);
		}
	}

	public BigDecimal asBigDecimal() throws CGateException {
		this.getData().position(fielddesc.getOffset());
		return P2TypeParser.parseBCDAsBigDecimal(this.getData());
	}

	public String asString() throws CGateException {
		this.getData().position(fielddesc.getOffset());
		return CGateImpl.getstr(fielddesc.getType(), this.getData());
	}

	public void set(String v) throws CGateException {
		try {
			set(new BigDecimal(v));
		} catch (NumberFormatException e) {
			// A malformed string becomes code ErrorCode.INVALID_ARGUMENT, and the
			// NumberFormatException is not kept as the cause.
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}

	public void set(BigDecimal v) throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		P2TypeComposer.composeBigDecimalAsBCD(this.getData(), fielddesc.getType(), v);
	}

	public void set(long v) throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		// Behaves the same as set(v, (byte)0).
		P2TypeComposer.composeLongAsBCD(this.getData(),fielddesc.getType(), v,(byte)0);
	}

	public void set(long n,byte l)  throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		P2TypeComposer.composeLongAsBCD(this.getData(), fielddesc.getType(), n,l);
	}
	

	public void set(double v) throws CGateException
	{
		// new BigDecimal(double) keeps the exact binary value, so 0.1 arrives as
		// 0.1000000000000000055511151231257827021181583404541015625, not 0.1.
		this.set(new BigDecimal(v));
	}

};
