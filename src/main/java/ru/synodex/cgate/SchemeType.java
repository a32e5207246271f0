package ru.synodex.cgate;

/**
 * Single-bit value; BINARY occupies bit 0.
 */
public class SchemeType {
	/**
	 * Константная величина, указывающая, что представление данных в сообщении
	 * имеет тип Binary Mixed.
	 */
	public static final int BINARY = 0x0001;
}
