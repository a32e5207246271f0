package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;

/**
 * Класс для управления окружением CGate. <br/>
 * Класс содержит статические методы для открытия/закрытия CGate окружения,
 * получения состояния окружения и записи данных в лог.
 *
 */
public class CGate {
	/**
	 * Маркер некорректного индекса поля.
	 */
	public final static int CG_INDEX_INVALID = -1;
	/**
	 * Маркер последней записи таблицы.
	 */
	public static final long CG_MAX_REVISON = 9223372036854775807L;
	/**
	 * Состояние окружения CGate (0 - закрыто, 3 - открыто).
	 * Класс сам управляет значением переменной.
	 */
	private static int state = State.CLOSED;

	/**
	 * Открыть CGate окружение. <br/>
	 * Данный метод открывает само CGate окружение. Далее необходимо
	 * создать хотя бы одно соединение, открыть его
	 * и начать загружать схему и данные из информационных потоков
	 *
	 * @param settings
	 *		Настройки окружения CGate
	 * @throws CGateException
	 * 	  Не удалось открыть окружения CGate
	 */
	public static void open(String settings) throws CGateException {
		// A null settings string is rejected with NullPointerException before it reaches the
		// native env_open call.
		if(settings == null)  
			throw new NullPointerException();

		int err = CGateImpl.env_open(settings);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to open CGate");

		// State becomes ACTIVE only after env_open returned OK. Connection, Listener and Publisher
		// refuse to work unless it is ACTIVE. A failed open leaves the previous state in place.
		state = State.ACTIVE;
		// getImplementationVersion yields null when the jar manifest has no version, so this log
		// line then reads null.
		CGateImpl.log_infostr("Cgate Java version: " + CGate.class.getPackage().getImplementationVersion());
	}
	
	/**
	 * Закрыть CGate окружение. <br/>
	 * Перед закрытием окружения, необходимо уничтожить все созданные соединения и подписчиков
	 *
	 * @throws CGateException
	 * 	  Не удалось закрыть окружения CGate
	 */
	public static void close() throws CGateException {
		int err = CGateImpl.env_close();
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to close CGate");

		// Reset to CLOSED only on success; if env_close fails, the state stays ACTIVE.
		state = State.CLOSED;
	}

	/**
	 * Получение события закрытия окружения CGate. <br/>
	 * При фиксации события закрытия окружения CGate зарегистрированые обработчики должны отключить соединения и очистить данные
	 *
	 * @param handler
	 * 		Обработчик, который будет вызван при закрытии окружения CGate
	 * @throws CGateException
	 * 	  Не удалось зарегистрировать обработчик.
	 */
	public static void register_exithandler(IExitEventHandler handler) throws CGateException {
		CGateImpl.env_register_exithandler(handler);
	}

	/**
	 * Получение состояния окружения CGate. <br/>
	 *
	 * @return Состояние окружения CGate.
	 */
	public static int getState() {
		// Returns CLOSED before the first successful open and after a successful close, and ACTIVE
		// in between.
		return state;
	}

	/**
	 * Логировать сообщение с уровнем INFO.
	 *
	 * @param msg сообщение
	 */
	public static void logInfo(String msg) {
		CGateImpl.log_infostr(msg);
	}

	/**
	 * Логировать сообщение с уровнем ERROR.
	 *
	 * @param msg сообщение
	 */
	public static void logError(String msg) {
		CGateImpl.log_errorstr(msg);
	}

	/**
	 * Логировать сообщение с уровнем DEBUG.
	 *
	 * @param msg сообщение
	 */
	public static void logDebug(String msg) {
		CGateImpl.log_debugstr(msg);
	}

	/**
	 * Логировать сообщение с уровнем TRACE.
	 *
	 * @param msg сообщение
	 */
	public static void logTrace(String msg) {
		CGateImpl.log_tracestr(msg);
	}
}
