/*
 * Reads and writes a field whose type starts with 'w' as a string, positioning the buffer at the
 * field offset first.
 */
package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;

class ValueWXX extends Value
{
	
	
	ValueWXX(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		if (fdesc.getType().charAt(0) != 'w')
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not wstring", fielddesc.getName()));
	}

	public String asString() throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		// Division binds before subtraction, so a 20-byte field passes 20 / 2 - 2 = 8; an odd size
		// such as 21 also gives 8.
		return P2TypeParser.parseWXX(this.getData(), fielddesc.getSize() / 2-2);
	}

	public void set(String v) throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		P2TypeComposer.composeWXX(this.getData(),v, fielddesc.getSize() /2 -2);
	}
};
