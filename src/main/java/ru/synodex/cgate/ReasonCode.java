package ru.synodex.cgate;

/**
 * Содержит константные значения, используемые для определения кода причины вызова события.
 */
public class ReasonCode {
	/** 
	 * <b>Значение</b> : 0 <br>
	 * Источник не определён
	 */
	public static final int UNDEFINED  = 0;
	
    /** 
     * <b>Значение</b> : 1 <br>
     * Передача сообщения инициирована пользователем
     */
    public static final int USER       = 1;
    
    /** 
     * <b>Значение</b> : 2 <br>
     * Произошла ошибка
     */
    public static final int ERROR      = 2;
    
    /** 
     * <b>Значение</b> : 3 <br>
     * Обработка завершена
     */
    public static final int DONE       = 3;
    
    /** 
     * <b>Значение</b> : 4 <br>
     * Получение снэпшота завершено
     */
    public static final int SNAPSHOT_DONE = 4;
}
