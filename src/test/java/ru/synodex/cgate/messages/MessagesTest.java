/*
 * Drives publishing and receiving through the native harness. A publisher on a p2mq stream builds
 * messages from the orders scheme. Listeners opened with the shared subscriber collect what each
 * process(0) call delivers into received. The tests cover message lookup by key, field values
 * arriving at a replication listener, growing revisions, refused posts, replies and timeouts,
 * string dumps and rebuilding a message from base64 bytes.
 */
package ru.synodex.cgate.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Base64;

import org.junit.Test;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.Connection;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.Listener;
import ru.synodex.cgate.MessageKeyType;
import ru.synodex.cgate.MessageType;
import ru.synodex.cgate.NativeTest;
import ru.synodex.cgate.PublishFlag;
import ru.synodex.cgate.Publisher;

public class MessagesTest extends NativeTest {

	/**
	 * Each listener's opening events are processed and then discarded, so received holds only what
	 * the test itself causes.
	 */
	private Connection openConnectionWith(String... listeners) throws CGateException {
		Connection conn = openConnection();
		for (String settings : listeners)
			new Listener(conn, settings, subscriber).open();
		conn.process(0);
		received.clear();
		return conn;
	}

	private static Publisher openPublisher(Connection conn) throws CGateException {
		return openPublisher(conn, "ORDERS");
	}

	private static Publisher openPublisher(Connection conn, String stream) throws CGateException {
		// name=orders_pub is the name that the reply listener in the reply test refers to with
		// ref=orders_pub.
		Publisher pub = new Publisher(conn, "p2mq://" + stream + ";name=orders_pub;" + scheme("orders"));
		pub.open();
		return pub;
	}

	/**
	 * Fills the sample order with id 42, price -12.5, note abc, nested last.qty 3 and user id 9,
	 * which later assertions check field by field.
	 */
	private static DataMessage order(Publisher pub) throws CGateException {
		DataMessage msg = (DataMessage) pub.newMessage(MessageKeyType.KEY_NAME, "orders");
		msg.getField("id").set(42L);
		msg.getField("price").set("-12.5");
		msg.getField("note").set("abc");
		msg.getField("last").getField("qty").set((short) 3);
		msg.setUserId(9);
		return msg;
	}

	@Test
	public void newMessageFindsTheMessageByNameIndexAndId() throws CGateException {
		Publisher pub = openPublisher(openConnection());
		// Name "deal", index 1 and id 65 must all resolve to the same message description, and
		// each message gets an 8-byte data buffer.
		DataMessage byName = (DataMessage) pub.newMessage(MessageKeyType.KEY_NAME, "deal");
		DataMessage byIndex = (DataMessage) pub.newMessage(MessageKeyType.KEY_INDEX, 1);
		DataMessage byId = (DataMessage) pub.newMessage(MessageKeyType.KEY_ID, 65);
		for (DataMessage msg : new DataMessage[] {byName, byIndex, byId}) {
			assertEquals("deal", msg.getMsgName());
			assertEquals(1, msg.getMsgIndex());
			assertEquals(65, msg.getMsgId());
			assertEquals(8, msg.getData().capacity());
		}
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> pub.newMessage(MessageKeyType.KEY_NAME, "none"));
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> pub.newMessage(MessageKeyType.KEY_INDEX, 2));
		pub.close();
		// A key that exists still fails once the publisher is closed, but with INCORRECT_STATE
		// rather than INVALID_ARGUMENT.
		assertCode(ErrorCode.INCORRECT_STATE, () -> pub.newMessage(MessageKeyType.KEY_NAME, "deal"));
	}

	@Test
	public void postedMessageReachesTheStreamListener() throws CGateException {
		Connection conn = openConnectionWith("p2repl://ORDERS;" + scheme("orders"));
		Publisher pub = openPublisher(conn);
		DataMessage msg = order(pub);
		pub.post(msg, 0);
		assertEquals(ErrorCode.OK, conn.process(0));

		// One post arrives as three messages: transaction begin, the data and transaction commit.
		assertEquals(3, received.size());
		assertTrue(received.get(0) instanceof TnBeginMessage);
		assertTrue(received.get(2) instanceof TnCommitMessage);
		StreamDataMessage data = (StreamDataMessage) received.get(1);
		assertEquals("orders", data.getMsgName());
		assertEquals(1, data.getRev());
		assertEquals(9, data.getUserId());
		// All five fields were set, so no null flag is raised.
		assertArrayEquals(new boolean[5], data.getNulls());
		assertEquals(42L, data.getField("id").asLong());
		assertEquals(0, new BigDecimal("-12.5").compareTo(data.getField("price").asBigDecimal()));
		assertEquals("abc", data.getField("note").asString());
		assertEquals(3, data.getField("last").getField("qty").asShort());

		// A second dispose throws, and a disposed message can no longer be posted.
		msg.dispose();
		assertThrows(CGateException.class, msg::dispose);
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> pub.post(msg, 0));
	}

	@Test
	public void revisionsGrowAndReachLaterListeners() throws CGateException {
		Connection conn = openConnectionWith("p2repl://REVS;" + scheme("orders"));
		Publisher pub = openPublisher(conn, "REVS");
		pub.post(order(pub), 0);
		pub.post(order(pub), 0);
		conn.process(0);
		// Two posts give begin, data, commit twice, so index 4 is the second data message, whose
		// revision has grown to 2.
		assertEquals(2, ((StreamDataMessage) received.get(4)).getRev());

		received.clear();
		// A listener opened after the posts receives ClearDeleted messages at positions 1 and 2,
		// carrying table revisions 2 and 0.
		new Listener(conn, "p2repl://REVS;" + scheme("orders"), subscriber).open();
		conn.process(0);
		assertEquals(2, ((P2ReplClearDeletedMessage) received.get(1)).getTableRev());
		assertEquals(0, ((P2ReplClearDeletedMessage) received.get(2)).getTableRev());
	}

	@Test
	public void postRefusesForeignMessagesAndClosedPublishers() throws CGateException {
		Connection conn = openConnection();
		Publisher pub = openPublisher(conn);
		Publisher other = new Publisher(conn, "p2mq://ORDERS;name=other;" + scheme("orders"));
		other.open();
		DataMessage msg = order(pub);
		// A message belongs to the publisher that created it. Another open publisher refuses it
		// with INVALID_ARGUMENT, and its own closed publisher refuses it with INCORRECT_STATE.
		assertCode(ErrorCode.INVALID_ARGUMENT, () -> other.post(msg, 0));
		pub.close();
		assertCode(ErrorCode.INCORRECT_STATE, () -> pub.post(msg, 0));
	}

	@Test
	public void replyListenerGetsTheReplyOrATimeout() throws CGateException {
		// A replication listener on REPLIES and a reply listener tied to the publisher named
		// orders_pub.
		Connection conn = openConnectionWith("p2repl://REPLIES;" + scheme("orders"), "p2mqreply://;ref=orders_pub");
		Publisher pub = openPublisher(conn, "REPLIES");
		DataMessage msg = order(pub);
		pub.post(msg, PublishFlag.NEED_REPLY);
		conn.process(0);
		// After begin, data and commit comes the reply at index 3. It carries the sender's user
		// id, the stream address and the very message object that was posted.
		DataMessage reply = (DataMessage) received.get(3);
		assertEquals(MessageType.MSG_DATA, reply.getType());
		assertEquals(9, reply.getUserId());
		assertEquals("REPLIES", reply.getAddress());
		assertSame(msg, reply.getRefMessage());
		assertEquals(42L, reply.getField("id").asLong());

		// After the listener recorded first in receivedBy is closed, the next post that needs a
		// reply yields only one message, a timeout carrying user id 9.
		receivedBy.get(0).close();
		received.clear();
		pub.post(msg, PublishFlag.NEED_REPLY);
		conn.process(0);
		assertEquals(1, received.size());
		assertEquals(9, ((P2MqTimeOutMessage) received.get(0)).getUserId());
	}

	@Test
	public void toStringDumpsDataAndNamesOtherMessages() throws CGateException {
		Connection conn = openConnectionWith();
		new Listener(conn, "p2repl://ORDERS;" + scheme("orders"), subscriber).open();
		conn.process(0);
		// Messages without data print only their type name. Index 0 is the open event and index 3
		// is the online event of the listener.
		assertEquals("MSG_OPEN", received.get(0).toString());
		assertEquals("MSG_P2REPL_ONLINE", received.get(3).toString());
		DataMessage msg = order(openPublisher(conn));
		// The dump lists fields in scheme order. The price is printed with five decimals, and
		// unset fields appear as zero, such as flag=0 and amount=0.00.
		assertEquals("orders: id=42, price=-12.50000, flag=0, note=abc, last={qty=3, amount=0.00}", msg.toString());
	}

	@Test
	public void base64MessageReadsBackWithTheListenerScheme() throws Exception {
		Connection conn = openConnection();
		Listener lsn = new Listener(conn, "p2repl://ORDERS;" + scheme("orders"), subscriber);
		DataMessage msg = order(openPublisher(conn));
		byte[] bytes = new byte[msg.getData().capacity()];
		// Bulk get reads from the current position and advances it, so the position is reset first
		// to copy the whole buffer.
		msg.getData().position(0);
		msg.getData().get(bytes);

		// The scheme comes from a listener that was never opened. The copy must yield the same
		// field values and the same dump as the original.
		MessageFromBase64 copy = new MessageFromBase64(64, 0, "orders", MessageType.MSG_DATA, lsn.getScheme(),
				Base64.getMimeEncoder().encodeToString(bytes));
		assertEquals(42L, copy.getField("id").asLong());
		assertEquals("-12.50000", copy.getField("price").asString());
		assertEquals("abc", copy.getField("note").asString());
		assertEquals(3, copy.getField("last").getField("qty").asInt());
		assertEquals(msg.toString(), copy.toString());
	}
}
