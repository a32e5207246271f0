package ru.synodex.cgate;

import java.nio.ByteBuffer;

import ru.synodex.cgate.impl.CGateImpl;
import ru.synodex.cgate.impl.ObjRef;

/**
 * Класс для работы с z-полями
 */
public class ZBlock {
    /**
     * Ссылка на нативный zблок
     */
    private ObjRef objref;

    /**
     * Владелец? Если да, то при удалении - удаляем нижние объекты
     */
    private boolean owner = false;

    /**
     * Объект разрушен
     */
    private boolean disposed = false;

    /**
     * Непосредственно тело данных
     */
    private ByteBuffer data = null;

    /**
     * Wraps an existing native reference without taking ownership, so dispose never destroys that
     * native block.
     */
    private ZBlock(long ref) {
        objref = new ObjRef();
        objref.set(ref);
    }

    public long getRef(){
        return objref.ref();
    }
    public ObjRef getObjRef(){return objref;}

    /**
     * Конструктор по-умолчанию.
     *
     * Пустой zblock.
     * @throws ru.synodex.cgate.CGateException
     */
    public ZBlock() throws CGateException {
        objref = new ObjRef();
        owner = false;
    }

    /**
     * Устанавливает data как ссылку на данные
     *
     * @param data данные z блока
     */
    public void setData(ByteBuffer data) throws CGateException {
        // Stores the reference only: no copy is made and nothing is bound natively.
        this.data = data;
    }

    /**
     * Устанавливает массив в качестве данных
     *
     * @param data данные z блока
     */
    public void set(byte[] data) throws CGateException {
        // Copies into a new direct buffer and binds it. put leaves the position at the end, and
        // bind resets it to 0.
        this.data = ByteBuffer.allocateDirect(data.length);
        this.data.put(data);
        bind(this.data);
    }

    /**
     * Возвращает данные
     *
     * @return данные
     */
    public byte[] get() throws CGateException {
        // Returns a copy of everything from 0 to the limit and leaves the position at 0. data must
        // already be set.
        this.data.position(0);
        byte[] tmp = new byte[this.data.remaining()];
        this.data.get(tmp);
        this.data.position(0);
        return tmp;
    }

    /**
     * Привязка ZBlock'а к ByteBuffer'у
     * @param bb - ByteBuffer к которому привязываем ZBlock
     */
    private void bind(ByteBuffer bb) throws CGateException {
        bb.position(0);
        // An existing native block is reused through rebind rather than creating a second one.
        if (objref.ref() != 0) {
            rebind(bb);
            return;
        }
        int r = CGateImpl.zblock_new(objref, bb, this);
        if (r != ErrorCode.OK)
            throw new CGateException(r, "Failed to create zblock");
        data = bb;
        // Only a block created here is destroyed on unbind.
        owner = true;
    }

    private void rebind (ByteBuffer bb) throws CGateException {
        bb.position(0);
        if (objref.ref() == 0)
            throw new CGateException(ErrorCode.INVALID_ARGUMENT, "Failed to rebind. Internal error.");
        int r = CGateImpl.zblock_rebind(bb, objref.ref());
        if (r != ErrorCode.OK) {
            throw new CGateException(r, "Failed to rebind z block to new byte array.");
        }
        data = bb;
    }

    /**
     * Освобождение zblock'а
     */
    private void unbind() throws CGateException {
        // A ref of 0 means nothing is bound or the block was already released.
        if (objref.ref() == 0)
            throw new CGateException("Object was already disposed.");
        // Blocks that are not owned are only detached, and their native block stays alive.
        if (owner) {
            int r = CGateImpl.zblock_destroy(objref.ref());
            if (r != ErrorCode.OK) {
                throw new CGateException(r, "Failed to destroy z block");
            }
        }
        data = null;
        objref.set(0);
    }

    /**
     * Разрушаем объект. Вызов dispose освобождает нативный zblock.
     *
     * Ненужные zблоки лучше освобождать вручную вызовом dispose,
     * не дожидаясь вызова {@link #finalize()} сборщиком мусора.
     * @throws ru.synodex.cgate.CGateException
     */
    public void dispose() throws CGateException{
        try {
            if (!disposed) {
                unbind();
            }
        } finally {
            // disposed is set even if unbind throws, so a failed release is not retried and later
            // calls do nothing.
            disposed = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Exceptions thrown from finalize are ignored, so call dispose explicitly to see failures.
        if (!disposed)
            dispose();
        super.finalize();
    }
}
