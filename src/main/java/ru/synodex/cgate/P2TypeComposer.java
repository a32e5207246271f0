package ru.synodex.cgate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.synodex.cgate.impl.CGateImpl;

/**
 * Класс, отвечающий за преобразование типов данных P2Scheme
 * в нативные типы данные языка Си.
 */
public class P2TypeComposer {
	
	/**
	 * These are static. Changing them affects every later compose call in all threads.
	 */
	private static Charset charset = Charset.defaultCharset();
	
	private static RoundingMode roundingMode = RoundingMode.HALF_UP;
	
	private static final Calendar calendar = Calendar.getInstance();
	private static final Lock calendarLock = new ReentrantLock();
	
	private static final int U1_MAX_VALUE = 255;
	private static final int U2_MAX_VALUE = 65535;
	private static final long U4_MAX_VALUE = 4294967295L;
	private static final BigInteger U8_MAX_VALUE = new BigInteger("ffffffffffffffff", 16);
	
	/**
	 * Возвращает кодировку, использующуюся для преобразования 
	 * строковых объектов Java.
	 * 
	 * @return кодировка
	 * 
	 * @see #setCharset(String)
	 */
	public static Charset getCharset() {
		return charset;
	}

	/**
	 * Устанавливает используемую кодировку, необходимую для преобразования
	 * объектов Java.
	 * Если задаваемая кодировка не поддерживается исключение {@link CGateRuntimeException}.
	 * По умолчанию используется кодировка платформы.
	 * 
	 * @param charsetName имя регистрируемой кодировки,
	 * например "cp1251" или "windows-1251" 
	 * 
	 * @exception CGateRuntimeException задаваемая кодировка не поддерживается
	 * 
	 * @see #getCharset()
	 */
	public static void setCharset(String charsetName) {
		if (Charset.isSupported(charsetName)) {
			P2TypeComposer.charset = Charset.forName(charsetName);
		} else {
			throw new CGateRuntimeException("Charset is not supported: " + charsetName);
		}
	}
	
	/**
	 * Задает режим округления, используемый при преобразовании объектов 
	 * на стороне Java.
	 * Не позволяет задавать режим 
	 * {@link java.math.RoundingMode#UNNECESSARY}.
	 * По умолчанию используется 
	 * {@link java.math.RoundingMode#HALF_UP}.
	 * 
	 * @param roundingMode режим округления
	 * 
	 * @exception CGateRuntimeException задан режим {@link 
	 * java.math.RoundingMode#UNNECESSARY}
	 * 
	 * @see java.math.BigDecimal#setScale(int, java.math.RoundingMode)
	 */
	public static void setBigDecimalRoundingMode(RoundingMode roundingMode) {
		// UNNECESSARY would make setScale throw whenever digits have to be dropped.
		if (roundingMode != RoundingMode.UNNECESSARY) {
			P2TypeComposer.roundingMode = roundingMode;
		} else {
			throw new CGateRuntimeException("Invalid rounding mode");
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа u1 (unsigned byte) в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param u1acc целочисленное значение в диапазоне от 0 до 255
	 */
	public static void composeU1(ByteBuffer buffer, short u1acc) {
		if (u1acc < 0 || u1acc > U1_MAX_VALUE)
			throw new CGateRuntimeException("ComposeU1: u1 overflow.");
			
		try {
			buffer.put((byte)u1acc);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}

	/**
	 * Сохраняет (makes) значение типа u2 (unsigned short) в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param u2acc целочисленное значение в диапазоне от 0 до 65535
	 */
	public static void composeU2(ByteBuffer buffer, int u2acc) {
		if (u2acc < 0 || u2acc > U2_MAX_VALUE)
			throw new CGateRuntimeException("ComposeU2: u2 overflow.");
			
		try {
			// выравнивание по границе 2-х байт
			P2BinaryUtils.align(buffer, 2);
			buffer.putShort((short)u2acc);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}

	/**
	 * Сохраняет (makes) значение типа u4 (unsigned int) в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param u4acc целочисленное значение в диапазоне от 0 до 4294967295
	 */
	public static void composeU4(ByteBuffer buffer, long u4acc) {
		if (u4acc < 0 || u4acc > U4_MAX_VALUE)
			throw new CGateRuntimeException("ComposeU4: u4 overflow.");
			
		try {
			// выравнивание по границе 4-х байт
			P2BinaryUtils.align(buffer, 4);
			// The cast keeps the low 32 bits, so values above Integer.MAX_VALUE keep their
			// unsigned bit pattern. Byte order follows the buffer's order.
			buffer.putInt((int)u4acc);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа u8 (unsigned long) в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param u8acc целочисленное значение в диапазоне от 0 до 18446744073709551615
	 */
	public static void composeU8(ByteBuffer buffer, BigInteger u8acc) {
		if (u8acc.compareTo(BigInteger.ZERO) == -1 || u8acc.compareTo(U8_MAX_VALUE) == 1)
			throw new CGateRuntimeException("ComposeU8: u8 overflow.");
			
		try {
			// выравнивание по границе 8-ми байт
			P2BinaryUtils.align(buffer, 8);
			// longValue keeps the low 64 bits. The range check makes this exact as an unsigned
			// value.
			buffer.putLong(u8acc.longValue());
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа dmmnn в буфере.
	 * Числа с плавающей точкой записываются в виде чисел с фиксированной точкой в поле переменной длинны 
	 * 
	 * @param buffer buffer буфер, в позицию которого вставляется значение
	 * @param dmmnn строка, содержащая формат dXX.XX
	 * @param val - объект, представляющий значение типа dmmnn c любым кол-вом знаков после запятой
	 */
	public static void composeBigDecimalAsBCD(ByteBuffer buffer, String dmmnn, BigDecimal val) {
		assert buffer != null;
		assert dmmnn != null;
		assert val !=  null;
		
		try {
			byte m = 0;
			byte n = 0;
			
			if ( dmmnn.length() < 2 || dmmnn.charAt(0) != 'd' ) 
				throw new CGateRuntimeException("ComposeDMMNN: Wrong type were input.");
			
			int i = dmmnn.indexOf(".");
			if ( i == -1 || i == dmmnn.length() - 1 ) 
				throw new CGateRuntimeException("ComposeDMMNN: Wrong type were input.");
				
			try {
				// Example: "d5.2" gives m = 5 and n = 2. Each part must fit in a byte, 0 to 127.
				m = Byte.parseByte(dmmnn.substring(1, i));
				n = Byte.parseByte(dmmnn.substring(i + 1, dmmnn.length()));
			} catch (NumberFormatException e) {
				throw new CGateRuntimeException ("ComposeDMMNN: Wrong type were input.");
			}
			
			assert(m > 0);
			
			BigDecimal value = val;
			int precision = value.precision();
			int scale = value.scale();
			
			// округляем до n знаков после запятой
			if (scale > n) {
				value = val.setScale(n, roundingMode);
				precision = value.precision();
				scale = n;
			}
			
			// проверка переполнения до и после запятой
			if (precision - scale > m - n)
				throw new CGateRuntimeException("ComposeDMMNN: Overflow decimal format.");
			
			int size = P2BinaryUtils.P2BCDIISIZETF(P2BinaryUtils.P2BCDIIMAKETYPE(m, n));
			
			// The digits are indexed as bytes of this string, so the charset must encode each
			// digit, '-' and '.' as one byte whose low four bits hold the digit value.
			byte[] bytes = value.toPlainString().getBytes(charset);
			
			// The fraction takes the last ceil(n/2) bytes of the field and starts at bufPos; the
			// integer bytes end just before it. Example: n = 3 puts the fraction in the last 2
			// bytes.
			int bufPos = buffer.position() + size - n / 2 - (n % 2);
			int i1 = bufPos - 1;
			int startPosByte = buffer.position() + 2;
			int endPosByte = buffer.position() + size;
			
			boolean isNegative = value.compareTo(BigDecimal.ZERO) < 0;
						
			buffer.put(n);
			buffer.put(m);
			
			// This is the index of the last integer digit in the plain string. A leading '-'
			// shifts every index by one.
			int i2 = value.precision() - value.scale() - 1;
			
			if (isNegative)
				++i2;
			
			// заполняем целую часть
			for (int t = 0; t < (precision - scale) / 2; ++t) {
				byte b1 = (byte)(bytes[i2] & 0xf);
				--i2;
				byte b2 = (byte)((bytes[i2] & 0xf) * 10 + b1);
				buffer.position(i1);
				buffer.put(b2);
				--i1;
				--i2;
			}
		
			if ((precision - scale) % 2 == 1) {
				byte b = (byte)(bytes[i2] & 0xf);
				buffer.position(i1);
				buffer.put(b);
				--i1;
			}							
			
			// This zero-fills the unused high integer bytes, including startPosByte, so the sign
			// bit must be set after it.
			while (i1 >= startPosByte) {
				buffer.position(i1);
				buffer.put((byte)0);
				--i1;
			}
			
			buffer.position(bufPos);
						
			// после запятой
			i2 = bytes.length - scale;
			for (int t = 0; t < scale / 2; ++t) {
				byte b1 = (byte)(bytes[i2] & 0xf);
				++i2;
				byte b2 = (byte)(bytes[i2] & 0xf);
				byte b = (byte)(b1 * 10 + b2);				
				buffer.put(b);
				++bufPos;
				++i2;
			}
			
			// An odd last fraction digit takes the tens place. Example: .4 is stored as 40.
			if (scale % 2 == 1) {
				byte b1 = (byte)(bytes[i2] & 0xf);
				byte b = (byte)(b1 * 10);				
				buffer.put(b);
				++bufPos;
			}
			
			while (bufPos < endPosByte) {
				buffer.put((byte)0);
				++bufPos;
			}
			
			// The sign goes into the top bit of the first byte after the n and m header bytes.
			if (isNegative) {
				buffer.position(startPosByte);
				byte b = buffer.get();
				buffer.position(startPosByte);
				buffer.put((byte)(0x80 | b));
			}
			
			// This leaves the buffer just past the whole field, because the integer part moved the
			// position backwards.
			buffer.position(endPosByte);
			
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа dmmnn в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param dmmnn строка, содержащая формат dXX.XX
	 * @param val значение типа dmmnn
	 * @param n количество знаков после запятой
	 */
	public static void composeLongAsBCD(ByteBuffer buffer, String dmmnn, long val, byte n) {
		// The value is val divided by 10^n. Example: 12345 with n = 2 gives 123.45.
		composeBigDecimalAsBCD(buffer, dmmnn, BigDecimal.valueOf(val, n));
	}
	
	/**
	 * Сохраняет (makes) значение типа CXX в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param cxx строковое значение, для которого выделено xx байт
	 * @param xx размер сохраняемой строки
	 */
	public static void composeCXX(ByteBuffer buffer, String cxx, int xx) {
		// Exactly xx + 1 bytes are written: the text, zero padding, then a terminating zero.
		// Example: "AB" with xx = 4 writes A, B, 0, 0, 0. The limit counts encoded bytes, not
		// characters. The overflow exception thrown inside this try is caught below and rethrown
		// wrapped.
		try {
			byte[]bytes = cxx.getBytes(charset);
			
			if (bytes.length > xx)
				throw new CGateRuntimeException("ComposeCXX: Data overflow string format.");
				
			buffer.put(bytes);
			if (bytes.length < xx) {
				buffer.put(new byte[xx - bytes.length]);
			}
			buffer.put((byte)0);
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа B в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param b значение типа B
	 * @param xx размер сохраняемого значения
	 */
	public static void composeB(ByteBuffer buffer, byte[] b, int xx) {
		// Unlike CXX, there is no terminating byte. Exactly xx bytes are written.
		try {						
			if (b.length > xx)
				throw new CGateRuntimeException("composeB: Data overflow binary format.");
				
			buffer.put(b);
			if (b.length < xx) {
				buffer.put(new byte[xx - b.length]);
			}
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа Z в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param z объект типа Z
	 */
	public static void composeZ(ByteBuffer buffer, ZBlock z) {
		try {
			CGateImpl.zblock_unwrap(buffer, z.getRef(), buffer.position());
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) значение типа WXX в буфере.
	 * 
	 * @param buffer буфер, в позицию которого вставляется значение
	 * @param wxx строковое значение, для которого выделено xx 2-х байтовых символов
	 * @param xx размер сохраняемой строки
	 */
	public static void composeWXX(ByteBuffer buffer, String wxx, int xx) {
		try {									
			byte[]bytes = wxx.getBytes("UTF-16LE");
			
			if (bytes.length > 2 * xx)
				throw new CGateRuntimeException("ComposeWXX: Data overflow string format.");
				
			buffer.put(bytes);
			
			// The field is 2 * xx + 2 bytes long, so a full string still ends with a two-byte
			// zero. No alignment is done.
			if (bytes.length < 2 * xx + 2) {
				buffer.put(new byte[2 * xx + 2 - bytes.length]);
			}
					
		} catch (Exception e) {
			throw new CGateRuntimeException(e);
		}
	}
	
	/**
	 * Сохраняет (makes) start_time_t в буфере.
	 * 
	 * <table border="1">
	 * <tr><td>Поле start_time_t</td><td>Тип</td><td>Длина</td></tr>
	 * <tr><td>year</td><td>u2</td><td>2 байта</td></tr>
	 * <tr><td>month</td><td>u1</td><td>1 байт</td></tr>
	 * <tr><td>day</td><td>u1</td><td>1 байт</td></tr>
	 * <tr><td>hour</td><td>u1</td><td>1 байт</td></tr>
	 * <tr><td>min</td><td>u1</td><td>1 байт</td></tr>
	 * <tr><td>sec</td><td>u1</td><td>1 байт</td></tr>
	 * <tr><td>millisecs</td><td>u2</td><td>2 байта</td></tr>
	 * </table>
	 * 
	 * @param buffer буфер, в позицию которого вставляются данные
	 * @param millis время в миллисекундах
	 */
	public static void composeLongAsTime(ByteBuffer buffer, long millis) {
		// The shared Calendar is mutable, so every use goes through this lock.
		calendarLock.lock();
		try {
			calendar.setTimeInMillis(millis);
						
			// The fields use the calendar's default time zone. A year above 65535 fails composeU2.
			composeU2(buffer, calendar.get(Calendar.YEAR));
			// Calendar.MONTH starts at 0, while the stored month starts at 1.
			composeU1(buffer, (short)(calendar.get(Calendar.MONTH) + 1));
			composeU1(buffer, (short)calendar.get(Calendar.DAY_OF_MONTH));
			composeU1(buffer, (short)calendar.get(Calendar.HOUR_OF_DAY));
			composeU1(buffer, (short)calendar.get(Calendar.MINUTE));
			composeU1(buffer, (short)calendar.get(Calendar.SECOND));
			composeU2(buffer, calendar.get(Calendar.MILLISECOND));
		} finally {
			calendarLock.unlock();
		}
	}
	
	/**
	 * Сохраняет (makes) start_time_t в буфере по значению класса {@link java.util.Date}.
	 * 
	 * @see java.util.Date#getTime()
	 * 
	 * @param buffer буфер, в позицию которого вставляются данные
	 * @param date дата
	 * 
	 * @see #composeLongAsTime
	 */
	public static void composeDateAsTime(ByteBuffer buffer, Date date) {
		composeLongAsTime(buffer, date.getTime());
	}
}
