package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;
import ru.synodex.cgate.ZBlock;

/**
 * Field class to parse binary field and compose binary field.
 * This class extends Value and throws CGateException if parsing or
 * composing failed.
 * 
 * @see Value
 */
class ValueZ extends Value {
	
	/** Field's Z block for re-use */
	private ZBlock zblock = new ZBlock();

	ValueZ(Message msg, FieldDesc fd) throws CGateException {
		super(msg, fd);
		// Only the first letter is checked, so any z type passes.
		if (fd.getType().charAt(0) != 'z') {
			throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not z block",
					fielddesc.getName()));
		}
	}

	/**
	 * Get a multi-byte field as ZBlock.
	 * 
	 * @return ZBlock
	 */
	@Override
	public ZBlock asZBlock() throws CGateException {
		// Returns the same ZBlock instance on every call, so a later read or set(byte[])
		// overwrites what an earlier caller holds.
		getData().position(fielddesc.getOffset());
		P2TypeParser.parseZ(getData(), fielddesc.getSize(), zblock);
		return zblock;
	}

	/**
	 * Get a multi-byte field of byte array.
	 * 
	 * @return Value as byte array
	 */
	@Override
	public byte[] asBytes() throws CGateException {
		getData().position(fielddesc.getOffset());
		P2TypeParser.parseZ(getData(), fielddesc.getSize(), zblock);
		// The bytes come from the shared zblock, refreshed by the parse just above.
		return zblock.get();
	}

	/**
	 * Serializes ZBlock to binary data of field.
	 * 
	 * @param z ZBlock input value
	 */
	@Override
	public void set(ZBlock z) throws CGateException {
		getData().position(fielddesc.getOffset());
		P2TypeComposer.composeZ(getData(), z);
	}

	/**
	 * Serializes byte array to binary data of field.
	 * 
	 * @param array byte array input value
	 */
	@Override
	public void set(byte[] array) throws CGateException {
		getData().position(fielddesc.getOffset());
		// The array goes into the reused zblock before composing, so it replaces whatever asZBlock
		// last returned.
		zblock.set(array);
		P2TypeComposer.composeZ(getData(), zblock);
	}
	
}
