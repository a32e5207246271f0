package ru.synodex.cgate.messages;

public class P2ReplClearDeletedMessage extends Message {
	private int tableIdx;
	private long tableRev;

	/**
	 * Both constructors are private and fix the type at 4369. With this one, tableIdx and tableRev
	 * stay 0.
	 */
	private P2ReplClearDeletedMessage() {
		super(4369);
	}
	
	
	private P2ReplClearDeletedMessage(int tableIdx, long tableRev) {
		super(4369);
		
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
