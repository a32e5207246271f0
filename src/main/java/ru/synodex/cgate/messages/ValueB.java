package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;

/**
 * Field class to parse binary field and compose binary field.
 * This class extends Value and throws CGateException if parsing or
 * composing failed.
 * 
 * @see Value
 */
class ValueB extends Value {
	
	/**
	 * Constructor. Binds the field to the parent message.
	 * Field type has to be "b".
	 *
	 * @param msg Parent message.
	 * @param fd Description of field.
	 */
	ValueB(Message msg, FieldDesc fd) throws CGateException {
		super(msg, fd);
		// Only the first letter is checked, so any b type is accepted; AbstractDataMessage routes
		// b types with a nested message to ValueM instead.
		if (fd.getType().charAt(0) != 'b') {
			throw new CGateException(ErrorCode.INTERNAL, String.format(
					"Field \"%s\" is not binary", fielddesc.getName()));
		}
	}

	/**
	 * Get a multi-byte field of byte array. Sets position of parent tag value
	 * to the offset of that field.
	 * 
	 * @return Byte array
	 */
	@Override
	public byte[] asBytes() throws CGateException {
		// Position is set first because the buffer is shared with every other field of the
		// message.
		getData().position(fielddesc.getOffset());
		return P2TypeParser.parseB(getData(), fielddesc.getSize());
	}

	/**
	 * Serializes byte array to binary field.
	 *
	 * @param data Input byte array to serialize and set to field.
	 */
	@Override
	public void set(byte[] data) throws CGateException {
		getData().position(fielddesc.getOffset());
		// Writes with the field's declared size, not the array length.
		P2TypeComposer.composeB(getData(), data, fielddesc.getSize());
	}

}
