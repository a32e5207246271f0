/*
 * Reads and writes a field whose type starts with 'c' as a string, positioning the buffer at the
 * field offset before calling the parser or composer.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;

/**
 * value c10,c5,c33
 */
class ValueCXX extends Value
{
	
	
	ValueCXX(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		if (fdesc.getType().charAt(0) != 'c')
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not string", fielddesc.getName()));
	}

	public String asString() throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		// The length passed is one less than the field size, so a field of size 11 passes 10; set
		// uses the same length.
		return P2TypeParser.parseCXX(this.getData(), fielddesc.getSize()-1);
	}

	public void set(String v) throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		P2TypeComposer.composeCXX(this.getData(),v, fielddesc.getSize()-1);
	}
}
