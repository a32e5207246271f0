package ru.synodex.cgate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Описание сообщения
 *
 *
 */
public class MessageDesc {
	private final long id;
	private final String name;
	private final String desc;
	private final FieldDesc[] fieldDescs;
	private final IndexDesc[] indexDescs;
	
	private Map<String, String> hints;
	private Map<String, FieldDesc> fieldsByName;
	private Map<String, IndexDesc> indicesByName;
	
	/**
	 * Lookup maps are built from the arrays. When two fields or two indices share a name, the
	 * later one wins. A null array throws NullPointerException.
	 */
	private void initFields() {
		fieldsByName = new HashMap<String,FieldDesc>();
		for (final FieldDesc fd : fieldDescs) {
			fieldsByName.put(fd.getName(), fd);
		}
		
		indicesByName = new HashMap<String, IndexDesc>();
		for (final IndexDesc id : indexDescs) {
			indicesByName.put(id.getName(), id);
		}
	}
	
	private MessageDesc(long id, String name, String desc, String[] hints, 
			FieldDesc[] fieldDescs, IndexDesc[] indexDescs) {
		super();
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.fieldDescs = fieldDescs;
		this.indexDescs = indexDescs;
		// hints holds flat key, value pairs, read the same way as in IndexDesc: an odd last
		// element is dropped, and a repeated key keeps its last value.
		this.hints = new HashMap<String, String>(hints.length);
		for(int i = 0; i < hints.length/2; i++) {
			this.hints.put(hints[i*2], hints[i*2 + 1]);
		}
		// Must run after fieldDescs and indexDescs are assigned, since it iterates them.
		initFields();
	}

	/**
	 * Получить айди сообщения
	 *
	 * @return <b>messageId</b>
	 *         Айдишник сообщения
	 */
	public long getId() {
		return id;
	}

	/**
	 * Получить имя сообщения
	 *
	 * @return <b>name</b>
	 * 		   Имя сообщения
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получить описание сообщения
	 *
	 * @return <b>desc</b>
	 * 		   Описание сообщения
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Получить значение поля подсказки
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
	 * Получить ключи поля подсказки
	 *
	 * @return
	 * 	  <b>keys</b>
	 * 	  Ключи полей (поле наименования)
	 */
	public String[] getHintKeys() {
		// A fresh array is built on each call, in HashMap order.
		return hints.keySet().toArray(new String[0]);
	}

	/**
	 * Получить описание поля из сообщения
	 *
	 * @return
	 * 	  <b>fieldDescs</b>
	 * 	  Список описаний поля в сообщении
	 */
	public FieldDesc[] getFields() {
		return fieldDescs;
	}

	/**
	 * Получить описание индексов из сообщения
	 *
	 * @return
	 * 	  <b>indices</b>
	 * 	  Список описаний индексов в сообщении
	 */
	public IndexDesc[] getIndices() {
		return indexDescs;
	}

	/**
	 * Получить описание поля из сообщения
	 *
	 * @param name имя поля
	 * @return
	 * 	  <b>field</b>
	 * 	  Описание поля в сообщении
	 */
	public FieldDesc getField(String name) {
		// Returns null for an unknown name.
		return fieldsByName.get(name);
	}

	@Override
	public String toString() {
		return "MessageDesc [id=" + id + ", name=" + name + ", desc=" + desc + ", hints=" + hints
				+ ", fieldDescs=" + Arrays.toString(fieldDescs) + ", indexDescs="
				+ Arrays.toString(indexDescs) + "]";
	}
	
}
