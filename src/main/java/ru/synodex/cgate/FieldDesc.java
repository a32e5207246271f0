package ru.synodex.cgate;

/**
 * Описание поля сообщения из схемы
 *
 *
 */
public class FieldDesc {
	private final String name;
	private final String type;
	private final MessageDesc typeMsg;
	private final int offset;
	private final int size;

	/**
	 * Создается нативной частью при построении схемы.
	 */
	private FieldDesc(String name, String type, MessageDesc typeMsg, int offset, int size) {
		this.name = name;
		this.type = type;
		this.typeMsg = typeMsg;
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Получить имя поля
	 *
	 * @return <b>name</b>
	 * 		   Имя поля
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получить тип поля
	 *
	 * @return <b>type</b>
	 * 		   Тип поля (i4, c20, d16.5, ...)
	 */
	public String getType() {
		return type;
	}

	/**
	 * Получить описание вложенного сообщения
	 *
	 * @return <b>typeMsg</b>
	 * 		   Описание сообщения, хранящегося в поле, или null, если поле не является сообщением
	 */
	public MessageDesc getTypeMsg() {
		return typeMsg;
	}

	/**
	 * Получить смещение поля в сообщении
	 *
	 * @return <b>offset</b>
	 * 		   Смещение поля в байтах от начала сообщения
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Получить размер поля
	 *
	 * @return <b>size</b>
	 * 		   Размер поля в байтах
	 */
	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "FieldDesc [name=" + name + ", type=" + type + ", typeMsg="
				+ (typeMsg == null ? null : typeMsg.getName()) + ", offset=" + offset + ", size=" + size + "]";
	}
}
