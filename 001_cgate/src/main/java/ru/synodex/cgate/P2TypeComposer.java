/*
 * Serializes Java values into a ByteBuffer in a fixed binary field layout: unsigned integers,
 * decimals stored as two decimal digits per byte with a sign bit, zero-padded narrow and UTF-16LE
 * strings, and date-time stamps. Each compose method writes at the buffer's current position and
 * leaves the position just after the field. Unsigned 16-bit values are first moved to an even
 * offset through P2BinaryUtils.align, and decimal field sizes come from
 * P2BinaryUtils.P2BCDIISIZETF. The charset and rounding mode are static, so changing them affects
 * every later call from any caller.
 */
package ru.synodex.cgate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class P2TypeComposer {
	/**
	 * composeBigDecimalAsBCD reads digits by byte index and masks them with 0x0f, so this charset
	 * must encode each digit, '-' and '.' as one ASCII byte.
	 */
	private static Charset charset = Charset.defaultCharset();
	/**
	 * Used when a value has more fraction digits than its field allows. The setter rejects
	 * UNNECESSARY, because BigDecimal.setScale would then throw whenever digits must be dropped.
	 */
	private static RoundingMode roundingMode = RoundingMode.HALF_UP;
	/**
	 * One Calendar in the default time zone is shared by every composeLongAsTime call. Calendar is
	 * mutable, so calendarLoc must be held from setTimeInMillis until the last field is read.
	 */
	private static final Calendar calendar = Calendar.getInstance();
	private static final Lock calendarLoc = new ReentrantLock();
	private static final int U1_MAX_VALUE = 0x000000ff;
	private static final int U2_MAX_VALUE = 0x0000ffff;
	
	/**
	 * Get charset that is used by methods of this class
	 * @return Current charset
	 */
	public static Charset getCharset() {
		return charset;
	}
	
	/** 
	 * Set charset that is used by methods of this class
	 * @param charset New charset to be set (must be supported by the this platform)
	 */
	public static void setCharset(String charset) {
		if (Charset.isSupported(charset))
			P2TypeComposer.charset = Charset.forName(charset);
		else 
			throw new CGateRuntimeException("Charset is not supported: " + charset);
	}
	
	public static void setBigDecimalRoundingMode(RoundingMode roundingMode) {
		if (roundingMode != RoundingMode.UNNECESSARY)
			P2TypeComposer.roundingMode = roundingMode;
		else
			throw new CGateRuntimeException("Invalid rounding mode");
	}
	
	// CHECKSTYLE:OFF
	private static void composeU1(ByteBuffer buf, short data){
		if (data > U1_MAX_VALUE) 
			throw new CGateRuntimeException("ComposeU1: u1 overflow.");
		try {
			buf.put((byte) (data & 0xff));
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	private static void composeU2(ByteBuffer buf, int data){
		if (data > U2_MAX_VALUE) 
			throw new CGateRuntimeException("ComposeU2: u2 overflow.");
		try {
			// The field starts at an even offset: from position 7 the buffer skips to 8. The short
			// is written in the buffer's byte order.
			P2BinaryUtils.align(buf, 2);
			buf.putShort((short) (data & 0xffff));
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Compose BigDecimal in BCD-format.
	 * @param buf the buffer for binary message
	 * @param strType the string contanining BigDecimal params in format 'dMM.NN', where MM - max size of number, NN - scale number in BigDecimal.
	 * @param data the value to be composed
	 * @exception AssertionError when buf is null, strType is null, data is null or scale part in strType string is no more than 0
	 */
	public static void composeBigDecimalAsBCD(ByteBuffer buf, String strType, BigDecimal data){
		assert buf != null;
		assert strType != null;
		assert data != null;
		
		try{
			// strType must look like 'd16.5': a 'd', the precision, a dot and at least one scale
			// digit. Both numbers must fit in a byte, or parseByte fails.
			if ((strType.length() < 2) || (strType.charAt(0) != 'd'))
				throw new CGateRuntimeException("ComposeDMMNN: Wrong type were input.");
			final int indPoint = strType.indexOf(".");
			if (indPoint == -1 || indPoint == strType.length() - 1)
				throw new CGateRuntimeException("ComposeDMMNN: Wrong type were input.");
			byte bufferPrecision, bufferScale;	
			try{
				bufferPrecision = Byte.parseByte(strType.substring(1, indPoint));
				bufferScale  = Byte.parseByte(strType.substring(indPoint + 1, strType.length()));
			}catch(NumberFormatException e){
				throw new CGateRuntimeException("ComposeDMMNN: Wrong type were input.");
			}
			assert bufferPrecision > 0;
			assert bufferScale > 0;
			BigDecimal temp = data;
			int binPrecision = temp.precision();
			int binScale = temp.scale();
			// Rounds to the field scale with roundingMode and takes the new precision. Example:
			// 1.23456 into scale 2 with HALF_UP becomes 1.23.
			if (binScale > bufferScale) {
				temp = data.setScale(bufferScale, roundingMode);
				binScale = bufferScale;
				binPrecision = temp.precision();
			}
			// The value's integer digits may not exceed precision minus scale. In d16.5 up to 11
			// fit, so 123.45, with 3 integer digits, passes.
			if (binPrecision - binScale > bufferPrecision - bufferScale)
				throw new CGateRuntimeException("ComposeDMMNN: Overflow decimal format.");
			// Field size in bytes, including the header: for d16.5 it is 11, which is one scale
			// byte, one precision byte and nine digit bytes.
			final int size = P2BinaryUtils.P2BCDIISIZETF(P2BinaryUtils.P2BCDIIMAKETYPE((int)bufferPrecision, (int)bufferScale)); 
			final byte[] doubleString = temp.toPlainString().getBytes(charset);
			final boolean negative = temp.compareTo(BigDecimal.ZERO) < 0;
			// Fraction bytes (scale/2 rounded up) sit at the end of the field, and the integer
			// bytes run from begin to end. For d16.5 at position 0, bytes 2..7 hold the integer
			// part and bytes 8..10 the fraction.
			int beginFraction = buf.position() + size - bufferScale / 2 - bufferScale % 2;	
			int end = beginFraction - 1;
			final int begin = buf.position() + 2;
			final int endFraction = buf.position() + size;
			buf.put(bufferScale);
			buf.put(bufferPrecision);
			// Index of the last integer digit in the plain string, moved one place past the '-'
			// for negatives. '123.45' gives 2 and '-123.45' gives 3.
			int posIntegerPart = (negative) ? (binPrecision - binScale - 1) + 1 : (binPrecision - binScale - 1);
			// Integer digits are written right to left in pairs, each byte holding tens*10 +
			// units. 123 yields 23 at end and 1 just before it, and the integer bytes still unused
			// are zeroed down to begin.
			for(int i = 0; i < (binPrecision - binScale) / 2; i++){
				byte databyte = (byte)(
					(byte)(doubleString[posIntegerPart--] & 0x0f) + 
					(byte)(doubleString[posIntegerPart--] & 0x0f) * 10 
							   );
				buf.position(end--);
				buf.put(databyte);
			}
			if((binPrecision - binScale) % 2 == 1){
				buf.position(end);
				buf.put((byte)(doubleString[posIntegerPart--] & 0x0f));
				end--;
			}
			while(end >= begin){
				buf.position(end--);
				buf.put((byte)0);
			}

			buf.position(beginFraction);
			// Fraction digits start binScale characters before the end of the string and are
			// written left to right, so '123.45' gives one byte, 45. An odd last digit takes the
			// tens place (.5 is stored as 50), and the fraction bytes still unused are zeroed.
			posIntegerPart = doubleString.length - binScale;
			for(int i = 0; i < binScale / 2; i++){
				byte databyte = (byte)(
					(byte) (doubleString[posIntegerPart++] & 0x0f) * 10 + 
					(byte) (doubleString[posIntegerPart++] & 0x0f)
							   );
				buf.put(databyte);
				beginFraction += 1;
			}
			if (binScale % 2 == 1){
				buf.put((byte) ((byte)(doubleString[posIntegerPart++] & 0x0f) * 10));
				beginFraction += 1;
			}
			while(beginFraction < endFraction){
				buf.put((byte)0);
				beginFraction++;
			}
			// The sign is bit 0x80 of the first digit byte. Digit bytes never exceed 99, so the
			// bit cannot clash with a digit.
			if(negative){
				buf.position(begin);
				final byte first = buf.get();
				buf.position(begin);
				buf.put((byte)(first | P2BinaryUtils.NEGATE_CONST));
			}
			buf.position(endFraction);
		} catch(Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	public static void composeLongAsBCD(final ByteBuffer buf, final String strType, final long data, byte scale){
		// data is the unscaled value: 12345 with scale 2 is composed as 123.45.
		composeBigDecimalAsBCD(buf, strType, BigDecimal.valueOf(data, scale));
	}
	
	/**
	 * The field takes delimStrLen + 1 bytes: the text, zero padding up to delimStrLen, and a
	 * terminating zero. 'AB' with delimStrLen 4 writes 41 42 00 00 00.
	 */
	public static void composeCXX(final ByteBuffer buf, final String data, final int delimStrLen){
		try {
			final byte[] tempdata = data.getBytes(charset);
			if(tempdata.length > delimStrLen)
				throw new CGateRuntimeException("ComposeCXX: Data overflow string format.");
			buf.put(tempdata);
			if(tempdata.length < delimStrLen)
				buf.put(new byte[delimStrLen - tempdata.length]);
			buf.put((byte)0);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Always UTF-16LE, whatever charset is set. The field spans 2*delimStrLen + 2 bytes, the
	 * padding including a two-byte terminator: 'Hi' with delimStrLen 3 writes 4 text bytes and 4
	 * zero bytes.
	 */
	public static void composeWXX(final ByteBuffer buf, final String data, final int delimStrLen){
		try {
			final byte[] tempdata = data.getBytes("UTF-16LE");
			if (tempdata.length > (delimStrLen * 2 )) 
				throw new CGateRuntimeException("ComposeWXX: Data overflow string format.");
			buf.put(tempdata);
			if (!(tempdata.length < (delimStrLen * 2 + 2))) return;	
			buf.put(new byte[delimStrLen * 2 + 2 - tempdata.length]);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}

	/**
	 * Layout: u2 year, then month (1-12), day, hour, minute and second as u1, then u2
	 * milliseconds. Starting at position 0 this uses bytes 0..9, with a padding byte at 7 before
	 * the aligned milliseconds.
	 */
	public static void composeLongAsTime(final ByteBuffer buf, final long data){
		calendarLoc.lock();
		try {
			calendar.setTimeInMillis(data);
			composeU2(buf, calendar.get(Calendar.YEAR));
			composeU1(buf, (short)(calendar.get(Calendar.MONTH) + 1));
			composeU1(buf, (short)calendar.get(Calendar.DAY_OF_MONTH));
			composeU1(buf, (short)calendar.get(Calendar.HOUR_OF_DAY));
			composeU1(buf, (short)calendar.get(Calendar.MINUTE));
			composeU1(buf, (short)calendar.get(Calendar.SECOND));
			composeU2(buf, calendar.get(Calendar.MILLISECOND));
		} finally {
			calendarLoc.unlock();
		}
	}
	public static void composeDateAsTime(final ByteBuffer buf, final Date data){
		composeLongAsTime(buf, data.getTime());
	}
	// CHECKSTYLE:ON
}
