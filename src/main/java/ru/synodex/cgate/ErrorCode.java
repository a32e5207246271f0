package ru.synodex.cgate;

/**
 * Код ошибки.
 * <p>
 * При использовании функций CGate, выставляют код ошибки. При {@link CGateException} в нем содержится этот код
 */
public class ErrorCode {
	/**
	 * Начало списка ошибок.
	 */
	public final static int RANGE_BEGIN = 0x20000;

	/**
	 * Функция выполнена без ошибок.
	 */
	public final static int OK = 0x0;

	/**
	 * Непредвиденная ошибка в системе.
	 */
	public final static int INTERNAL = RANGE_BEGIN;

	/**
	 * Ошибка в аргементе функции.
	 */
	public final static int INVALID_ARGUMENT = RANGE_BEGIN + 0x1;

	/**
	 * Данная функциональность системы не поддерживается.
	 */
	public final static int UNSUPPORTED = RANGE_BEGIN + 0x2;

	/**
	 * Вышло время ожидания.
	 */
	public final static int TIMEOUT = RANGE_BEGIN + 0x3;

	/**
	 * Функция выполнена, но следует ее еще раз использовать с именно этими аргументами.
	 */
	public final static int MORE = RANGE_BEGIN + 0x4;

	/**
	 * Некорректное состояние обьекта либо системы.
	 */
	public final static int INCORRECT_STATE = RANGE_BEGIN + 0x5;

	/**
	 * Дублирование идентификаторов или названий.
	 *
	 */
	public final static int DUPLICATE_ID = RANGE_BEGIN + 0x6;

	/**
	 * Предоставленный буфер недостаточного размера.
	 */
	public final static int BUFFER_TOO_SMALL = RANGE_BEGIN + 0x7;

	/**
	 * Значение переполнения.
	 */
	public final static int OVERFLOW = RANGE_BEGIN + 0x8;

	/**
	 * Значение потока.
	 */
	public final static int UNDERFLOW = RANGE_BEGIN + 0x9;

	/**
	 * Offset 0xA, so 0x2000A. Every code in this class except OK lies at RANGE_BEGIN or above, so
	 * 0 is the only success value. CGateException prints codes in hex, which makes these offsets
	 * readable directly.
	 */
	public final static int EOF = RANGE_BEGIN + 0xA;
}
