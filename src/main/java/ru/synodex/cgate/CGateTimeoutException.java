package ru.synodex.cgate;

/**
 * Исключение таймаута CGate
 */
public class CGateTimeoutException extends CGateException {
	private static final long serialVersionUID = -8916112726416790958L;

	public CGateTimeoutException() {
		super();
	}

	public CGateTimeoutException(String message) {
		super(message);
	}

	public CGateTimeoutException(Throwable cause) {
		super(cause);
	}

	/**
	 * Конструктор CGate checked-исключения таймаута с кодом ошибки.
	 *
	 * @param err код ошибки (см. {@link ErrorCode})
	 * @param msg сообщение об ошибке
	 */
	public CGateTimeoutException(int err, String msg) {
		// Goes through CGateException, so getErrCode and the hex message work alike, and catching
		// CGateException also catches timeouts.
		super(err, msg);
	}
}
