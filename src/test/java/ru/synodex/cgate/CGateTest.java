/*
 * Checks the library-wide lifecycle: open and close each succeed once per cycle, exit handlers run
 * at close, and log calls reach a user logger only while it is installed.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.synodex.cgate.impl.CGateImpl;

public class CGateTest {

	@Test
	public void openAndCloseSetTheStateOnce() throws CGateException {
		CGate.open("");
		try {
			assertEquals(State.ACTIVE, CGate.getState());
			// A second open is refused with INCORRECT_STATE and leaves the state ACTIVE.
			assertEquals(ErrorCode.INCORRECT_STATE, assertThrows(CGateException.class, () -> CGate.open("")).getErrCode());
			assertEquals(State.ACTIVE, CGate.getState());
		} finally {
			CGate.close();
		}
		assertEquals(State.CLOSED, CGate.getState());
		assertEquals(ErrorCode.INCORRECT_STATE, assertThrows(CGateException.class, CGate::close).getErrCode());
		// Once the library is closed, even constructing a Connection throws.
		assertThrows(CGateException.class, () -> new Connection(NativeTest.CONNECTION));
	}

	@Test
	public void exitHandlersRunOnClose() throws CGateException {
		int[] calls = {0};
		CGate.open("");
		CGate.register_exithandler(() -> calls[0]++);
		// Registering a handler does not run it.
		assertEquals(0, calls[0]);
		CGate.close();
		assertEquals(1, calls[0]);
	}

	@Test
	public void logMessagesReachTheUserLoggerWithTheirLevel() throws CGateException {
		List<String> lines = new ArrayList<String>();
		CGateImpl.log_setuserlogger((lvl, component, msg) -> {
			// lvl is used as an index into LogLevel.values(), so the level numbers the logger
			// receives must follow the enum's declaration order.
			lines.add(LogLevel.values()[lvl] + " " + msg);
			return 1;
		});
		try {
			CGate.logInfo("hello");
			CGate.logError("trouble");
		} finally {
			CGateImpl.log_setuserlogger(null);
		}
		// Sent after the logger is removed, so it must not show up in lines.
		CGate.logDebug("not caught");
		assertEquals(List.of("INFO hello", "ERROR trouble"), lines);
	}
}
