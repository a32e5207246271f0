package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class P2ReplOnlineMessage extends Message {
	/**
	 * Private constructor, so no other class creates one directly. The type is always MSG_P2REPL_ONLINE.
	 */
	private P2ReplOnlineMessage() {
		super(MessageType.MSG_P2REPL_ONLINE);
	}
}
