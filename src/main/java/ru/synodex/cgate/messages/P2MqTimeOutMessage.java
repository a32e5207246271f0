package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class P2MqTimeOutMessage extends Message {
	int userId;

	/**
	 * Private constructor fixes the type at MSG_P2MQ_TIMEOUT. userId stays 0 until set.
	 */
	private P2MqTimeOutMessage() {
		super(MessageType.MSG_P2MQ_TIMEOUT);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
