package ru.synodex.cgate.messages;

public class P2ReplOnlineMessage extends Message {
	/**
	 * Private constructor, so no other class creates one directly. The type is always 4370.
	 */
	private P2ReplOnlineMessage() {
		super(4370);
	}
}
