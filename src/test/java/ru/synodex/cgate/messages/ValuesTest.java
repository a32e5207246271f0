/*
 * Exercises reading and writing every field type of the "all" scheme through Value. A fresh
 * connection, publisher and message are built before each test, and the publisher stays available
 * for second messages of the same scheme. The tests check round trips, unsigned ranges, the error
 * codes of refused conversions, length limits, ZBlock copying and concurrent use of time fields.
 */
package ru.synodex.cgate.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.CGateRuntimeException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.MessageKeyType;
import ru.synodex.cgate.NativeTest;
import ru.synodex.cgate.Publisher;
import ru.synodex.cgate.ZBlock;

/**
 * Field values of one message that holds every type of the stand-in's schemes.
 */
public class ValuesTest extends NativeTest {
	private Publisher pub;
	private DataMessage msg;

	@Before
	public void newMessage() throws CGateException {
		pub = new Publisher(openConnection(), "p2mq://ALL;name=all_pub;" + scheme("all"));
		pub.open();
		msg = (DataMessage) pub.newMessage(MessageKeyType.KEY_NAME, "all");
	}

	private Value field(String name) {
		return msg.getField(name);
	}

	@Test
	public void everyTypeReadsBackWhatWasSet() throws CGateException {
		field("i1").set((byte) -5);
		field("i2").set((short) -300);
		field("i4").set(-70000);
		field("i8").set(-5000000000L);
		// Unsigned values are set through wider Java types, and u8 is set through text because its
		// maximum exceeds long.
		field("u1").set(200);
		field("u2").set(60000);
		field("u4").set(4000000000L);
		field("u8").set("18446744073709551615");
		field("f").set(2.5);
		field("a").set("A");
		field("c").set("abcde");
		field("w").set("Жук");
		field("d").set("-12345.678");
		field("t").set("2024.05.06 07:08:09.123");
		field("b").set(new byte[] {1, 2, 3});
		field("z").set(new byte[] {9, 8, 7, 6});
		field("inner").getField("x").set(77);

		assertEquals((byte) -5, field("i1").get());
		assertEquals((short) -300, field("i2").get());
		assertEquals(-70000, field("i4").get());
		assertEquals(-5000000000L, field("i8").get());
		// Each unsigned field reads back as the next wider signed type: u1 as short, u2 as int and
		// u4 as long.
		assertEquals((short) 200, field("u1").get());
		assertEquals(60000, field("u2").get());
		assertEquals(4000000000L, field("u4").get());
		assertEquals("18446744073709551615", field("u8").asString());
		assertEquals(2.5, field("f").get());
		// The one-character field reads as its character code, 65 for A, or as text.
		assertEquals(65, field("a").asByte());
		assertEquals("A", field("a").asString());
		assertEquals("abcde", field("c").get());
		assertEquals("Жук", field("w").get());
		// The decimal keeps two places, so -12345.678 is stored as -12345.68, and asLong gives its
		// unscaled digits, -1234568.
		assertEquals(0, new BigDecimal("-12345.68").compareTo((BigDecimal) field("d").get()));
		assertEquals("-12345.68", field("d").asString());
		assertEquals(-1234568L, field("d").asLong());
		assertEquals("2024.05.06 07:08:09.123", field("t").asString());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) field("b").get());
		assertArrayEquals(new byte[] {9, 8, 7, 6}, field("z").asBytes());
		assertEquals(77, field("inner").getField("x").asInt());
		// The nested field's offset indexes the message's own data buffer, where the int 77 is
		// found directly.
		assertEquals(77, msg.getData().getInt(field("inner").getFieldDesc().getOffset()));
	}

	@Test
	public void timeFieldsOfTwoMessagesAreReadAtOnce() throws Exception {
		DataMessage other = (DataMessage) pub.newMessage(MessageKeyType.KEY_NAME, "all");
		final String[] times = {"2024.05.06 07:08:09.123", "1999.12.31 23:59:58.001"};
		final DataMessage[] messages = {msg, other};
		final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int n = t;
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 20000 && wrong.isEmpty(); i++) {
						messages[n].getField("t").set(times[n]);
						String read = messages[n].getField("t").asString();
						if (!read.equals(times[n]))
							wrong.add(read);
					}
				} catch (Exception e) {
					wrong.add(e.toString());
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(Collections.emptyList(), wrong);
	}

	@Test
	public void zBlockMovesBetweenMessages() throws CGateException {
		// A ZBlock read from one message is written into a second message, and the bytes must
		// survive the transfer.
		ZBlock block = new ZBlock();
		block.set(new byte[] {1, 2, 3, 4});
		field("z").set(block);
		ZBlock read = field("z").asZBlock();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, read.get());

		DataMessage other = (DataMessage) pub.newMessage(MessageKeyType.KEY_INDEX, 0);
		other.getField("z").set(read);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, other.getField("z").asBytes());
		block.dispose();
	}

	@Test
	public void unsignedFieldsKeepTheirRange() throws CGateException {
		field("u1").set(255);
		assertEquals(255, field("u1").asInt());
		assertCode(ErrorCode.OVERFLOW, () -> field("u1").asByte());
		assertCode(ErrorCode.OVERFLOW, () -> field("u1").set(256));
		assertCode(ErrorCode.OVERFLOW, () -> field("u1").set(-1));
		field("u2").set(65535);
		assertCode(ErrorCode.OVERFLOW, () -> field("u2").asShort());
		field("u4").set(4294967295L);
		assertCode(ErrorCode.OVERFLOW, () -> field("u4").asInt());
		field("u8").set("9223372036854775808");
		assertCode(ErrorCode.OVERFLOW, () -> field("u8").asLong());
		assertCode(ErrorCode.OVERFLOW, () -> field("u8").set("18446744073709551616"));
		// The signed one-byte field stops at 127.
		assertCode(ErrorCode.OVERFLOW, () -> field("i1").set(128));
	}

	@Test
	public void refusalsCarryTheirCodes() throws CGateException {
		// UNSUPPORTED marks conversions a type does not offer. INVALID_ARGUMENT marks text that
		// cannot be parsed, such as a comma decimal, a day-first date or two characters for a
		// one-character field. Three bytes into a four-byte int is reported as OVERFLOW.
		assertCode(ErrorCode.UNSUPPORTED, () -> field("i4").asDate());
		assertCode(ErrorCode.UNSUPPORTED, () -> field("c").asZBlock());
		assertCode(ErrorCode.UNSUPPORTED, () -> field("f").set(new java.util.Date()));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> field("i4").set("twelve"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> field("d").set("1,5"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> field("t").set("06.05.2024"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> field("a").set("AB"));
		assertCode(ErrorCode.OVERFLOW, () -> field("i4").set(new byte[3]));
	}

	@Test
	public void tooLongValuesAreRefused() {
		// Values one step past what was accepted above throw the unchecked CGateRuntimeException
		// instead of a coded CGateException. Six characters exceed the field that holds abcde, and
		// four bytes exceed the field that holds three.
		assertThrows(CGateRuntimeException.class, () -> field("c").set("abcdef"));
		assertThrows(CGateRuntimeException.class, () -> field("w").set("Жучок"));
		assertThrows(CGateRuntimeException.class, () -> field("d").set("123456"));
		assertThrows(CGateRuntimeException.class, () -> field("b").set(new byte[4]));
	}
}
