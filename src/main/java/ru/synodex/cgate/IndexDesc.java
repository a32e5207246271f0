package ru.synodex.cgate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Описание индекса таблицы
 * а также дополнительная информация, указанная в настройках схемы
 *
 *
 */
public class IndexDesc {
	private final String name;
	private final String desc;
	private final Map<String,String> hints;
	private final IndexFieldDesc[] indexFields;
	
	/**
	 * hints is a flat array of pairs: {"a","1","b","2"} gives a=1 and b=2. An odd last element is
	 * dropped by the length/2 bound, a repeated key keeps its last value, and a null array throws
	 * NullPointerException.
	 */
	private IndexDesc(String name, String desc, String[] hints, IndexFieldDesc[] fields) {
		this.name = name;
		this.desc = desc;
		this.indexFields = fields;
		this.hints = new HashMap<String, String>(hints.length);
		for(int i = 0; i < hints.length/2; i++) {
			this.hints.put(hints[i*2], hints[i*2 + 1]);
		}
	}

	/**
	 * Получение имени индекса
	 *
	 * @return
	 *    <b>name</b>
	 *    Имя индекса
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получение комментария, объясняющего индекс
	 *
	 * @return
	 *    <b>desc</b>
	 *    Описание индекса
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Получение значения поля подсказки
	 *
	 * @param key имя поля
	 * @return
	 * 	  <b>value</b>
	 * 	  Значение поля
	 */
	public String getHint(String key) {
		return hints.get(key);
	}

	/**
	 * Получение ключей поля подсказки
	 *
	 * @return
	 * 	  <b>keys</b>
	 * 	  Ключи полей (поле наименования)
	 */
	public String[] getHintKeys() {
		// A fresh array is built on each call, in HashMap order rather than schema order.
		return hints.keySet().toArray(new String[0]);
	}

	/**
	 * Получить описание поля индекса из схемы
	 *
	 * @return
	 * 	  <b>indexFields</b>
	 * 	  Список описаний полей индекса
	 */
	public IndexFieldDesc[] getIndexFields() {
		return indexFields;
	}

	@Override
	public String toString() {
		return "IndexDesc [name=" + name + ", desc=" + desc + ", hints=" + hints + ", indexFields="
				+ Arrays.toString(indexFields) + "]";
	}
	
}
