/*
 * Holds a message's type, its byte buffer and its native handles. A nonzero publisherOwner marks a
 * message owned by a publisher. dispose hands such a message back through the native
 * pub_msgdispose call and clears ownership, and finalize does the same for an owned message never
 * disposed. toString asks the native side to render the message using schemeRef.
 */
package ru.synodex.cgate.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.P2TypeParser;
import ru.synodex.cgate.impl.CGateImpl;

public class Message {
	
	/**
	 * Native publisher handle. 0 means not owned, and dispose then throws.
	 */
	long publisherOwner = 0;
	private final int type;
	private ByteBuffer data = null;
	private long ref;
	private long schemeRef;
        private CreateType createType = CreateType.MsgNew;

  private void setPublisherOwner(long pub) { publisherOwner = pub; }
  private void setSchemeRef(long ref) { schemeRef = ref; }
  private long getSchemeRef() { return schemeRef; }

	private int getCreateType() { return createType.getValue(); }
        private void setAllocCreateType() { createType = CreateType.MsgAlloc; }

	protected Message(int type) { this.type = type; }
	
	protected Message(int type, ByteBuffer data) {		
		this.type = type;
		this.data = data;
	}
	
	/**
	 * publisherOwner and ref are cleared only on ErrorCode.OK, so after a failed dispose the
	 * message stays owned and finalize tries again.
	 */
	public void dispose() throws CGateException {
		if(publisherOwner != 0) {
			int res = CGateImpl.pub_msgdispose(publisherOwner, ref, this);
			if(res != ErrorCode.OK)
				throw new CGateException(res, String.format("Failed to dispose message, err = %d", res)) ;
			else {
				publisherOwner = 0;
				ref = 0;
			}
		}
		else
			throw new CGateException("Message cannot be disposed") ;		
	}

	
	protected void finalize() throws Throwable
	{
		if (publisherOwner != 0)
			dispose();
		
		super.finalize();
	}
	
	public int getType() { return type; }

	public ByteBuffer getData() { return data; }
	
	void setData(ByteBuffer data) {
		this.data = data;
		// Null leaves no buffer. Otherwise multi-byte reads use little-endian order.
		if (this.data != null) {
			this.data.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	void setRef(long ref) { this.ref = ref; }
	
	public long getRef() { return this.ref; }
	
        public String toString() {

          byte[] dump = CGateImpl.msg_dump(this, schemeRef);
          String res;
          // A null dump becomes "<invalid message>". Bytes are decoded with P2TypeParser's
          // charset.
          if(dump == null)
            res = "<invalid message>";
          else
            res = new String(dump, P2TypeParser.getCharset());

          return res;
        }

        /**
         * MsgNew maps to 0 and MsgAlloc to 1. getCreateType exposes these numbers.
         */
        enum CreateType {
          MsgNew (0),
            MsgAlloc (1);

          private int value;
          CreateType(int value) { this.value = value; }
          public int getValue() { return value; }
        }
}
