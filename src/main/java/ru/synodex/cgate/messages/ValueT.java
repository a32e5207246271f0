package ru.synodex.cgate.messages;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;
import ru.synodex.cgate.P2TypeComposer;
import ru.synodex.cgate.P2TypeParser;

/**
 * Special Value for "t" type
 */
 
class ValueT extends Value
{
	
	/**
	 * The pattern is dot-separated year, month and day, then 24-hour time with milliseconds.
	 * asString and set(String) share it, so asString output parses back. SimpleDateFormat is not
	 * thread-safe, so each thread has its own.
	 */
	private static final ThreadLocal<DateFormat> dateFormat =
		ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS"));

	ValueT(Message msg, FieldDesc fdesc) throws CGateException
	{
		super(msg,fdesc);
		if (!fdesc.getType().equals("t"))
			throw new CGateException(ErrorCode.INTERNAL,String.format("Field \"%s\" is not datetime", fielddesc.getName()));
	}

	public Date asDate() throws CGateException 
	{ 
		this.getData().position(fielddesc.getOffset());
		// The parser reads from the current position, so the position is moved to the offset
		// first.
		return P2TypeParser.parseTimeAsDate(this.getData());  
	}
	public String asString() throws CGateException { return dateFormat.get().format(asDate());  }

	public void set(Date v) throws CGateException
	{
		this.getData().position(fielddesc.getOffset());
		P2TypeComposer.composeDateAsTime(this.getData(), v);
	}
	
	public void set(String v) throws CGateException
	{
		try {
			set(dateFormat.get().parse(v));
		} catch (ParseException e) {
			// Text that does not match the pattern becomes code ErrorCode.INVALID_ARGUMENT, and the
			// ParseException is dropped.
			throw new CGateException(ErrorCode.INVALID_ARGUMENT,String.format("Can't convert value for \"%s\" from string", fielddesc.getName()));
		}
	}

};/// ValueT
