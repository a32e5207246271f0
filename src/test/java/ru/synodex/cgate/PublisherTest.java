/*
 * Checks that a Publisher takes its name from name=, opens only once its connection is open,
 * closes once, and rejects unknown settings and stream types in its constructor.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PublisherTest extends NativeTest {

	@Test
	public void opensOnAnOpenConnectionAndCloses() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		Publisher pub = new Publisher(conn, "p2mq://ORDERS;name=orders_pub;timeout=5000");
		assertEquals("orders_pub", pub.getName());
		assertEquals(State.CLOSED, pub.getState());
		// The connection is not yet open, so opening the publisher is refused.
		assertCode(ErrorCode.INCORRECT_STATE, pub::open);
		conn.open();
		pub.open();
		assertEquals(State.ACTIVE, pub.getState());
		pub.close();
		assertEquals(State.CLOSED, pub.getState());
		assertCode(ErrorCode.INCORRECT_STATE, pub::close);
		pub.dispose();
		conn.close();
	}

	@Test
	public void refusesBadSettings() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		// An unknown key such as category fails as INVALID_ARGUMENT, while a p2repl stream fails
		// as UNSUPPORTED for a publisher.
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Publisher(conn, "p2mq://ORDERS;category=x"));
		assertCode(ErrorCode.UNSUPPORTED, () -> new Publisher(conn, "p2repl://ORDERS;name=x"));
	}
}
