package ru.synodex.cgate.messages;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Класс, реализующий доступ для полей типа "u2"
 */
class ValueU2 extends Value {

    /**
     * Accepts only fields whose descriptor type is exactly "u2". The base constructor has already
     * stored this.fielddesc, which the error message uses.
     */
    ValueU2(Message message, FieldDesc fielddesc) throws CGateException {
        super(message, fielddesc);
        if (!fielddesc.getType().equals("u2")) {
            throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"u2\"", this.fielddesc.getName()));
        }
    }

    /**
     * Получение значения поля типа byte. Если значение поля не вмещается в диапазон byte, то будет выброшено исключение CGateException
     * @return значение как byte
     * @throws CGateException при ошибках
     */
    public byte asByte() throws CGateException {
        // asInt is always 0..65535, so only the upper bound is checked: anything above 127 throws.
        int value = this.asInt();
        if (value <= Byte.MAX_VALUE) return (byte) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа short. Если значение поля не вмещается в диапазон Short, то будет выброшено исключение CGateException
     * @return значение как short
     * @throws CGateException при ошибках
     */
    public short asShort() throws CGateException {
        // Values 32768..65535 are valid for the field but do not fit a short, so they throw
        // instead of wrapping to a negative number.
        int value = this.asInt();
        if (value <= Short.MAX_VALUE) return (short) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа int
     * @return значение как int
     * @throws CGateException при ошибках
     */
    public int asInt() throws CGateException {
        // Masking with 0xffff removes sign extension, so stored bits 0xFFFF read as 65535, not -1.
        // The result is always 0..65535.
        return (0xffff & this.getData().getShort(this.fielddesc.getOffset()));
    }

    /**
     * Получение значения поля типа long
     * @return значение как long
     * @throws CGateException при ошибках
     */
    public long asLong() throws CGateException {
        return this.asInt();
    }

    /**
     * Получение значения поля типа double
     * @return значение как double
     * @throws CGateException при ошибках
     */
    public double asDouble() throws CGateException {
        return this.asInt();
    }

    /**
     * Получение значения поля типа String
     * @return значение как String
     * @throws CGateException при ошибках
     */
    public String asString() throws CGateException {
        return Integer.toString(this.asInt());
    }

    /**
     * Установка значения из строки
     * @param value строка
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(String value) throws CGateException {
        try {
            // Parsing via int means text beyond the int range fails as conversion error
            // ErrorCode.INVALID_ARGUMENT. In-range text outside 0..65535 reaches the range check in
            // set(long) instead.
            this.set(Integer.parseInt(value));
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
        // Narrower overloads widen to long so the 0..65535 check lives only in set(long), and
        // negative inputs are rejected.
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
        // The cast keeps the low 16 bits: 65535 is stored as short -1 and asInt returns 65535
        // again.
        if (0 <= value && value <= 0xFFFF)
            this.getData().putShort(this.fielddesc.getOffset(), (short) value);
        else
            throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }
}
