package ru.synodex.cgate;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.IntRef;
import ru.synodex.cgate.impl.ObjRef;

/**
 * Класс для управления листенером. <br/>
 * Данный класс позволяет взаимодействовать с точками репликации для
 * получения схемой или загрузки данных об объектах из точек репликации.
 * Производить операции открытия, закрытия листенера, получать информацию о
 * состоянии и другое.
 * <p>
 */
public class Listener implements IListener {
	private long ref;
	/**
	 * Native handle of the scheme that the cached Scheme object was built from; it is 0 until one
	 * is built.
	 */
	private long cached_scheme;
	private Scheme scheme = null;
	private boolean owner;
	private boolean disposed = false;
	private String name;
	private Connection conn;
	private IntRef intref;

	/**
	 * Wraps an existing native handle without owning it, so dispose never destroys it. conn stays
	 * null, so getConnection returns null. The environment must be open here, since lsn_getname is
	 * called on the handle right away.
	 */
	private Listener(long ref) throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		this.ref = ref;
		this.name = CGateImpl.lsn_getname(this.ref);
		this.owner = false;
		this.intref = new IntRef();
	}
	
	/**
	 * Создать экземпляр листенера. <br/>
	 * parameters параметры для создания экземпляра листенера,
	 * минимальный список параметров {name, mode, state}, которые указывают на точку репликации
	 * данных об изменении, которые можно использовать вместе с событиями на уровне логики приложения
	 * и окружения коммуникации и контроллирования листенера.<br/>
	 * Если листенер является управляющим, параметр <i>SETTINGS</i> будет содержать значения
	 * таких полей: STATE = CG_LSN_OPENED. Листенер репликации начинает работу в состоянии открытия
	 * при создании экземпляра.<br/>
	 * По управлению состоянием листенера пользуйтесь полем <i>STATE</i>
	 * 		Значение может быть изменено на чтение и запись
	 *#define CG_TP_LSN_STATE                         "STATE" \
	 *			[ CG_LSN_VALUE_OPENED ] \
	 *			[ CG_LSN_VALUE_SUSPENDED | CG_DEFAULT ]
	 *		Листенер может быть в двух состояниях:
	 *			CG_LSN_OPENED/CG_DEFAULT – по умолчанию
	 *			листенер открыт и обрабатывает поступающие данные от точки репликации, при этом подписчик может быть не определен.
	 *		CG_LSN_SUSPENDED – листенер открыт
	 *			но не обрабатывает поступающие данные.
	 *<br/>
	 * Управляющие листенеры являются структурами, которые необходимо создавать для соединений, которые дают соединению
	 * возможность получать данные об объектах и руководить точками репликации.<br/>
	 * Если листенер изменяет состояние на CG_LSN_OPENED/CG_DEFAULT, начальный этап пропускается,
	 * состояние изменяется на CG_LSN_ONLINE/CG_LSN_RECOVERY с началом репликации или потоковыми данными.<br/>
	 * На точках репликации, которые работают на операциях в журнале записей, возобновление процесса репликации
	 * прямо ссылается на то, при каких условиях репликация производилась. Если листенер находится в состоянии CG_LSN_ERROR/CG_LSN_CLOSED,
	 * есть возможность закрыть их, далее изменить любое поле, которое использует точка репликации (такое как PORT или SRC_NAME)
	 * и заново открыть для повторной попытки подключения.
	 *
	 * @param conn Открытое соединение для листенера
	 * @param settings Параметры листенера 
	 * @param subscriber Указатель на объект подписчика, методов <CODE>onMessage()</CODE> callback интерфейса которых
	 *                   будет вызывать провайдер для передачи получаемого из специального хранилища данных или изменений
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – окружения CGate которому необходимо сделать соединение не открыто
	 * 			#INCORRECT_STATE – соединение которому прикреплен листенер не открыто
	 * 			#BUFFER_TOO_SMALL – значение поля не может быть записано в предоставленный буффер
	 * 			#INVALID_ARGUMENT – не совпадают имена одного или более полей с настройками
	 */
	public Listener(Connection conn, String settings, ISubscriber subscriber) throws CGateException {
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		ObjRef oref = new ObjRef();
		// conn is dereferenced before any check, so a null connection throws NullPointerException.
		// A disposed connection passes handle 0.
		int err = CGateImpl.lsn_new(conn.ref(), settings, subscriber, oref, conn, this);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to create listener");

		this.ref = oref.ref();
		this.conn = conn;
		// Read once, and getName returns this copy.
		this.name = CGateImpl.lsn_getname(this.ref);
		this.owner = true;
		this.intref = new IntRef();
	}
	
	/**
	 * Уничтожить экземпляр листенера. <br/>
	 * Данная функция уничтожает листенер. Если листенер не закончил свою работу,
	 * то завершаются все операции по его обслуживанию.
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – операции с листенером ещё не завершены. Перед закрытие листенера нужно завершить все операции, которые с ним связаны (SUB_CALLBACK)
	 */
	public void dispose() throws CGateException {
		// Runs before the disposed check, so with the environment closed even a second dispose
		// reports the environment, not the double dispose.
		if (CGate.getState() != State.ACTIVE)
			throw new CGateException("CGate environment is not opened.");

		if (disposed)
			throw new CGateException("Object was already disposed.");

		// Unlike Connection.dispose, a failed lsn_destroy leaves disposed false and ref unchanged,
		// so a later dispose or finalize calls lsn_destroy again.
		if (ref != 0 && owner) {
			int err = CGateImpl.lsn_destroy(ref);
			if (err != ErrorCode.OK)
				throw new CGateException(err, "Failed to destroy listener");
			ref = 0;
		}
		disposed = true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// If the environment is already closed, dispose throws. The JVM ignores exceptions
		// escaping finalize, so the listener is left undestroyed and super.finalize is skipped.
		if (!disposed)
			dispose();

		super.finalize();
	}
	
	/**
	 * Открытие экземпляра листенера. <br/>
	 * Данная функция обозначает, что листенер должен начать получать от поступающее
	 * отточки репликации. Операция отключает прочтение данных, таких как бэкап.
	 * Подготовка включает в себя соединение с точками репликации (MULTICAST или TRANSACTIONAL);
	 * включается несколько методов чтения данных от множества источников (если несколько источников указано для одной точки репликации),
	 * в некоторых случаях услуги по обнаружению данных. После этого осуществляется чтение произведенного бэкапа
	 * (в случае, если данная операция указана), чтение и внедрение поточной информации,
	 * которая была создана только для бэкапа, отключение от точек репликации 
	 * и переход листенера в состояние CG_LSN_OPENED.
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – предыдущий перенос или файлы репликации не доступны. Записи о переносе и файлы репликации доступны только для листенера в состоянии CG_LSN_CLOSED
	 * 			#BUFFER_TOO_SMALL – значение поля не может быть записано в предоставленный буффер
	 * 			#INVALID_ARGUMENT – несовпадение имен какого-нибудь поля с указаными в настройках
	 */
	public void open() throws CGateException {
		// The empty string means no overrides; null is rejected by open(String).
		open("");
	}

	/**
	 * Открытие экземпляра листенера с переопределениями настроек. Синхронизация с указанными настройками.<br/>
	 * Данная функция обозначает, что листенер должен начать получать от поступающее
	 * отточки репликации. Операция отключает прочтение данных, таких как бэкап.
	 * Подготовка включает в себя соединение с точками репликации (MULTICAST или TRANSACTIONAL);
	 * включается несколько методов чтения данных от множества источников (если несколько источников указано для одной точки репликации),
	 * в некоторых случаях услуги по обнаружению данных. После этого осуществляется чтение произведенного бэкапа
	 * (в случае, если данная операция указана), чтение и внедрение поточной информации,
	 * которая была создана только для бэкапа, отключение от точек репликации 
	 * и переход листенера в состояние CG_LSN_OPENED.
	 *
	 * @param settings Параметры листенера
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – предыдущий перенос или файлы репликации не доступны. Записи о переносе и файлы репликации доступны только для листенера в состоянии CG_LSN_CLOSED
	 * 			#BUFFER_TOO_SMALL – значение поля не может быть записано в предоставленный буффер
	 * 			#INVALID_ARGUMENT – несовпадение имен какого-нибудь поля с указаными в настройках
	 */
	public void open(String settings) throws CGateException {

		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if(settings == null) 
			throw new NullPointerException();
		// ref is 0 after a successful dispose, so a disposed listener ends up here.
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}

		int err = CGateImpl.lsn_open(ref, settings);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to open listener");
	}

	/**
	 * Закрытие экземпляра листенера. <br/>
	 * Данная функция закрывает листенер. Если листенер не закончил свою работу,
	 * то завершаются все операции по его обслуживанию.
	 *
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INCORRECT_STATE – операции с листенером ещё не завершены. Перед закрытие листенера нужно завершить все операции, которые с ним связаны (SUB_CALLBACK)
	 */
	public void close() throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}

		int err = CGateImpl.lsn_close(ref);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to close listener");
	}

	/**
	 * Получение статуса листенера. <br/>
	 *  Данная функция возвращает текущий стутус в листенер и работу управляющего.
	 *
	 * @return *state*
	 * Текущий статус
	 * @throws CGateException 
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
		int err = CGateImpl.lsn_getstate(ref, intref);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to process connection");

		return intref.ref();
	}

	/**
	 * Получит экземпляр схемы из обьекта для соединения. <br/>
	 * Данная функция создает новую схему для соединения с помощью соответсвующей функции
	 * и возвращет ее в качестве результата.
	 *
	 * @return *Scheme*
	 * Возврашаяется рабочая схема для объекта
	 * @throws CGateException 
	 * 		возможные ошибки:
	 * 			#INVALID_ARGUMENT – схема для объекта еще не присвоена
	 * @see ru.synodex.cgate.Scheme
	 */
	public Scheme getScheme() throws CGateException {
		if (CGate.getState() != State.ACTIVE) {
			throw new CGateException("CGate environment is not opened.");
		}
		if (ref == 0) {
			throw new CGateException("Uninitialized object");
		}

		// The native scheme handle is fetched on every call and compared with the cached one.
		ObjRef oref = new ObjRef();
		int err = CGateImpl.lsn_getscheme(ref, oref);
		if (err != ErrorCode.OK)
			throw new CGateException(err, "Failed to get listener scheme");

		// A new Scheme is built only when the native handle changes, so repeated calls return the
		// same object. If the native side reports handle 0 before any scheme was cached, nothing
		// is built and null is returned. The handle is cached only once the Scheme is built, so a
		// failed build is retried.
		if (oref.ref() != cached_scheme) {
			scheme = new Scheme();
			err = CGateImpl.lsn_newscheme(ref, scheme);
			if (err != ErrorCode.OK)
				throw new CGateException(err, "Failed to instance scheme of listener");
			cached_scheme = oref.ref();
		}

		return scheme;
	}

	/**
	 * Raw native handle; it is 0 after a successful dispose.
	 */
	public long getRef() {
		return ref;
	}

	/**
	 * Получить имя листенера.
	 *
	 * @return <b>name</b>
	 * 		   Имя листенера
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получить соединение, принадлежащее листнеру
	 *
	 * @return <b>connection</b>
	 * 		   Соединение, принадлежащее листнеру
	 */
	public Connection getConnection() {
		// Returns null for listeners made by the private handle-wrapping constructor.
		return conn;
	}

}
