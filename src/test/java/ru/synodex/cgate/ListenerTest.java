/*
 * Drives a replication Listener through its Connection. Opening queues an open message, one
 * clear-deleted message for each of the scheme's two tables and an online message, and a single
 * process call hands all of them to NativeTest's subscriber. Other tests check that state rules
 * are enforced and that close or dispose drop messages not yet processed.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.synodex.cgate.messages.OpenMessage;
import ru.synodex.cgate.messages.P2ReplClearDeletedMessage;
import ru.synodex.cgate.messages.P2ReplOnlineMessage;

public class ListenerTest extends NativeTest {

	@Test
	public void openDeliversOpenClearDeletedAndOnline() throws CGateException {
		Connection conn = openConnection();
		// With no name= setting, the listener takes its name from the stream part, LISTENED.
		Listener lsn = new Listener(conn, "p2repl://LISTENED;" + scheme("orders"), subscriber);
		assertEquals("LISTENED", lsn.getName());
		assertEquals(State.CLOSED, lsn.getState());
		lsn.open();
		assertEquals(State.ACTIVE, lsn.getState());
		// A single process call delivers all four messages and returns OK; the next one finds
		// nothing and returns TIMEOUT.
		assertEquals(ErrorCode.OK, conn.process(0));

		assertEquals(4, received.size());
		assertTrue(received.get(0) instanceof OpenMessage);
		for (int i = 0; i < 2; i++) {
			P2ReplClearDeletedMessage cleared = (P2ReplClearDeletedMessage) received.get(1 + i);
			assertEquals(i, cleared.getTableIdx());
			assertEquals(0, cleared.getTableRev());
		}
		assertTrue(received.get(3) instanceof P2ReplOnlineMessage);
		// The subscriber is told which listener and connection each message came through.
		assertSame(lsn, receivedBy.get(3));
		assertSame(conn, receivedOn.get(3));
		assertEquals(ErrorCode.TIMEOUT, conn.process(0));

		lsn.close();
		assertEquals(State.CLOSED, lsn.getState());
		lsn.dispose();
		conn.close();
	}

	@Test
	public void refusesWrongStatesAndTypes() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		Listener lsn = new Listener(conn, "p2repl://ORDERS;name=orders", subscriber);
		// A name= setting overrides the stream name.
		assertEquals("orders", lsn.getName());
		// A listener cannot open before its connection is open.
		assertCode(ErrorCode.INCORRECT_STATE, lsn::open);
		conn.open();
		lsn.open();
		assertCode(ErrorCode.INCORRECT_STATE, lsn::open);
		assertCode(ErrorCode.UNSUPPORTED, () -> new Listener(conn, "p2sys://ORDERS", subscriber));
		conn.close();
		// Closing the connection also closes the listener, so the listener's own close is then
		// refused.
		assertEquals(State.CLOSED, lsn.getState());
		assertCode(ErrorCode.INCORRECT_STATE, lsn::close);
	}

	@Test
	public void closeDropsWhatIsQueued() throws CGateException {
		Connection conn = openConnection();
		Listener lsn = new Listener(conn, "p2repl://ORDERS", subscriber);
		lsn.open();
		lsn.close();
		// Closing before any process call drops the queued open messages, and so does dispose
		// after a reopen; nothing is ever delivered.
		assertEquals(ErrorCode.TIMEOUT, conn.process(0));
		lsn.open();
		lsn.dispose();
		assertEquals(ErrorCode.TIMEOUT, conn.process(0));
		assertEquals(0, received.size());
		conn.close();
	}
}
