package ru.synodex.cgate.impl;

/**
 * Wrapper over long for passing references between native code and java
 */
public class ObjRef
{
	/**
	 * Holds 0 after the no-argument constructor until set() is called.
	 */
	private long refvalue;
	
    public ObjRef() {

    }

	public ObjRef(long value) {
		refvalue = value;
	}

	public void set(long value) {
		refvalue = value;
	}
	
	public long ref() {
		return refvalue;
	}
}
