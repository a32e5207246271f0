/*
 * Listener contract: the IState lifecycle plus the native handle, name, owning Connection and data
 * scheme.
 */
package ru.synodex.cgate;

public interface IListener extends IState {
	public abstract void dispose() throws CGateException;
	public abstract void open() throws CGateException;
	public abstract void open(String settings) throws CGateException;	
	public abstract void close() throws CGateException;
	public abstract int getState() throws CGateException;
	/**
	 * Listener builds a new Scheme only when the native scheme handle changes, otherwise reusing
	 * the cached one.
	 */
	public abstract Scheme getScheme() throws CGateException;
	public abstract long getRef();
	public abstract String getName();
	public abstract Connection getConnection();
}
