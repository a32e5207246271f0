package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Класс, реализующий доступ для полей типа "u1"
 */
class ValueU1 extends Value {

    /**
     * Accepts only fields whose descriptor type is exactly "u1". The base constructor runs first,
     * so this.fielddesc is already set for the error message.
     */
    ValueU1(Message message, FieldDesc fielddesc) throws CGateException {
        super(message, fielddesc);
        if (!fielddesc.getType().equals("u1")) {
            throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"u1\"", this.fielddesc.getName()));
        }
    }

    /**
     * Получение значения поля типа byte. Если значение поля не вмещается в диапазон byte, то будет выброшено исключение CGateException
     * @return значение как byte
     * @throws CGateException при ошибках
     */
    public byte asByte() throws CGateException {
        // asShort is never negative, so only the upper bound is checked: 0..127 pass and 128..255
        // throw.
        short value = this.asShort();
        if (value <= Byte.MAX_VALUE) return (byte) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа short
     * @return значение как short
     * @throws CGateException при ошибках
     */
    public short asShort() throws CGateException {
        // The mask undoes sign extension of the stored byte, so 0xFF reads as 255, not -1. The
        // result is always 0..255.
        return (short) (0xff & this.getData().get(this.fielddesc.getOffset()));
    }

    /**
     * Получение значения поля типа int
     * @return значение как int
     * @throws CGateException при ошибках
     */
    public int asInt() throws CGateException {
        return this.asShort();
    }

    /**
     * Получение значения поля типа long
     * @return значение как long
     * @throws CGateException при ошибках
     */
    public long asLong() throws CGateException {
        return this.asShort();
    }

    /**
     * Получение значения поля типа double
     * @return значение как double
     * @throws CGateException при ошибках
     */
    public double asDouble() throws CGateException {
        return this.asShort();
    }

    /**
     * Получение значения поля типа String
     * @return значение как String
     * @throws CGateException при ошибках
     */
    public String asString() throws CGateException {
        return Short.toString(this.asShort());
    }

    /**
     * Установка значения из строки
     * @param value строка
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(String value) throws CGateException {
        try {
            // Parsing goes through short, so text outside -32768..32767 such as "40000" fails as
            // conversion error ErrorCode.INVALID_ARGUMENT. Text like "-1" or "300" parses and then
            // fails the range check in set(long).
            this.set(Short.parseShort(value));
        } catch (NumberFormatException err) {
            throw new CGateException(ErrorCode.INVALID_ARGUMENT, String.format("Can't convert value for \"%s\" from string", this.fielddesc.getName()));
        }
    }

    /**
     * Установка значения из byte
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(byte value) throws CGateException {
        // Narrower overloads widen to long so the 0..255 check lives only in set(long). A negative
        // byte such as -1 is rejected, not stored as 255.
        this.set((long) value);
    }

    /**
     * Установка значения из short
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(short value) throws CGateException {
        this.set((long) value);
    }

    /**
     * Установка значения из int
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(int value) throws CGateException {
        this.set((long) value);
    }

    /**
     * Установка значения из long
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(long value) throws CGateException {
        // The cast keeps the low 8 bits, so 200 is stored as the byte 0xC8 and reads back as 200.
        if (0 <= value && value <= 0xFF)
            this.getData().put(this.fielddesc.getOffset(), (byte) value);
        else
            throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }
}
