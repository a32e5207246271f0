package ru.synodex.cgate;

/**
 * Тип сообщения 
 *
 *
 */
public class MessageType {

	/** Тип сообщения - открытие группы */
	public final static int MSG_OPEN = 0x100;
	/** Тип сообщения - закрытие группы */
	public final static int MSG_CLOSE = 0x101;
	/** Тип сообщения - маркер времени */
	public final static int MSG_TIME = 0x102;

	/** Тип сообщения - блок данных (снимка состояния таблицы) */
	public final static int MSG_DATA = 0x110;
	/** Тип сообщения - поток данных для маркера */
	public final static int MSG_STREAM_DATA = 0x120;

	/** Тип сообщения - начало транзакции */
	public final static int MSG_TN_BEGIN = 0x200;
	/** Тип сообщения - конец транзакции */
	public final static int MSG_TN_COMMIT = 0x210;

	/**
	 * Диапазон сообщений репликации P2MQ
	 */
	public final static int MSG_P2MQ_RANGE_START = 0x1000;

	/**
	 * Сообщение репликации P2MQ - информация о таймауте
	 */
	public final static int MSG_P2MQ_TIMEOUT = 0x1001;

	/**
	 * Диапазон сообщений репликации P2Replication
	 */
	public final static int MSG_P2REPL_RANGE_START = 0x1100;

	/**
	 * Сообщение репликации P2Replication - информация о номере жизни данных в поте
	 */
	public final static int MSG_P2REPL_LIFENUM = 0x1110;

	/**
	 * Сообщение репликации P2Replication - номер записи таблицы, которая пришла как последняя в поток перед началом репликации;
	 * о номере жизни самой таблицы и об очистке удаленных записей
	 */
	public final static int MSG_P2REPL_CLEARDELETED = 0x1111;

	/**
	 * Сообщение репликации P2Replication - информация о том, что данные пришли в режиме онлайн (репликация перешла в онлайн)
	 */
	public final static int MSG_P2REPL_ONLINE = 0x1112;

	/**
	 * Сообщение репликации P2Replication - состояние репликации
	 */
	public final static int MSG_P2REPL_REPLSTATE = 0x1115;
}
