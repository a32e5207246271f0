/*
 * Base for tests that need the library open. JUnit opens it before each test and closes it after,
 * and the shared subscriber appends each delivery to three lists kept at matching indexes. Helpers
 * build connection and scheme settings and check the error code of a thrown CGateException.
 */
package ru.synodex.cgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;

import ru.synodex.cgate.messages.Message;

/**
 * Opens CGate on the native stand-in around each test and collects what subscribers get.
 */
public abstract class NativeTest {
	protected static final String CONNECTION = "p2lrpcq://127.0.0.1:4001;app_name=test";

	protected final List<Message> received = new ArrayList<Message>();
	protected final List<Listener> receivedBy = new ArrayList<Listener>();
	protected final List<Connection> receivedOn = new ArrayList<Connection>();

	protected final ISubscriber subscriber = new ISubscriber() {
		public int onMessage(Connection conn, Listener listener, Message msg) {
			received.add(msg);
			receivedBy.add(listener);
			receivedOn.add(conn);
			return 0;
		}
	};

	@Before
	public void openCGate() throws CGateException {
		CGate.open("");
	}

	@After
	public void closeCGate() throws CGateException {
		CGate.close();
	}

	/** The scheme= setting of a dbscheme of the test scheme file. */
	protected static String scheme(String name) {
		// The file is found on the test classpath; the trailing name selects which scheme in that
		// file to load.
		return "scheme=|FILE|" + NativeTest.class.getResource("/test_scheme.ini").getPath() + "|" + name;
	}

	protected static Connection openConnection() throws CGateException {
		Connection conn = new Connection(CONNECTION);
		conn.open();
		return conn;
	}

	protected static void assertCode(int code, ThrowingRunnable call) {
		// Fails the test if the call throws nothing or throws another exception type; otherwise
		// only getErrCode() is compared.
		assertEquals(code, assertThrows(CGateException.class, call).getErrCode());
	}
}
