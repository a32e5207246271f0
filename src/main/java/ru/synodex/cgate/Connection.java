package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;

/**
 * Класс для создания и управления соединением. <br/>
 * Данный класс позволяет создавать соединения для загрузки данных и схемы из точек репликации,
 * открывать, закрывать и уничтожать соединения.
 * 
 */

public class Connection implements IConnection {
	private final static int ERR_NOREFERENCE = 0x40000;

	private long ref = 0;
	private boolean owner;
	private boolean disposed = false;
	private String name;
	private IntRef intref;

	/**
	 * Package-private so that Listener can hand the native handle of its connection to lsn_new.
	 */
	long ref(){
		return ref;
	}

	/**
	 * Wraps an existing native handle without owning it. owner is false, so dispose never destroys
	 * it, and name stays null.
	 */
	private Connection(long ref) {
		this.ref = ref;
		this.owner = false;
		this.intref = new IntRef();
	}

	/**
	 * Создать экземпляр соединения. <br/>
	 * параметры connectionString содержит имя соединения
	 * и список параметров, обязательные поля {name, type, locale}
	 *
	 * @param connectionString параметры соединения
	 * @throws CGateException
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE - окружения CGate не открыто
	 * 			#INVALID_ARGUMENT – не совпадают имена  параметров фабрики и строк настроек
	 * 			#BUFFER_TOO_SMALL – значение поля не может быть записано в предоставленный буффер
	 * 			#UNSUPPORTED – используемый тип соединения не поддерживается. Вероятно, что соответствующая подсистема не поставляется в составе бинарной поставки API
	 */
	public Connection(String connectionString) throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		ObjRef oref = new ObjRef();
		int err = CGateImpl.conn_new(connectionString, oref, this);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to create connection");

		this.ref = oref.ref();
		// The name is read once here, and getName returns this copy.
		this.name = CGateImpl.conn_getname(ref);
		this.owner = true;
		this.intref = new IntRef();
	}

	/**
	 * Уничтожить экземпляр соединения. <br/>
	 * Данная функция уничтожает соединение. Все созданые соединением исходящие подключения
	 * и экземпляры подписчиков должны быть закрыты и уничтожены до вызова данной функции.
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – соединение все еще работает (не было корректно закрыто функцией conn_close()). Перед уничтожением соединения нужно уничтожить все запущенные методы его вызовов (SUB_OUT)
	 */
	public void dispose() throws CGateException {
		// This check runs before the try, so when the environment is closed the object is not
		// marked disposed.
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		try {
			if (disposed)
				throw new CGateException("Object was already disposed.");

			// Handles that are zero or not owned are only marked disposed, with no native call.
			if (ref == 0 || !owner)
				return;

			int err = CGateImpl.conn_destroy(ref);
			if (err != ErrorCode.OK)
				throw new CGateException(err, "Failed to destroy connection");

			ref = 0;

		} finally {
			// Set even when conn_destroy fails, so a later dispose or finalize throws "already
			// disposed" instead of trying the destroy again.
			disposed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// If the environment is already closed, dispose throws here. The JVM ignores exceptions
		// escaping finalize, so the handle is not destroyed and super.finalize is skipped.
		if (!disposed)
			dispose();

		super.finalize();
	}

	/**
	 * Открыть соединение. <br/>
	 * Во время операции открытия происходит создание структур данных, исходящих информационных потоков.
	 * Так же открываются все экземпляры листнеров.
	 *
	 * @throws CGateException
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – окружения CGate которому принадлежит соединение не открыто
	 * 			#INCORRECT_STATE – соединение уже открыто
	 */
	public void open() throws CGateException {
		// The empty string means no overrides; null is rejected by open(String).
		open("");
	}

	/**
	 * Открыть соединение с переопределениями параметров по умолчанию.  <br/>
	 * Во время операции открытия происходит создание структур данных, исходящих информационных потоков.
	 * Так же открываются все экземпляры листнеров.
	 *
	 * @param settings переопределния для параметров по-умолчанию
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – окружения CGate которому принадлежит соединение не открыто
	 * 			#INCORRECT_STATE – соединение уже открыто
	 */
	public void open(String settings) throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if(settings == null) 
			throw new NullPointerException();
		// ref is 0 after a successful dispose, so a disposed connection ends up here.
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}
		int err = CGateImpl.conn_open(ref, settings);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to open connection");
	}
	
	/**
	 * Закрыть соединение. <br/>
	 * Во время операции закрытия программный код останавливает свою работу до тех пор, пока соединение не будет закрыто.
	 * Закрываются все исходящие соединения и листнеры.
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – соединение не было поключено
	 */
	public void close() throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}
		int err = CGateImpl.conn_close(ref);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to close connection");
	}

	/**
	 * Обработка данных. <br/>
	 * Функция процесс будет передавать данные из потоков данных всем контролируемым соединениям.
	 *
	 * @param timeout время ожидания
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INVALID_ARGUMNET – недопустимый/неизвестный способ обработки данных указан
	 * 			#INCORRECTSTATE – способ обработки CG_PROCESS_DISPATCH используется для соединения, с помощью способа обработки CG_PROCESS_SPOOL, в то время как все остальные способы не совершат операции контроля
	 * @return <b>result</b>
	 * результат обработки, возвращаемый CGate
	 */
	public int process(int timeout) throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}
		// The native result is returned as is and never turned into an exception; callers compare
		// it against ErrorCode values.
		return CGateImpl.conn_process(ref, timeout);
	}

	/**
	 * Получение статуса соединения. <br/>
	 * Данная функция получит статус, чтоб помочь программному коду при управлении соединением. 
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INVALID_ARGUMNET – статуст не присвоен
	 * @return <b>state</b>
	 * Текущий статус соединения
	 */
	public int getState() throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}
		// The state is written into the IntRef held by this object, which every getState call
		// reuses.
		int err = CGateImpl.conn_getstate(ref, intref);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to process connection");

		return intref.ref();
	}

	/**
	 * Получить название соединения
	 *
	 * @return <b>name</b>
	 * Название соединения
	 */
	public String getName() {
		return name;
	}
}
