package ru.synodex.cgate;

import java.nio.ByteBuffer;

/**
 * Описание значения поля в таблице из недоставленного сообщения
 * <p/>
 * CGate не обрабатывает значения, хранящиеся во внутреннем буфере.
 *
 */
public class FieldValueDesc {

	/**
	 * Имя поля
	 */
	private final String name;

	/**
	 * Пояснение для поля
	 */
	private final String desc;

	/**
	 * Буфер с данными - не обрабатывается в CGate. Для обработки использовать один из следующих классов
	 *    <ul>
	 *    <li>ru.synodex.cgate.P2BinaryDecimal – для работы с P2BinaryDecimal – бинарным типом с точкой
	 *    <li>ru.synodex.cgate.P2BinaryDouble – для работы с P2BinaryDecimal – бинарным типом с точкой
	 *    <li>ru.synodex.cgate.P2BinaryDate – для работы с P2BCDDate - датой
	 *    <li>ru.synodex.cgate.P2BinaryMoment – для работы с P2BCDMoment – моментом
	 *    <li>ru.synodex.cgate.P2CharPointer – для работы с указателям
	 *    <li>ru.synodex.cgate.P2Char, ru.synodex.cgate.P2Int1, ru.synodex.cgate.P2Int2, ru.synodex.cgate.P2Int4, ru.synodex.cgate.P2Int8, ru.synodex.cgate.P2Uint1, ru.synodex.cgate.P2Uint2, ru.synodex.cgate.P2Uint4, ru.synodex.cgate.P2Uint8
	 *    </ul>
	 */
	private final ByteBuffer value;

	/**
	 * Bit mask value.
	 * <p/>
	 * Маска бита поля.
	 * Валидная только для целочисленных типов, в противном случае CG_MAXUINT64.
	 * Значение указывается посредством флагов сообщения, следовательно, позволяет идентифицировать поле со значением,
	 * которое пришло в недоставленном сообщении
	 * (mask & флаги сообщения == mask)
	 * <p/>
	 * Маска бита. Указывается схемой в атрибуте параметра
	 */
	private final long mask;

	/**
	 * Stores the references as given, with no null checks and no copies. The ByteBuffer is shared
	 * with whoever built this object.
	 */
	public FieldValueDesc(String name, String desc, ByteBuffer value, long mask) {
		this.name = name;
		this.desc = desc;
		this.value = value;
		this.mask = mask;
	}

	/**
	 * Получить имя поля
	 *
	 * @return
	 *     <b>name</b>
	 *     Имя поля
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получить пояснение к полю
	 *
	 * @return
	 *     <b>desc</b>
	 *     Пояснение для поля
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Получить buffer*
	 *
	 * @return
	 *     <b>data</b>
	 *     Буфер с данными - не обрабатывается в CGate. Для обработки использовать один из следующих классов
     *     <ul>
     *     <li>ru.synodex.cgate.P2BinaryDecimal – для работы с P2BinaryDecimal – бинарным типом с точкой
     *     <li>ru.synodex.cgate.P2BinaryDouble – для работы с P2BinaryDecimal – бинарным типом с точкой
     *     <li>ru.synodex.cgate.P2BinaryDate – для работы с P2BCDDate - датой
     *     <li>ru.synodex.cgate.P2BinaryMoment – для работы с P2BCDMoment – моментом
     *     <li>ru.synodex.cgate.P2CharPointer – для работы с указателям
     *     <li>ru.synodex.cgate.P2Char, ru.synodex.cgate.P2Int1, ru.synodex.cgate.P2Int2, ru.synodex.cgate.P2Int4, ru.synodex.cgate.P2Int8, ru.synodex.cgate.P2Uint1, ru.synodex.cgate.P2Uint2, ru.synodex.cgate.P2Uint4, ru.synodex.cgate.P2Uint8
     *     </ul>
	 */
	public ByteBuffer getValue() {
		// This is the same buffer, not a duplicate. Relative reads move its position for every
		// later caller, so use absolute gets or duplicate() when reading more than once.
		return value;
	}

	/**
	 * Получить bit mask
	 *
	 * @return
	 *     <b>mask*</b>
	 *     Маска бита. Значение указывается посредством флагов сообщения, следовательно,
	 *     позволяет идентифицировать поле со значением, которое пришло в недоставленном сообщении.
	 */
	public long getMask() {
		// A field is present when (mask & flags) == mask. For mask 0x4, flags 0x6 give 0x4 and the
		// field is present; flags 0x2 give 0 and it is absent. The parentheses are needed, since
		// == binds tighter than &.
		return mask;
	}

	@Override
	public String toString() {
		// ByteBuffer.toString shows position, limit and capacity, not the bytes.
		return "FieldValueDesc [name=" + name + ", desc=" + desc + ", value="
				+ value + ", mask=" + mask
				+ "]";
	}

}
