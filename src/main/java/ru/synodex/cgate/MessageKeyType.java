package ru.synodex.cgate;

/**
 * Значения ключа для получения информации о сообщении
 *
 */
public class MessageKeyType {

	/**
	 * Ключ представлен как целое число - порядок индекса сообщения в схеме 
	 */
	public final static int KEY_INDEX = 0;

	/**
	 * Ключ представлен как глобальный уникальный идентификатор сообщения (ID)
	 */
	public final static int KEY_ID = 1;

	/**
	 * Ключ представлен как текстовое имя сообщения
	 */
	public final static int KEY_NAME = 2;
}
