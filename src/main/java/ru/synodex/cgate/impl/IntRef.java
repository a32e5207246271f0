package ru.synodex.cgate.impl;

/**
 * Wrapper over int for passing references between native code and java
 */
public class IntRef
{
	/**
	 * Holds 0 after the no-argument constructor until set() is called.
	 */
	private int refvalue;

	public IntRef() {

	}
	
	public IntRef(int value) {
		refvalue = value;
	}

	public void set(int value) {
		refvalue = value;
	}
	
	public int ref() {
		return refvalue;
	}
}
