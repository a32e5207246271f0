/*
 * Shared lifecycle; Connection, Listener and Publisher throw CGateException here unless the CGate
 * environment state is 3.
 */
package ru.synodex.cgate;

public interface IState {
	public abstract void dispose() throws CGateException;
	public abstract void open() throws CGateException;
	public abstract void open(String settings) throws CGateException;
	public abstract void close() throws CGateException;
	public abstract int getState() throws CGateException;
}
