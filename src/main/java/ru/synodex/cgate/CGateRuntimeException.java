/*
 * Unchecked counterpart of CGateException for CGate failures; it carries only a message or a
 * cause, and has no error code.
 */
package ru.synodex.cgate;

/**
 * Unchecked-исключение в CGate
 *
 */
public class CGateRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -5259200762477750552L;

	public CGateRuntimeException() {
		super();
	}

	public CGateRuntimeException(String message) {
		super(message);
	}

	public CGateRuntimeException(Throwable cause) {
		super(cause);
	}
}
