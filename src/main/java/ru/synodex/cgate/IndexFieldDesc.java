package ru.synodex.cgate;

/**
 * Описаноие поля индекса из схемы (упорядоченные по индексу поля)
 *
 *
 */
public class IndexFieldDesc {

	/**
	 * Поле;
	 */
	private final FieldDesc field;
	/**
	 * Порядок индекса
	 */
	private final int sortOrder;

	/**
	 * No checks are made: field may be null, and sortOrder is kept as passed.
	 */
	public IndexFieldDesc(FieldDesc field, int sortOrder) {
		this.field = field;
		this.sortOrder = sortOrder;
	}

	/**
	 * Возвращает описание поля для индекса
	 *
	 * @return
	 * 		<b>field</b>
	 * 		Поле индекса
	 */
	public FieldDesc getField() {
		return field;
	}

	/**
	 * Возвращает порядок сортировки поля после индекса
	 *
	 * @return
	 * 		<b>order</b>
	 * 		Порядок поля после индекса
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	@Override
	public String toString() {
		// The field is printed through its own toString.
		return "IndexFieldDesc [field=" + field + ", sortOrder=" + sortOrder + "]";
	}

	
}
