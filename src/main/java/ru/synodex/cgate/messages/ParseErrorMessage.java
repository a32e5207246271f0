package ru.synodex.cgate.messages;

import ru.synodex.cgate.Scheme;

public class ParseErrorMessage extends DataMessage {
	private int error = 0;
	
	/**
	 * Private, so only this class can construct it; passes type 400 instead of MSG_DATA.
	 */
	private ParseErrorMessage(int id, int index, String name, Scheme scheme) {
		super(id, index, name, scheme, 400);
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}
}
