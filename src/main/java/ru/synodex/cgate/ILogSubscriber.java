package ru.synodex.cgate;

/**
 * Интерфейс для обработчика сообщений лога.
 * <p>
 * Дазный интерфейс позволяет принимать сообщения лога CGate
 *
 */
public interface ILogSubscriber {

	/**
	 * Callback мётод для получения сообщений лога
	 *
	 * @param lvl код уровня сообщения (@see {@link ru.synodex.cgate.LogLevel})
	 * @param loggerName Имя компонента-источника сообщения
	 * @param msg Текст сообщения
	 * @return возвращаемое значение: 0 - продолжить вывод, 1 - остановить вывод
	 */
	int onLogMessage(int lvl, String loggerName, String msg);
}
