/*
 * Posts one order taken from the command line and prints what comes back over a single connection.
 * One subscriber serves both listeners: it prints each message, lists the fields of stream data,
 * and sets the shared replied flag. main opens the connection, then the listeners and publisher,
 * posts the order and asks for a reply. It then polls the connection until that flag is set, and
 * finally disposes everything in roughly reverse order.
 */
import ru.synodex.cgate.CGate;
import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.Connection;
import ru.synodex.cgate.ISubscriber;
import ru.synodex.cgate.Listener;
import ru.synodex.cgate.MessageKeyType;
import ru.synodex.cgate.MessageType;
import ru.synodex.cgate.PublishFlag;
import ru.synodex.cgate.Publisher;
import ru.synodex.cgate.messages.AbstractDataMessage;
import ru.synodex.cgate.messages.DataMessage;
import ru.synodex.cgate.messages.Message;
import ru.synodex.cgate.messages.P2MqTimeOutMessage;
import ru.synodex.cgate.messages.StreamDataMessage;

/**
 * Пример: публикует заявку с ответом и печатает все, что получают подписчики.
 * <p>
 * Аргументы: id qty price side, например {@code 42 10 101.25 buy}.
 */
public class PostOrder {
	private static final String SCHEME = "scheme=|FILE|example/order_scheme.ini|orders";

	/**
	 * Written only by the subscriber and read by the wait loop in main.
	 */
	private static boolean replied = false;

	public static void main(String[] args) throws CGateException {
		if (args.length != 4) {
			System.err.println("usage: PostOrder id qty price side");
			System.exit(2);
		}
		ISubscriber subscriber = new ISubscriber() {
			public int onMessage(Connection conn, Listener listener, Message msg) {
				System.out.println(listener.getName() + ": " + msg);
				if (msg instanceof StreamDataMessage)
					printFields((StreamDataMessage) msg);
				// A data message or a queue timeout message ends the wait.
				if (msg.getType() == MessageType.MSG_DATA || msg instanceof P2MqTimeOutMessage)
					replied = true;
				return 0;
			}
		};

		CGate.open("");
		Connection conn = new Connection("p2lrpcq://127.0.0.1:4001;app_name=post_order");
		Listener stream = new Listener(conn, "p2repl://ORDERS;" + SCHEME, subscriber);
		// The ref value matches the publisher name given on the next line.
		Listener replies = new Listener(conn, "p2mqreply://;ref=order_pub;name=replies", subscriber);
		Publisher pub = new Publisher(conn, "p2mq://ORDERS;name=order_pub;" + SCHEME);
		conn.open();
		stream.open();
		replies.open();
		pub.open();

		DataMessage order = (DataMessage) pub.newMessage(MessageKeyType.KEY_NAME, "orders");
		order.getField("id").set(Long.parseLong(args[0]));
		order.getField("qty").set(Long.parseLong(args[1]));
		order.getField("price").set(args[2]);
		order.getField("side").set(args[3]);
		order.setUserId(1);
		pub.post(order, PublishFlag.NEED_REPLY);
		// This loop has no bound and ends only once the subscriber sets replied.
		while (!replied)
			conn.process(100);

		order.dispose();
		replies.close();
		replies.dispose();
		stream.close();
		stream.dispose();
		pub.close();
		pub.dispose();
		conn.close();
		conn.dispose();
		CGate.close();
	}

	private static void printFields(AbstractDataMessage data) {
		try {
			for (String name : data.getFieldNames())
				System.out.println("  " + name + " = " + data.getField(name).asString());
		} catch (CGateException e) {
			// Wraps the checked CGateException because printFields declares no exceptions.
			throw new RuntimeException(e);
		}
	}
}
