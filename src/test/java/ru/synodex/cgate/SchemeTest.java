/*
 * Loads the test scheme file through listener and publisher settings and checks the parsed
 * descriptors: message ids, field layout, nested-message links, indices and hints. A scheme that
 * cannot be loaded makes the Listener or Publisher constructor fail with INVALID_ARGUMENT.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SchemeTest extends NativeTest {

	/**
	 * Renders each field as name:type@offset+size, so one string comparison covers the whole
	 * layout.
	 */
	private static String layout(MessageDesc msg) {
		StringBuilder text = new StringBuilder();
		for (FieldDesc field : msg.getFields())
			text.append(field.getName()).append(':').append(field.getType()).append('@').append(field.getOffset())
					.append('+').append(field.getSize()).append(' ');
		return text.toString().trim();
	}

	@Test
	public void listenerSchemeHoldsTheFileMessages() throws CGateException {
		Connection conn = openConnection();
		Listener lsn = new Listener(conn, "p2repl://ORDERS;" + scheme("orders"), subscriber);
		Scheme scheme = lsn.getScheme();
		// Repeated calls return the same Scheme object.
		assertSame(scheme, lsn.getScheme());
		assertEquals(SchemeType.BINARY, scheme.getType());
		assertEquals(2, scheme.getMessages().length);

		MessageDesc orders = scheme.getMessage("orders");
		assertEquals(64, orders.getId());
		// Each field starts where the previous one ends: price 8+11 ends at 19, flag fills 19, and
		// c7 note takes 8 bytes, one more than its length.
		assertEquals("id:i8@0+8 price:d16.5@8+11 flag:i1@19+1 note:c7@20+8 last:b8@28+8", layout(orders));
		MessageDesc deal = scheme.getMessages()[1];
		// The b8 field links to the second message, which makeValue turns into ValueM, while plain
		// fields have a null typeMsg.
		assertSame(deal, orders.getField("last").getTypeMsg());
		assertNull(orders.getField("id").getTypeMsg());
		assertEquals(65, deal.getId());
		assertEquals("qty:i2@0+2 amount:d5.2@2+5", layout(deal));
		assertEquals(1, scheme.getMessageIndex("deal"));
		// An unknown message name returns -1 instead of throwing.
		assertEquals(-1, scheme.getMessageIndex("none"));

		IndexDesc index = orders.getIndices()[1];
		assertEquals("IDX_NOTE_ID", index.getName());
		// Index fields point at the same FieldDesc objects as the message's own fields; here the
		// second key is id with sort order 1.
		assertSame(orders.getField("id"), index.getIndexFields()[1].getField());
		assertEquals(1, index.getIndexFields()[1].getSortOrder());
		assertEquals("one order", orders.getHint("comment"));
		assertArrayEquals(new String[] {"comment"}, orders.getHintKeys());
		conn.close();
	}

	@Test
	public void publisherSchemeComesFromItsSettings() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		Publisher pub = new Publisher(conn, "p2mq://ORDERS;name=pub;" + scheme("all"));
		// The connection is never opened, so the scheme is read when the Publisher is constructed.
		Scheme scheme = pub.getScheme();
		assertEquals("all", scheme.getMessages()[0].getName());
		assertEquals(7, scheme.getMessages()[0].getId());
		// Without a scheme= setting, getScheme returns null.
		assertNull(new Publisher(conn, "p2mq://ORDERS;name=plain").getScheme());
	}

	@Test
	public void unreadableSchemesFailTheConstructor() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		// A faulty scheme section, a missing section and a missing file all fail the same way.
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Listener(conn, "p2repl://ORDERS;" + scheme("bad"), subscriber));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Listener(conn, "p2repl://ORDERS;" + scheme("none"), subscriber));
		assertCode(ErrorCode.INVALID_ARGUMENT,
				() -> new Listener(conn, "p2repl://ORDERS;scheme=|FILE|no_such.ini|orders", subscriber));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Publisher(conn, "p2mq://ORDERS;name=p;" + scheme("bad")));
	}
}
