package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;

/* Java Wrapper for CGate C library
 * 
 * Similar interfaces for all building parts: Connection, Listener and Publisher
 */ 

public class Connection implements IConnection {
	/**
	 * Native handle. 0 means there is no native object, and every call below that needs it throws
	 * "Uninitialized object" while it is 0.
	 */
	private long ref = 0;
	/**
	 * Only instances made by the public constructor own the handle and destroy it in dispose().
	 * Wrapped handles are never destroyed here.
	 */
	private boolean owner; // owner of ref is defined be owner variable
	@SuppressWarnings("unused")
	private boolean disposed = false;
	private String name;
	private static final int ERR_NOREFERENCE = 0x40000;

	/**
	 * Reused out-parameter for conn_getstate, so getState() allocates nothing per call.
	 */
	private IntRef intref;

	long ref() {
		return ref;
	}
	
	/**
	 * Connection refrence via constructor
	 * @param ref
	 */
	private Connection(long ref) {
		// Wraps an existing native handle without taking ownership. The name is not read here, so
		// getName() returns null for such instances.
		this.ref = ref;
		this.owner = false;
		this.intref = new IntRef();
	}

	/**
	 * Instance Connection
	 * 
	 * @param settings - connection settings
	 * @throws CGateException
	 */
	public Connection(String settings) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		ObjRef ref = new ObjRef();

		// This instance is passed to conn_new together with the out-reference that receives the
		// new handle.
		int res = CGateImpl.conn_new(settings, ref, this);

		if(res == 0){
			// conn_new ok
			this.ref = ref.ref(); 
			// The name is read once at creation, and getName() returns this cached value.
			this.name = CGateImpl.conn_getname(ref.ref());
			this.owner = true;
			this.intref = new IntRef();
		} else {
			throw new CGateException(res, "Failed to create connection");
		}
	}

	/**
	 * Free Connection instance
	 * 
	 * @throws CGateException
	 */
	public void dispose() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		// disposed is set in the finally block even when conn_destroy fails, so a second dispose()
		// always throws instead of retrying.
		try {
			if (this.disposed) throw new CGateException("Object was already disposed.");
			
			// dispose ObjRef
			if(this.ref != 0 && this.owner) {
				int res = CGateImpl.conn_destroy(this.ref);
				if(res == 0){
				} else {
					throw new CGateException(res, "Failed to destroy connection");
				}
				// Clearing the handle makes later open, close, process and getState calls throw
				// "Uninitialized object".
				this.ref = 0;
			}
		} finally {
			this.disposed = true;
		}
	}
	
	 /**
	 * Automatic free Connection
	 * 
	 */
	protected void finalize() throws Throwable {
		// dispose() still throws here if CGate.getState() is not 3.
		if (!this.disposed) dispose();
		super.finalize();
	}
	
	/**
	 * Open Connection
	 * 
	 * @throws CGateException
	 */
	public void open() throws CGateException{
		// Passes an empty settings string. open(String) rejects null with NullPointerException.
		open("");
	}

	/**
	 * Open Connection
	 * 
	 * @param settings - additional settings (optional)
	 * @throws CGateException
	 */
	public void open(String settings) throws CGateException{
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(settings == null) throw new NullPointerException();
			
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");	
		
		int res = CGateImpl.conn_open(this.ref, settings);

		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to open connection");
		}
	}

	/**
	 * Close Connection
	 * 
	 * @throws CGateException
	 */
	public void close() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.conn_close(this.ref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to close connection");
		}
	}

	/**
	 * Process event on Connection
	 * 
	 * @param timeout - processing timeout
	 * @return result code of processing
	 * @throws CGateException
	 */
	public int process(int timeout) throws CGateException{
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		int res;
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");	
		
		// The native result code is returned unchecked, so a non-zero result does not throw here.
		res = CGateImpl.conn_process(this.ref, timeout);
		
		return res;
	}

	/**
	 * Get current state of Connection
	 * 
	 * @return current state
	 * @throws CGateException
	 */
	public int getState() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.conn_getstate(this.ref, this.intref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to process connection");
		}
		
		// Value written into intref by conn_getstate.
		return this.intref.ref();
	}
	
	/**
	 * Get name of Connection
	 * 
	 * @return current name of Connection
	 */
	public String getName() {
		return this.name;
	}
}
