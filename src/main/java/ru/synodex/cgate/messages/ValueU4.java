package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Класс, реализующий доступ для полей типа "u4"
 */
class ValueU4 extends Value {

    /**
     * Accepts only fields whose descriptor type is exactly "u4". The base constructor has already
     * stored this.fielddesc, which the error message uses.
     */
    ValueU4(Message message, FieldDesc fielddesc) throws CGateException {
        super(message, fielddesc);
        if (!fielddesc.getType().equals("u4")) {
            throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"u4\"", this.fielddesc.getName()));
        }
    }

    /**
     * Получение значения поля типа byte. Если значение поля не вмещается в диапазон byte, то будет выброшено исключение CGateException
     * @return значение как byte
     * @throws CGateException при ошибках
     */
    public byte asByte() throws CGateException {
        // asLong is never negative, so only the upper bound is checked before narrowing.
        long value = this.asLong();
        if (value <= Byte.MAX_VALUE) return (byte) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа short. Если значение поля не вмещается в диапазон Short, то будет выброшено исключение CGateException
     * @return значение как short
     * @throws CGateException при ошибках
     */
    public short asShort() throws CGateException {
        long value = this.asLong();
        if (value <= Short.MAX_VALUE) return (short) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа int. Если значение поля не вмещается в диапазон int, то будет выброшено исключение CGateException
     * @return значение как int
     * @throws CGateException при ошибках
     */
    public int asInt() throws CGateException {
        long value = this.asLong();
        // Values 2147483648..4294967295 are valid for the field but exceed int, so they throw
        // rather than becoming negative.
        if (value <= Integer.MAX_VALUE) return (int) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа long
     * @return значение как long
     * @throws CGateException при ошибках
     */
    public long asLong() throws CGateException {
        // The 0xffffffffL mask removes the sign extension of getInt, so stored bits 0xFFFFFFFF
        // give 4294967295 instead of -1.
        return (0xffffffffL & this.getData().getInt(this.fielddesc.getOffset()));
    }

    /**
     * Получение значения поля типа double
     * @return значение как double
     * @throws CGateException при ошибках
     */
    public double asDouble() throws CGateException {
        return this.asLong();
    }

    /**
     * Получение значения поля типа String
     * @return значение как String
     * @throws CGateException при ошибках
     */
    public String asString() throws CGateException {
        return Long.toString(this.asLong());
    }

    /**
     * Установка значения из строки
     * @param value строка
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(String value) throws CGateException {
        try {
            // Any long-sized text parses here. Values outside 0..4294967295 are then rejected by
            // set(long) with the range error, not the conversion error.
            this.set(Long.parseLong(value));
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
        // Narrower overloads widen to long so the unsigned range check lives only in set(long),
        // and negative inputs are rejected.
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
        // The cast keeps the low 32 bits: 4294967295 is stored as int -1 and asLong reads it back
        // as 4294967295.
        if (0 <= value && value <= 0xFFFFFFFFL)
            this.getData().putInt(this.fielddesc.getOffset(), (int) value);
        else
            throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }
}
