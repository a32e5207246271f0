/*
 * Writes values with P2TypeComposer into little-endian heap buffers and reads them back with
 * P2TypeParser. The tests check how far each compose advances the position, that values survive
 * the round trip, and that out-of-range input throws CGateRuntimeException. The rounding mode is
 * global composer state, so the test that changes it restores HALF_UP in a finally block.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Round trips of P2TypeComposer and P2TypeParser and their refusals.
 */
public class P2TypesTest {

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static BigDecimal bcd(String type, String value) {
		ByteBuffer buf = buffer(32);
		P2TypeComposer.composeBigDecimalAsBCD(buf, type, new BigDecimal(value));
		// Compose leaves the position after the written bytes, so the buffer is rewound before
		// parsing.
		buf.position(0);
		return P2TypeParser.parseBCDAsBigDecimal(buf);
	}

	@Test
	public void bcdRoundTripsSignAndScale() {
		ByteBuffer buf = buffer(32);
		P2TypeComposer.composeBigDecimalAsBCD(buf, "d10.2", new BigDecimal("-123.45"));
		// Composing into d10.2 advances the position by 7 bytes.
		assertEquals(7, buf.position());
		buf.position(0);
		// There is no rewind before the next read, so this test depends on parseBCDAsScale leaving
		// the position where parseBCDAsBigDecimal can still read the value.
		assertEquals(2, P2TypeParser.parseBCDAsScale(buf));
		assertEquals(new BigDecimal("-123.45"), P2TypeParser.parseBCDAsBigDecimal(buf));
		buf.position(0);
		// parseBCDAsLong returns the unscaled digits: -123.45 with scale 2 gives -12345.
		assertEquals(-12345L, P2TypeParser.parseBCDAsLong(buf));

		buf = buffer(32);
		// 12345 with scale 1 is 1234.5; stored as d7.3 it takes scale 3, so the unscaled long read
		// back is 1234500.
		P2TypeComposer.composeLongAsBCD(buf, "d7.3", 12345L, (byte) 1);
		buf.position(0);
		// compareTo is used because 1234.500 and 1234.5 differ under BigDecimal.equals.
		assertEquals(0, new BigDecimal("1234.5").compareTo(P2TypeParser.parseBCDAsBigDecimal(buf)));
		buf.position(0);
		assertEquals(1234500L, P2TypeParser.parseBCDAsLong(buf));

		// This value has 35 significant digits, more than a long can hold, so the composer cannot
		// route it through a long.
		assertEquals(0, new BigDecimal("1.0000000000000000000000000000000001")
				.compareTo(bcd("d36.34", "1.0000000000000000000000000000000001")));
	}

	@Test
	public void bcdRoundsByModeAndRefusesOverflow() {
		// Under the default HALF_UP, 1.005 at scale 2 rounds to 1.01.
		assertEquals(0, new BigDecimal("1.01").compareTo(bcd("d5.2", "1.005")));
		try {
			P2TypeComposer.setBigDecimalRoundingMode(RoundingMode.DOWN);
			assertEquals(0, new BigDecimal("1.00").compareTo(bcd("d5.2", "1.009")));
			// UNNECESSARY is refused when set, not later when a compose would need to round.
			assertThrows(CGateRuntimeException.class,
					() -> P2TypeComposer.setBigDecimalRoundingMode(RoundingMode.UNNECESSARY));
		} finally {
			P2TypeComposer.setBigDecimalRoundingMode(RoundingMode.HALF_UP);
		}
		assertEquals(0, new BigDecimal("999.99").compareTo(bcd("d5.2", "999.99")));
		// d5.2 leaves three integer digits, so 1000 overflows; 999.995 rounds half-up to 1000.00
		// and overflows as well.
		assertThrows(CGateRuntimeException.class, () -> bcd("d5.2", "1000"));
		assertThrows(CGateRuntimeException.class, () -> bcd("d5.2", "999.995"));
		// A type string that does not start with a decimal type letter is refused.
		assertThrows(CGateRuntimeException.class, () -> bcd("x5.2", "1"));
	}

	@Test
	public void stringsRoundTripAndRefuseOverflow() {
		ByteBuffer buf = buffer(16);
		P2TypeComposer.composeCXX(buf, "AB", 4);
		// A c4 field advances 5 bytes, one more than its declared length, although AB has only 2
		// characters.
		assertEquals(5, buf.position());
		buf.position(0);
		assertEquals("AB", P2TypeParser.parseCXX(buf, 4));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeCXX(buffer(16), "ABCDE", 4));

		buf = buffer(32);
		P2TypeComposer.composeWXX(buf, "Щука", 5);
		// The width is set by the declared length 5, not by the 4-character text; the 6-character
		// string below is refused.
		assertEquals(12, buf.position());
		buf.position(0);
		assertEquals("Щука", P2TypeParser.parseWXX(buf, 5));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeWXX(buffer(32), "Щукарь", 5));
	}

	@Test
	public void charsetRefusesUnknownNames() {
		// The composer and the parser each keep their own charset setter, and both reject unknown
		// names.
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.setCharset("no-such-charset"));
		assertThrows(CGateRuntimeException.class, () -> P2TypeParser.setCharset("no-such-charset"));
	}

	@Test
	public void timeRoundTripsToTheMillisecond() {
		long millis = 1700000000123L;
		ByteBuffer buf = buffer(16);
		P2TypeComposer.composeLongAsTime(buf, millis);
		// A time value takes 10 bytes and keeps milliseconds: 123 ms survives the round trip.
		assertEquals(10, buf.position());
		buf.position(0);
		assertEquals(millis, P2TypeParser.parseTimeAsLong(buf));
	}

	@Test
	public void unsignedValuesKeepTheirRanges() {
		ByteBuffer buf = buffer(32);
		P2TypeComposer.composeU1(buf, (short) 255);
		P2TypeComposer.composeU2(buf, 65535);
		P2TypeComposer.composeU4(buf, 4294967295L);
		P2TypeComposer.composeU8(buf, new BigInteger("18446744073709551615"));
		// 1 + 2 + 4 + 8 bytes gives a position of 16.
		assertEquals(16, buf.position());
		buf.position(0);
		assertEquals(255, P2TypeParser.parseU1(buf));
		assertEquals(65535, P2TypeParser.parseU2(buf));
		// The maximum u4 and u8 values are all one bits, which the signed absolute getInt at 4 and
		// getLong at 8 read as -1.
		assertEquals(-1, buf.getInt(4));
		assertEquals(-1L, buf.getLong(8));

		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU1(buffer(8), (short) 256));
		// Each unsigned width refuses negatives and the first value past its maximum.
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU1(buffer(8), (short) -1));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU2(buffer(8), 65536));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU4(buffer(8), 4294967296L));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU4(buffer(8), -1L));
		assertThrows(CGateRuntimeException.class,
				() -> P2TypeComposer.composeU8(buffer(8), new BigInteger("18446744073709551616")));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeU8(buffer(8), BigInteger.ONE.negate()));
	}

	@Test
	public void binaryIsPaddedToItsSize() {
		ByteBuffer buf = buffer(8);
		P2TypeComposer.composeB(buf, new byte[] {1, 2}, 4);
		assertEquals(4, buf.position());
		buf.position(0);
		// Input shorter than the size is padded with zeros up to it.
		assertArrayEquals(new byte[] {1, 2, 0, 0}, P2TypeParser.parseB(buf, 4));
		assertThrows(CGateRuntimeException.class, () -> P2TypeComposer.composeB(buffer(8), new byte[5], 4));
		// Too few bytes for the size throws CGateRuntimeException, not a raw
		// BufferUnderflowException.
		assertThrows(CGateRuntimeException.class, () -> P2TypeParser.parseB(buffer(2), 4));
	}
}
