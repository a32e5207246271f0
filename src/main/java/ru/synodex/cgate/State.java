package ru.synodex.cgate;

/**
 * Содержит константные значения, используемые для определения состояния
 * ассоциированного объекта. 
 */
public class State {
	/** 
	 * <b>Значение</b> : 0 <br>
	 * Закрыто
	 */
	public static final int CLOSED = 0;
	
	/** 
	 * <b>Значение</b> : 1 <br>
	 * Ошибка
	 */
	public static final int ERROR = 1;
	/** 
	 * <b>Значение</b> : 2 <br>
	 * Процесс открытия
	 */
	public static final int OPENING = 2;
	/** 
	 * <b>Значение</b> : 3 <br>
	 * Активно 
	 */
	public static final int ACTIVE = 3;
}
