package ru.synodex.cgate;

/**
 * Each constant is a single bit. Message flags use the low byte and field flags the second byte,
 * so both can be combined in one int.
 */
public class SchemeBinaryMsgDesc {
	/**
	 * Флаг, указывающий, что для сообщения определен числовой идентификатор.
	 */
	public static final int MSG_HAS_ID		   = 0x0001;
	
	/**
	 * Флаг, указывающий, что для сообщения определено его название.
	 */
	public static final int MSG_HAS_NAME	   = 0x0002;
	
	/**
	 * Флаг, указывающий, что для сообщения определено его описание.
	 */
	public static final int MSG_HAS_DESC	   = 0x0004;
	
	/**
	 * Флаг, указывающий, что для сообщения определены пользовательские поля индексов.
	 */
	public static final int MSG_HAS_INDICES	   = 0x0008;
	
	/**
	 * Флаг, указывающий, что для сообщения определена подсказка для времени штемпеля.
	 */
	public static final int MSG_HAS_TIMESTAMP_HINT = 0x0010;
	
	/**
	 * Флаг, указывающий, что для поля сообщения определен числовой идентификатор.
	 */
	public static final int FIELD_HAS_ID = 0x0100;
	
	/**
	 * Флаг, указывающий, что для поля сообщения определено его название.
	 */
	public static final int FIELD_HAS_NAME = 0x0200;
	
	/**
	 * Флаг, указывающий, что для поля сообщения определено его описание.
	 */
	public static final int FIELD_HAS_DESC = 0x0400;
	
	/**
	 * Флаг, указывающий, что для поля определен тип.
	 */
	public static final int FIELD_HAS_TYPE = 0x0800;

	/**
	 * Флаг, указывающий, что для поля определено значение по умолчанию.
	 */
	public static final int FIELD_HAS_DEF_VAL = 0x1000;
}
