/*
 * Declares a Message subtype whose sole, private constructor passes 544 to Message.
 */
package ru.synodex.cgate.messages;

public class TnRollbackMessage extends Message {
	
	@SuppressWarnings("unused")
	private TnRollbackMessage() {
		super(544);
	}

}
