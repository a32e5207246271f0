package ru.synodex.cgate;

/**
 * Checked-исключение в CGate
 *
 */
public class CGateException extends Exception {
	private static final long serialVersionUID = 7174262833498995942L;
	/**
	 * Stays 0, equal to ErrorCode.OK, when a constructor without a code is used.
	 */
	private int errCode;

	public CGateException() {
		super();
	}

	public CGateException(String message) {
		super(message);
	}

	public CGateException(Throwable cause) {
		super(cause);
	}

	/**
	 * Конструктор CGate checked-исключения с кодом ошибки.
	 *
	 * @param err код ошибки (см. {@link ErrorCode})
	 * @param msg сообщение об ошибке
	 */
	public CGateException(int err, String msg) {
		// The code is printed in hex: err 0x20005 gives "Code: 20005".
		super(String.format("Message: %s\nCode: %X", msg, err));
		errCode = err;
	}

	/**
	 * Получить код ошибки исключения.
	 *
	 * @return код ошибки (см. {@link ErrorCode})
	 */
	public int getErrCode() {
		return errCode;
	}
}
