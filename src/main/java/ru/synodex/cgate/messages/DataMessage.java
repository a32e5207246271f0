/*
 * Holds a data message that the parent builds from id, index, name, type and scheme, plus a
 * settable user id, address and link to another DataMessage; subclasses pick their own type
 * through the protected constructor.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;
import ru.synodex.cgate.Scheme;

public class DataMessage extends AbstractDataMessage {
	private int userId;
	private String address;
	
	/**
	 * Null until setRefMessage is called, as address is; userId starts at 0.
	 */
	private DataMessage refMessage;

	/**
	 * Package-private; always passes message type MSG_DATA to the parent constructor.
	 */
	DataMessage(int id, int index, String name, Scheme scheme) {
		super(id, index, name, MessageType.MSG_DATA, scheme);
	}
	
	/**
	 * The parent takes type before scheme, so this constructor reorders its arguments when passing
	 * them on.
	 */
	protected DataMessage(int id, int index, String name, Scheme scheme, int type) {
		super(id, index, name, type, scheme);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public DataMessage getRefMessage() {
		return refMessage;
	}

	public void setRefMessage(DataMessage refMessage) {
		this.refMessage = refMessage;
	}

}
