package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;

public class Listener implements IListener {
	
	private long ref;
	/**
	 * Native scheme handle that the cached Scheme was built from. It starts at 0, so the first
	 * non-zero handle builds a Scheme.
	 */
	private long cached_scheme;
	private Scheme scheme = null;
	private boolean owner;
	@SuppressWarnings("unused")
	private boolean disposed = false;
	private String name;
	private Connection conn;
	private IntRef intref;
	
	/**
	 * Wraps an existing native handle without ownership. conn stays null, so getConnection()
	 * returns null for such instances.
	 */
	private Listener(long ref) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		this.ref = ref;
		this.name = CGateImpl.lsn_getname(ref);
		this.owner = false;
		this.intref = new IntRef();
	}

	/**
	 * Instance Listener
	 * 
	 * @param conn -  connection reference
	 * @param settings - listener settings
	 * @param listener - reference to ISubscriber interface
	 * @throws CGateException
	 */
	public Listener(Connection conn, String settings, ISubscriber listener) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		ObjRef ref = new ObjRef();

		// The subscriber callback, the Connection and this Listener all go to lsn_new. conn must
		// be non-null because conn.ref() is read first.
		int res = CGateImpl.lsn_new(conn.ref(), settings, listener, ref, conn, this);
		
		if(res == 0){
			// lsn_new ok
			this.ref = ref.ref(); 
			this.conn = conn;
			this.name = CGateImpl.lsn_getname(this.ref);
			this.owner = true;
			this.intref = new IntRef();
		} else {
			throw new CGateException(res, "Failed to create listener");
		}
	}

	/**
	 * Free Listener instance
	 * 
	 * @throws CGateException
	 */
	public void dispose() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if (this.disposed) throw new CGateException("Object was already disposed.");
		
		// dispose Listener
		if(this.ref != 0 && this.owner) {
			int res = CGateImpl.lsn_destroy(this.ref);
			if(res == 0){
			} else {
				throw new CGateException(res, "Failed to destroy listener");
			}
			this.ref = 0;
		}
		// disposed is set only after a successful destroy, so a failed lsn_destroy leaves the call
		// repeatable.
		this.disposed = true;
	}
	
	 /**
	 * Automatic free Listener
	 * 
	 */
	protected void finalize() throws Throwable {
		// dispose() still throws here if CGate.getState() is not 3.
		if (!this.disposed) dispose();
		super.finalize();
	}
	
	/**
	 * Open Listener
	 * 
	 * @throws CGateException
	 */
	public void open() throws CGateException {
		open("");
	}

	/**
	 * Open Listener
	 * 
	 * @param settings - additional settings (optional)
	 * @throws CGateException
	 */
	public void open(String settings) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(settings == null) throw new NullPointerException();
			
		// Reached with 0 after an owning instance has been disposed.
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");	
		
		int res = CGateImpl.lsn_open(this.ref, settings);

		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to open listener");
		}
	}

	/**
	 * Close Listener
	 * 
	 * @throws CGateException
	 */
	public void close() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.lsn_close(this.ref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to close listener");
		}
	}
	
	/**
	 * Get current state of Listener
	 * 
	 * @return current state
	 * @throws CGateException
	 */
	public int getState() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.lsn_getstate(this.ref, this.intref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to process connection");
		}
		
		return this.intref.ref();
	}	

	/**
	 * Get Scheme of Listener
	 * 
	 * @return Scheme
	 * @throws CGateException
	 */
	public Scheme getScheme() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		ObjRef ref = new ObjRef();
		
		int res = CGateImpl.lsn_getscheme(this.ref, ref);

		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to get listener scheme");
		}
		
		// scheme was change?
		if (ref.ref() != this.cached_scheme) {
			// The handle is cached only once lsn_newscheme has built the Scheme, so a failed
			// build is retried by the next call.
	        // instance new scheme
			this.scheme = new Scheme();
			res = CGateImpl.lsn_newscheme(this.ref, this.scheme);
			if(res == 0){
			} else {
				throw new CGateException(res, "Failed to instance scheme of listener");
			}
			this.cached_scheme = ref.ref();
		} 

		return this.scheme;		
	}
	
	/**
	 * Get reference of Listener
	 * 
	 * @return reference
	 */
	public long getRef() {
		// Returns 0 after an owning instance has been disposed.
		return this.ref;
	}
	
	/**
	 * Get name of Listener
	 * 
	 * @return name of Listener
	 */
	public String getName() {
		return this.name;
	}	
	
	/**
	 * Get Connection of Listener
	 * 
	 * @return Connection
	 */
	public Connection getConnection() {
		return this.conn;
	}	
}
