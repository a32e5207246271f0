/*
 * Exposes a message's raw buffer as typed fields described by a scheme. The first call to any
 * field getter runs initScheme, which reads the MessageDesc at this message's index and builds one
 * Value per field through makeValue. It stores them three ways: an array in field order, a map by
 * name and an array of names. Each Value takes this message as parent and reads its data.
 * subMessage makes a nested message that views a slice of this buffer, starting at a field's
 * offset.
 */
package ru.synodex.cgate.messages;

import java.util.HashMap;
import java.util.Map;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.CGateRuntimeException;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.MessageDesc;
import ru.synodex.cgate.Scheme;

public class AbstractDataMessage extends Message {
	private int id;
	private int index;
	private String name;
	
	private Map<String, Value> valuesByName = null;
	private Value[] valuesByIndex = null;
	private String[] fieldNames;
	private boolean schemeReady = false;
	private Scheme scheme;
	
	/**
	 * Picks the Value class from the field's type code, e.g. "c10" gives ValueCXX. Both 'd' and
	 * 's' give ValueBCD. A 'b' field with a nested message description gives ValueM rather than
	 * ValueB. A CGateException from a Value constructor is rethrown as RuntimeException without
	 * its cause.
	 */
	private Value makeValue(FieldDesc desc) {
		try {
			// Integer types match exactly, and each unsigned type has its own class.
			// Other kinds match by first letter only. An empty type string throws
			// StringIndexOutOfBoundsException, which is not caught here.
			if (desc.getType().equals("i1"))
				return new ValueI1(this, desc);
			else if (desc.getType().equals("u1"))
				return new ValueU1(this, desc);
			else if (desc.getType().equals("i2"))
				return new ValueI2(this, desc);
			else if (desc.getType().equals("u2"))
				return new ValueU2(this, desc);
			else if (desc.getType().equals("i4"))
				return new ValueI4(this, desc);
			else if (desc.getType().equals("u4"))
				return new ValueU4(this, desc);
			else if (desc.getType().equals("i8"))
				return new ValueI8(this, desc);
			else if (desc.getType().equals("u8"))
				return new ValueU8(this, desc);
			else if (desc.getType().charAt(0) == 'c')
				return new ValueCXX(this, desc);
			else if (desc.getType().charAt(0) == 'w')
				return new ValueWXX(this, desc);
			else if (desc.getType().charAt(0) == 'd')
				return new ValueBCD(this, desc);
			else if (desc.getType().charAt(0) == 's')
				return new ValueBCD(this, desc);
			else if (desc.getType().equals("t"))
				return new ValueT(this, desc);
			else if (desc.getType().charAt(0) == 'b' && desc.getTypeMsg() != null)
				return new ValueM(this, desc);
			else if (desc.getType().charAt(0) == 'b')
				return new ValueB(this, desc);
			else if (desc.getType().charAt(0) == 'z')
				return new ValueZ(this, desc);
			else if (desc.getType().equals("f"))
				return new ValueF(this, desc);
			else if (desc.getType().equals("a"))
				return new ValueA(this, desc);
			else
				throw new RuntimeException("Failed to create value descriptor - unsupported type");
		} catch (CGateException e) {
			throw new RuntimeException("Failed to create value descriptor");
		}
	}
	
	/**
	 * Runs once per message. schemeReady is set even when scheme is null, so later getters skip
	 * the rebuild and throw "No scheme". An index outside the scheme's message array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void initScheme() {
		if (scheme != null) {
			MessageDesc desc = scheme.getMessages()[getMsgIndex()];
			valuesByIndex = new Value[desc.getFields().length];
			valuesByName = new HashMap<String, Value>();
			fieldNames = new String[desc.getFields().length];
			int current_idx = 0;
			for (FieldDesc fdesc : desc.getFields()) {
				Value v = makeValue(fdesc);
				valuesByIndex[current_idx] = v;
				fieldNames[current_idx] = fdesc.getName();
				// If two fields share a name, the later one replaces the earlier in the map, while
				// both keep their slots in the index array.
				valuesByName.put(fdesc.getName(), v);
				current_idx++;
			}
		}
		schemeReady = true;
	}

	protected Scheme getScheme() { return scheme; }

	protected AbstractDataMessage(int id, int index, String name, int type, Scheme scheme) {
		super(type);
		this.id = id;
		this.index = index;
		this.name = name;
		this.scheme = scheme;
	}
	
	/**
	 * Returns the internal array, not a copy, so a change to a slot is seen by later getField(int)
	 * calls.
	 */
	public Value[] getFields() {
		if (!schemeReady) 
			initScheme();
		if (scheme == null) 
			throw new CGateRuntimeException("No scheme");
		return valuesByIndex;
	}
	
	public Value getField(int index) {
		if (!schemeReady) 
			initScheme();
		if (scheme == null) 
			throw new CGateRuntimeException("No scheme");
		// An index outside 0 to field count minus 1 throws ArrayIndexOutOfBoundsException.
		return valuesByIndex[index];
	}
	
	public Value getField(String name) {
		if (!schemeReady) 
			initScheme();
		if (scheme == null) 
			throw new CGateRuntimeException("No scheme");
		// Returns null for a name the scheme does not define.
		return valuesByName.get(name);
	}
	
	public String[] getFieldNames() {
		if (!schemeReady) 
			initScheme();
		if (scheme == null) 
			throw new CGateRuntimeException("No scheme");
		return fieldNames;
	}	
	
	public int getMsgId() {
		return id;
	}

	public int getMsgIndex() {
		return index;
	}

	public String getMsgName() {
		return name;
	}

    void setMsgId(int id) { this.id = id; }
    void setMsgIndex(int index) { this.index = index; }
    void setMsgName(String name) { this.name = name; }

    // create a new temporary message from nested field and return it
    AbstractDataMessage subMessage(FieldDesc fd) {
      // The nested message keeps this message's type and scheme. Its index comes from looking up
      // the nested message's name in the scheme.
      MessageDesc nested_message_desc = fd.getTypeMsg();
      AbstractDataMessage m = new AbstractDataMessage(
          (int)nested_message_desc.getId(),
          scheme.getMessageIndex(nested_message_desc.getName()),
          nested_message_desc.getName(),
          getType(),
          scheme);

      // Moves this buffer's position to the field offset and slices there, so the nested message
      // shares the bytes from that offset onward and writes show in the parent. The parent's
      // position stays moved. setData then sets little-endian again, because a slice starts
      // big-endian.
      this.getData().position(fd.getOffset());
      m.setData(this.getData().slice());
      // Builds the nested fields at once instead of waiting for the first getter.
      m.initScheme();
      return m;
    }
}
