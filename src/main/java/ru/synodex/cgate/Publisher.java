/*
 * Wraps a native publisher handle through CGateImpl. The public constructor creates and owns a
 * handle on a connection, open and close drive it, newMessage builds messages against the current
 * scheme, and post sends them. open, close, getState, getScheme, newMessage and post first require
 * an ACTIVE CGate environment and a nonzero handle, and turn a non-OK result into CGateException.
 * dispose destroys an owned handle once, and finalize calls it if the caller did not.
 */
package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;
import ru.synodex.cgate.messages.Message;

public class Publisher implements IPublisher {
	private long ref;
	
	private Connection conn;
	
	private String name;
	
	/**
	 * The native scheme handle that scheme was built from; 0 until the first build.
	 */
	private long cached_scheme;

	private Scheme scheme = null;

	private boolean owner;
	
	/**
	 * Out-parameter reused by every getState call.
	 */
	private IntRef intref;
	
	private boolean disposed = false;
	
	/**
	 * Wraps an existing handle without owning it: conn stays null and dispose never destroys it.
	 */
	private Publisher(long ref) {
		this.ref = ref;
		name = CGateImpl.pub_getname(ref);
		owner = false;
		intref = new IntRef();
	}

	public Publisher(Connection conn, String settings)
			throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		ObjRef oref = new ObjRef();
		int result = CGateImpl.pub_new(conn.ref(), settings, oref, this);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to create publisher");
		this.ref = oref.ref();
		this.conn = conn;
		this.name = CGateImpl.pub_getname(this.ref);
		owner = true;
		intref = new IntRef();
	}

	/**
	 * Invocation of this method makes this object unusable.
	 */
	public void dispose() throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		if (disposed)
			throw new CGateException("Object was already disposed.");

		// Only an owned handle is destroyed and zeroed, after which the other methods fail with
		// 'Uninitialized object'. A non-owning Publisher keeps its ref, and only the disposed flag
		// records the call.
		if (ref != 0 && owner) {
			int result = CGateImpl.pub_destroy(ref);
			if (result != ErrorCode.OK)
				throw new CGateException(result, "Failed to destroy publisher");
			ref = 0;
		}
		disposed = true;
	}

	@Override
	protected void finalize() throws Throwable {
		// dispose still requires an ACTIVE environment, so once CGate is no longer ACTIVE it
		// throws here instead of destroying the handle.
		if (!disposed)
          dispose();
		super.finalize();
	}

	public void open() throws CGateException {
		open("");
	}

	
	public void open(String options) throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (options == null)
			throw new NullPointerException();
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		int result = CGateImpl.pub_open(ref, options);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to open publisher");
	}
	
	public void close() throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		int result = CGateImpl.pub_close(ref);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to close publisher");
	}

	public int getState() throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		int result = CGateImpl.pub_getstate(ref, intref);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to process connection");
		return intref.ref();
	}
	
	public Scheme getScheme() throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		ObjRef oref = new ObjRef();
		int result = CGateImpl.pub_getscheme(ref, oref);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to get publisher scheme");
			
		// The Scheme is rebuilt only when the native handle changes. cached_scheme starts at 0, so
		// a first handle of 0 returns null. The handle is cached only once the Scheme is built, so
		// a failed build is retried.
		if (oref.ref() != cached_scheme) {
			scheme = new Scheme();
			int schemeResult = CGateImpl.pub_newscheme(ref, scheme);
			if (schemeResult != ErrorCode.OK)
				throw new CGateException(schemeResult, "Failed to instance scheme of publisher");
			cached_scheme = oref.ref();
		}
		return scheme;
	}
	
	public Message newMessage(int index, Object data) throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		Message msg[] = new Message[1];
		// getScheme runs for every message, so a changed native scheme is rebuilt first;
		// pub_msgnew fills msg[0].
		int result = CGateImpl.pub_msgnew(ref, index, data, getScheme(), msg);
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to create message");
		return msg[0];
	}
	
	/**
	 * Transmits message for processing
	 * @param msg - message returned by opened Publisher object
	 */
	public void post(Message msg, int flags)
			throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");
		
		if (ref == 0)
			throw new CGateException("Uninitialized object");
		
		// TIMEOUT is tested before the general check, so it surfaces as CGateTimeoutException
		// rather than a plain failure.
		int result = CGateImpl.pub_post(ref, msg, flags);
		// timeout status code
		if (result == ErrorCode.TIMEOUT)
			throw new CGateTimeoutException(result, "Timeout.");
		if (result != ErrorCode.OK)
			throw new CGateException(result, "Failed to post message");
	}
	
	public long getRef() {
		return ref;
	}

	public String getName() {
		return name;
	}

	public Connection getConnection() {
		return conn;
	}
}
