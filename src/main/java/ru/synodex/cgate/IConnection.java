/*
 * Lifecycle contract for a native connection, implemented by Connection, adding event pumping and
 * a name to IState.
 */
package ru.synodex.cgate;

public interface IConnection extends IState {
	public abstract void dispose() throws CGateException;
	public abstract void open() throws CGateException;
	public abstract void open(String settings) throws CGateException;
	public abstract void close() throws CGateException;
	/**
	 * Connection returns the native result code here instead of throwing on non-zero.
	 */
	public abstract int process(int timeout) throws CGateException;
	public abstract int getState() throws CGateException;
	public abstract String getName();
}
