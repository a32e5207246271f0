package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;
import ru.synodex.cgate.messages.Message;

public class Publisher implements IPublisher{
	private long ref;
	private long cached_scheme;
	private Scheme scheme = null;
	private boolean owner;
	@SuppressWarnings("unused")
	private boolean disposed = false;
	private String name;
	private Connection conn;
	private IntRef intref;
	
	/**
	 * Wraps an existing handle without ownership and, unlike the public constructor, skips the
	 * environment check. conn stays null.
	 */
	private Publisher(long ref) {
		this.ref = ref;
		this.name = CGateImpl.pub_getname(ref);
		this.owner = false;
		this.intref = new IntRef();
	}

	/**
	 * Instance Publisher
	 * 
	 * @param conn -  connection reference
	 * @param settings - publisher settings
	 * @throws CGateException
	 */
	public Publisher(Connection conn, String settings) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");
		
		ObjRef ref = new ObjRef();
		// conn must be non-null because conn.ref() is read before the native call.
		int res = CGateImpl.pub_new(conn.ref(), settings, ref, this);
		
		if(res == 0){
			// pub_new ok
			this.ref = ref.ref(); 
			this.conn = conn;
			this.name = CGateImpl.pub_getname(this.ref);
			this.owner = true;
			this.intref = new IntRef();
		} else {
			throw new CGateException(res, "Failed to create publisher");
		}
	}

	/**
	 * Free Publisher instance
	 * 
	 * @throws CGateException
	 */
	public void dispose() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if (this.disposed) throw new CGateException("Object was already disposed.");
		
		// dispose Publisher
		if(this.ref != 0 && this.owner) {
			int res = CGateImpl.pub_destroy(this.ref);
			if(res == 0){
			} else {
				throw new CGateException(res, "Failed to destroy publisher");
			}
			this.ref = 0;
		}
		// disposed is set only after a successful destroy, so a failed pub_destroy leaves the call
		// repeatable.
		this.disposed = true;
	}
	
	 /**
	 * Automatic free Publisher
	 * 
	 */
	protected void finalize() throws Throwable {
		// dispose() still throws here if CGate.getState() is not 3.
		if (!this.disposed) dispose();
		super.finalize();
	}
	
	/**
	 * Open Publisher
	 * 
	 * @throws CGateException
	 */
	public void open() throws CGateException {
		open("");
	}

	/**
	 * Open Publisher
	 * 
	 * @param settings - additional settings (optional)
	 * @throws CGateException
	 */
	public void open(String settings) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(settings == null) throw new NullPointerException();
			
		if(this.ref == 0)
			throw new CGateException("Uninitialized object");	
		
		int res = CGateImpl.pub_open(this.ref, settings);

		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to open publisher");
		}
	}

	/**
	 * Close Publisher
	 * 
	 * @throws CGateException
	 */
	public void close() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.pub_close(this.ref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to close publisher");
		}
	}
	
	/**
	 * Get current state of Publisher
	 * 
	 * @return current state
	 * @throws CGateException
	 */
	public int getState() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		int res = CGateImpl.pub_getstate(this.ref, this.intref);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to process connection");
		}
		
		return this.intref.ref();
	}	

	/**
	 * Get Scheme of Publisher
	 * 
	 * @return Scheme
	 * @throws CGateException
	 */
	public Scheme getScheme() throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		ObjRef ref = new ObjRef();
		
		int res = CGateImpl.pub_getscheme(this.ref, ref);

		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to get publisher scheme");
		}
		
		// scheme was change?
		if (ref.ref() != this.cached_scheme) {
			// The handle is cached only once pub_newscheme has built the Scheme, so a failed
			// build is retried by the next call.
	        // instance new scheme
			this.scheme = new Scheme();
			res = CGateImpl.pub_newscheme(this.ref, this.scheme);
			if(res == 0){
			} else {
				throw new CGateException(res, "Failed to instance scheme of publisher");
			}
			this.cached_scheme = ref.ref();
		} 

		return this.scheme;
	}
	
	/**
	 * Create new message for Publisher
	 * 
	 * @param msgType - new message type 
	 * @param data - message data
	 * @return new message
	 * @throws CGateException
	 */
	public Message newMessage(int msgType, Object data) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		// One-element array used as the out-parameter that pub_msgnew fills.
		Message msg[] = new Message[1];
		
		// getScheme() runs first, repeats the environment and handle checks, and may rebuild the
		// cached Scheme. Its exceptions propagate before pub_msgnew is called.
		int res = CGateImpl.pub_msgnew(this.ref, msgType, data, getScheme(), msg);
		
		if(res == 0){
		} else {
			throw new CGateException(res, "Failed to create message");
		}
		
		return msg[0];
	}

	/**
	 * Post message via Publisher
	 * 
	 * @param msg - message to post
	 * @param flags - post flags
	 * @throws CGateException
	 */
	public void post(Message msg, int flags) throws CGateException {
		if (CGate.getState() != 3) throw new CGateException("CGate environment is not opened.");

		if(this.ref == 0)
			throw new CGateException("Uninitialized object");

		// flags are passed to the native call unchanged.
		int res = CGateImpl.pub_post(this.ref, msg, flags);
		
		// 131075 - timeout result code
		if (res == 131075) {
			throw new CGateTimeoutException(res, "Timeout.");
		} else 
		if (res == 0) {
		} else {
			throw new CGateException(res, "Failed to post message");
		}
	}
	
	/**
	 * Get reference of Publisher
	 * 
	 * @return reference
	 */
	public long getRef() {
		// Returns 0 after an owning instance has been disposed.
		return this.ref;
	}
	
	/**
	 * Get name of Publisher
	 * 
	 * @return name of Publisher
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get Connection of Publisher
	 * 
	 * @return Connection
	 */
	public Connection getConnection() {
		return this.conn;
	}	
}
