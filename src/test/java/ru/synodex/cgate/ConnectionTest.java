/*
 * Checks a Connection's states while NativeTest keeps the library open: construction leaves it
 * CLOSED, open and close switch state, and calls made in the wrong state fail with
 * INCORRECT_STATE.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConnectionTest extends NativeTest {

	@Test
	public void opensProcessesAndCloses() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		assertEquals("test", conn.getName());
		assertEquals(State.CLOSED, conn.getState());
		conn.open();
		assertEquals(State.ACTIVE, conn.getState());
		// With nothing queued, process(0) returns TIMEOUT as a code instead of throwing.
		assertEquals(ErrorCode.TIMEOUT, conn.process(0));
		conn.close();
		assertEquals(State.CLOSED, conn.getState());
		conn.dispose();
		assertThrows(CGateException.class, conn::open);
	}

	@Test
	public void refusesBadSettings() {
		// p2mcast fails as UNSUPPORTED even though it carries app_name, while the other two
		// strings fail as INVALID_ARGUMENT.
		assertCode(ErrorCode.UNSUPPORTED, () -> new Connection("p2mcast://127.0.0.1:4001;app_name=x"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Connection("p2tcp://127.0.0.1:4001;name=x"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> new Connection("app_name=x"));
	}

	@Test
	public void refusesWrongStates() throws CGateException {
		Connection conn = openConnection();
		assertCode(ErrorCode.INCORRECT_STATE, conn::open);
		// An open connection cannot be disposed.
		assertCode(ErrorCode.INCORRECT_STATE, conn::dispose);
		conn.close();
		assertCode(ErrorCode.INCORRECT_STATE, conn::close);
		// On a closed connection, process reports the error as a return value, not an exception.
		assertEquals(ErrorCode.INCORRECT_STATE, conn.process(0));
	}
}
