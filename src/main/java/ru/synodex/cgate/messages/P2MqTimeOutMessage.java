package ru.synodex.cgate.messages;

public class P2MqTimeOutMessage extends Message {
	int userId;

	/**
	 * Private constructor fixes the type at 4097. userId stays 0 until set.
	 */
	private P2MqTimeOutMessage() {
		super(4097);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
