/*
 * Stream data record that adds a revision, per-field null flags and a user id to scheme-driven
 * field access. All three are plain holders filled through setters, and the nulls array is kept as
 * given.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;
import ru.synodex.cgate.Scheme;

public class StreamDataMessage extends AbstractDataMessage {
	private long rev;
	private boolean[] nulls;
	private long userId;
	
	/**
	 * Package-private, and the type is always MSG_STREAM_DATA, whatever message the scheme
	 * describes.
	 */
	StreamDataMessage(int id, int index, String name, Scheme scheme) {
		super(id, index, name, MessageType.MSG_STREAM_DATA, scheme);
	}
	
	public long getRev() {
		return rev;
	}
	
	public void setRev(long rev) {
		this.rev = rev;
	}
	
	public boolean[] getNulls() {
		return nulls;
	}
	
	public void setNulls(boolean[] nulls) {
		this.nulls = nulls;
	}
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
		
}
