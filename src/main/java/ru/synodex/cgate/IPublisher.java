/*
 * Publisher contract: the IState lifecycle plus building messages against the current scheme and
 * posting them.
 */
package ru.synodex.cgate;

import ru.synodex.cgate.messages.Message;

public interface IPublisher extends IState {
	public abstract void dispose() throws CGateException;
	public abstract void open() throws CGateException;
	public abstract void open(String settings) throws CGateException;	
	public abstract void close() throws CGateException;
	public abstract int getState() throws CGateException;
	public abstract Scheme getScheme() throws CGateException;
	/**
	 * Publisher calls getScheme before building, so a changed scheme is picked up first.
	 */
	public abstract Message newMessage(int msgType, Object data) throws CGateException;
	/**
	 * Publisher throws CGateTimeoutException for result 131075, CGateException for other non-zero
	 * results.
	 */
	public abstract void post(Message msg, int flags) throws CGateException;
	public abstract long getRef();
	public abstract String getName();
	public abstract Connection getConnection();
}
