package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Класс, реализующий доступ для полей типа "i8"
 */
class ValueI8 extends Value {

    /**
     * Accepts only fields whose descriptor type is exactly "i8". The base constructor runs first,
     * so this.fielddesc is already set when the error message is built.
     */
    ValueI8(Message message, FieldDesc fielddesc) throws CGateException {
        super(message, fielddesc);
        if (!fielddesc.getType().equals("i8")) {
            throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"i8\"", this.fielddesc.getName()));
        }
    }

    /**
     * Получение значения поля типа byte. Если значение поля не вмещается в диапазон byte, то будет выброшено исключение CGateException
     * @return значение как byte
     * @throws CGateException при ошибках
     */
    public byte asByte() throws CGateException {
        // The range is checked on the long before narrowing, because a plain cast keeps only the
        // low bits: 300 would become 44. Values below Byte.MIN_VALUE also get the "Too large"
        // error.
        long value = asLong();
        if (Byte.MIN_VALUE <= value && value <= Byte.MAX_VALUE) return (byte) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа short. Если значение поля не вмещается в диапазон short, то будет выброшено исключение CGateException
     * @return значение как short
     * @throws CGateException при ошибках
     */
    public short asShort() throws CGateException {
        // Same rule for short: the signed 64-bit value must lie in -32768..32767 or the call
        // throws.
        long value = asLong();
        if (Short.MIN_VALUE <= value && value <= Short.MAX_VALUE) return (short) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа int. Если значение поля не вмещается в диапазон int, то будет выброшено исключение CGateException
     * @return значение как int
     * @throws CGateException при ошибках
     */
    public int asInt() throws CGateException {
        // Same rule for int, so 2147483648 is rejected instead of turning into -2147483648.
        long value = asLong();
        if (Integer.MIN_VALUE <= value && value <= Integer.MAX_VALUE) return (int) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа long
     * @return значение как long
     * @throws CGateException при ошибках
     */
    public long asLong() throws CGateException {
        // The field is read as a signed 8-byte value at the descriptor offset, in the byte order
        // of the buffer returned by getData.
        return this.getData().getLong(this.fielddesc.getOffset());
    }

    /**
     * Получение значения поля типа double
     * @return значение как double
     * @throws CGateException при ошибках
     */
    public double asDouble() throws CGateException {
        // Magnitudes above 2^53 may round to the nearest double, so not every stored value
        // survives this conversion exactly.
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
        // Empty or non-numeric text, or a number outside the long range, ends in error
        // ErrorCode.INVALID_ARGUMENT rather than a range error.
        try {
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
        // Each narrower overload widens to long so the only store is in set(long). No range check
        // is needed, since any long fits an i8 field.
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
        this.getData().putLong(this.fielddesc.getOffset(), value);
    }
}
