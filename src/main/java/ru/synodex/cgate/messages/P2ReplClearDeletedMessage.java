package ru.synodex.cgate.messages;

import ru.synodex.cgate.MessageType;

public class P2ReplClearDeletedMessage extends Message {
	private int tableIdx;
	private long tableRev;

	/**
	 * Both constructors are private and fix the type at MSG_P2REPL_CLEARDELETED. With this one,
	 * tableIdx and tableRev stay 0.
	 */
	private P2ReplClearDeletedMessage() {
		super(MessageType.MSG_P2REPL_CLEARDELETED);
	}
	
	
	private P2ReplClearDeletedMessage(int tableIdx, long tableRev) {
		super(MessageType.MSG_P2REPL_CLEARDELETED);
		
		this.tableIdx = tableIdx;
		this.tableRev = tableRev;
	}

	public int getTableIdx() {
		return tableIdx;
	}

	public void setTableIdx(int tableIdx) {
		this.tableIdx = tableIdx;
	}

	public long getTableRev() {
		return tableRev;
	}

	public void setTableRev(long tableRev) {
		this.tableRev = tableRev;
	}
}
