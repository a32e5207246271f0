/*
 * Reads back the layout P2TypeComposer writes. Each parse method consumes one field at the current
 * position and advances past it, so fields must be parsed in the order they were laid out.
 * parseU2, and so parseTimeAsLong, realign to even offsets exactly as the composer does, keeping
 * both sides at the same offsets.
 */
package ru.synodex.cgate;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class P2TypeParser {
	private static Charset charset = Charset.defaultCharset();

	/**
	 * Get charset that is used by methods of this class
	 *
	 * @return Current charset
	 */
	public static Charset getCharset() {
		return charset;
	}

	/**
	 * Set charset that is used by methods of this class
	 *
	 * @param charset
	 *            New charset to be set (must be supported by the this platform)
	 */
	public static void setCharset(String charset) {
		if (Charset.isSupported(charset))
			P2TypeParser.charset = Charset.forName(charset);
		else
			throw new CGateRuntimeException("Charset is not supported: " + charset);
	}

	/**
	 * If fewer than len bytes remain, ByteBuffer.get raises BufferUnderflowException unwrapped;
	 * parseB wraps it.
	 */
	public static byte[] parseBytes(final ByteBuffer buf, final int len) {
		final byte[] temp = new byte[len];
		buf.get(temp);
		return temp;
	}
	
	// CHECKSTYLE:OFF
	public static short parseU1(final ByteBuffer buf){
		try {
			return (short)(buf.get() & 0xff);
		} catch(Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static int parseU2(final ByteBuffer buf) {
		try {
			P2BinaryUtils.align(buf, 2);
			return buf.getShort() & 0xffff;
		} catch(Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static BigDecimal parseBCDAsBigDecimal(final ByteBuffer buf) {
		try {
			BigDecimal temp = BigDecimal.ZERO;
			// The header holds scale, then precision, and the precision byte is read inside the
			// next call.
			final byte scale = buf.get();
 
			final int size = P2BinaryUtils.P2BCDIISIZETF(P2BinaryUtils.P2BCDIIMAKETYPE(buf.get(), scale)) - 2;
			final byte[] data = parseBytes(buf, size);
			
			// pow is each digit byte's place relative to the last integer byte. d16.5 has 9 digit
			// bytes and 3 fraction bytes, so pow runs from 5 down to 0 over the integer part and
			// from -1 to -3 over the fraction.
			int pow = size - (scale / 2 + scale % 2) - 1;
			int pos = 0;
			// The composer set this bit on the first digit byte, so it is cleared before the byte
			// is summed as a digit pair.
			final boolean negative = (data[pos] & P2BinaryUtils.NEGATE_CONST) == P2BinaryUtils.NEGATE_CONST; 
			if(negative)
				data[pos] = (byte) (data[pos] ^ P2BinaryUtils.NEGATE_CONST);
			while(pos < size){
				if (data[pos] != 0)
					temp = temp.add(P2BinaryDecimalUtils.getTenPowDecimal(pow, data[pos]));
				pow--;
				pos++;
			}
			return (negative) ? temp.negate() : temp;
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}

	/**
	 * Absolute get: the scale byte of the next decimal field is returned without moving the
	 * position, so this can be called before parseBCDAsLong.
	 */
	public static byte parseBCDAsScale(final ByteBuffer buf) {
		try {
			return buf.get(buf.position());
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static long parseBCDAsLong(final ByteBuffer buf) {
		 long temp;
		 boolean negative;
		 try {
			 temp = 0L;
			 final byte bs = buf.get();

			 final int size = P2BinaryUtils.P2BCDIISIZETF(P2BinaryUtils.P2BCDIIMAKETYPE(buf.get(), bs)) - 2;
			 final byte[] data = parseBytes(buf, size);

			 // Every digit byte is treated as an integer place, which gives the unscaled value.
			 int pow = size - 1;
			 int pos = 0;
			 negative = (data[pos] & P2BinaryUtils.NEGATE_CONST) == P2BinaryUtils.NEGATE_CONST;
			 if (negative)
				 data[pos] = (byte)(data[pos] ^ P2BinaryUtils.NEGATE_CONST);
			 while(pos < size){
				 if (data[pos]!=0)
					 temp+=P2BinaryDecimalUtils.getTenPowLong(pow, data[pos]);
				 pow--;
				 pos++;
			 }
			 // With an odd scale the last fraction byte carries one filler zero in its units
			 // place. 123.45 in d16.5 stores 45 00 00, six fraction digits for scale 5, so
			 // dividing by 10 drops the extra one.
			 if (bs % 2 != 0)
				 temp = temp / 10;
		 } catch (Exception e){
			 throw new CGateRuntimeException(e);
		 }
		 return (negative) ? temp * (-1) : temp;
	}
	
	public static String parseCXX(final ByteBuffer buf, final int len){
		try{
			// Bounds are checked against the buffer's capacity. The position then moves len + 1
			// bytes to skip the terminator, but no further than capacity - 1: with capacity 10,
			// position 4 and len 5 it stops at 9.
			final int size = buf.capacity();
			final int pos = buf.position();
			if( len > (size - pos)) 
				throw new CGateRuntimeException("ParseCXX: Buffer underflow.");
			byte [] data = parseBytes(buf, len);
			if (pos + len + 1 >= size) {
				buf.position(size - 1);
			} 
			else {
				buf.position(pos + len + 1);
			}
			// The string ends at the first zero byte; if no zero appears in the field, all len
			// bytes are kept.
			int lenstring = 0;
			while ((lenstring < len) && (data[lenstring] != 0)) lenstring++;
			return new String(data, 0, lenstring, charset);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static String parseWXX(final ByteBuffer buf, final int len){
		try {
			final int size = buf.capacity();
			final int pos = buf.position();
			// The same scheme in UTF-16LE: len code units plus a two-byte terminator, 2*len + 2
			// bytes in all, with the text ending at the first 0x0000 unit.
			if( (2 * len + 2) > (size - pos))
				throw new CGateRuntimeException("ParseWXX: Buffer underflow.");
			byte [] data = parseBytes(buf, 2 * len);
			if (pos + 2 * len + 2 >= size) {
				buf.position(size - 1);
			} 
			else {
				buf.position(pos + 2 * len + 2);
			}
			int lendata =0;
			while ((lendata < len) && !((data[lendata * 2 + 1] == 0) && (data[lendata * 2] == 0))) lendata++;
			return new String(data, 0, lendata * 2, "UTF-16LE");
		} catch(Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static long parseTimeAsLong(final ByteBuffer buf){
		// Mirrors composeLongAsTime field by field, and turns the month back to zero-based.
		final int year = parseU2(buf);
		final int month = parseU1(buf) - 1;
		final short day = parseU1(buf);
		final short hour = parseU1(buf);
		final short minute = parseU1(buf);
		final short second = parseU1(buf);
		final int milliseconds = parseU2(buf);
		// GregorianCalendar uses the default time zone, so a stamp reads back unchanged only if
		// both sides use the same zone.
		final Calendar mycal = new GregorianCalendar(year, month, day, hour, minute, second);
	    mycal.set(Calendar.MILLISECOND, milliseconds);
		
	    return mycal.getTimeInMillis();
	}
	
	public static Date parseTimeAsDate(final ByteBuffer buf){
		return new Date(parseTimeAsLong(buf));
	}

	public static byte[] parseB(final ByteBuffer buf, final int len) {
		try {
			return parseBytes(buf, len);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}

	/**
	 * Puts the field's len bytes into zblock, which binds them to its native block.
	 */
	public static void parseZ(final ByteBuffer buf, final int len, final ZBlock zblock) throws CGateException {
		zblock.set(parseB(buf, len));
	}
	// CHECKSTYLE:ON
}
