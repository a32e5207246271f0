package ru.synodex.cgate.messages;

import java.math.BigInteger;

import ru.synodex.cgate.CGateException;
import ru.synodex.cgate.ErrorCode;
import ru.synodex.cgate.FieldDesc;

/**
 * Класс, реализующий доступ для полей типа "u8"
 */
class ValueU8 extends Value {

    /**
     * All 64 bits set, 18446744073709551615, the largest u8 value. It masks the signed read into
     * an unsigned number and is the upper bound in set(BigInteger).
     */
    public static final BigInteger MaxU64 = new BigInteger("ffffffffffffffff", 16);

    /**
     * Accepts only fields whose descriptor type is exactly "u8". The base constructor has already
     * stored this.fielddesc, which the error message uses.
     */
    ValueU8(Message message, FieldDesc fielddesc) throws CGateException {
        super(message, fielddesc);
        if (!fielddesc.getType().equals("u8")) {
            throw new CGateException(ErrorCode.INTERNAL, String.format("Field \"%s\" is not \"u8\"", this.fielddesc.getName()));
        }
    }

    /**
     * Получение значения поля типа byte. Если значение поля не вмещается в диапазон byte, то будет выброшено исключение CGateException
     * @return значение как byte
     * @throws CGateException при ошибках
     */
    public byte asByte() throws CGateException {
        // asLong throws first for values above Long.MAX_VALUE. Below that, the value is never
        // negative, so only the upper bound is checked here.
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
        if (value <= Integer.MAX_VALUE) return (int) value;
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа long, если значение не вмещается в диапазон long выбрасывается исключение
     * @return значение как long
     * @throws CGateException при ошибках
     */
    public long asLong() throws CGateException {
        BigInteger value = this.asBigInteger();
        // Values from 2^63 to 2^64-1 are valid for the field but do not fit a signed long, so they
        // throw. compareTo returns -1, 0 or 1, so "!= 1" means "not greater".
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) != 1) return value.longValue();
        throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
    }

    /**
     * Получение значения поля типа BigInteger
     * @return значение как BigInteger
     * @throws CGateException при ошибках
     */
    public BigInteger asBigInteger() throws CGateException {
        // The raw read is a signed long. The AND with MaxU64 turns it into its unsigned form, so
        // -1 becomes 18446744073709551615.
        return BigInteger.valueOf(this.getData().getLong(this.fielddesc.getOffset())).and(MaxU64);
    }

    /**
     * Получение значения поля типа double
     * @return значение как double
     * @throws CGateException при ошибках
     */
    public double asDouble() throws CGateException {
        // Going through BigInteger keeps values above Long.MAX_VALUE positive. They round to the
        // nearest double, so 2^64-1 gives 1.8446744073709552E19.
        return this.asBigInteger().doubleValue();
    }

    /**
     * Получение значения поля типа String
     * @return значение как String
     * @throws CGateException при ошибках
     */
    public String asString() throws CGateException {
        return this.asBigInteger().toString();
    }

    /**
     * Установка значения из строки
     * @param value строка
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(String value) throws CGateException {
        try {
            // BigInteger accepts decimal text of any size, so only malformed text gives error
            // ErrorCode.INVALID_ARGUMENT. The range is checked afterwards in set(BigInteger).
            this.set(new BigInteger(value));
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
        // Narrower overloads go through BigInteger so the 0..MaxU64 check lives in one place, and
        // negative inputs are rejected.
        this.set(BigInteger.valueOf(value));
    }

    /**
     * Установка значения из short
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(short value) throws CGateException {
        this.set(BigInteger.valueOf(value));
    }

    /**
     * Установка значения из int
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(int value) throws CGateException {
        this.set(BigInteger.valueOf(value));
    }

    /**
     * Установка значения из long
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(long value) throws CGateException {
        this.set(BigInteger.valueOf(value));
    }

    /**
     * Установка значения из BigInteger
     * @param value значение
     * @throws CGateException при ошибке выброшено исключение
     */
    public void set(BigInteger value) throws CGateException {
        // The allowed range is 0..2^64-1 inclusive. Negative values also raise the "Too large"
        // error.
        if (value.compareTo(BigInteger.ZERO) == -1 || value.compareTo(MaxU64) == 1) {
            throw new CGateException(ErrorCode.OVERFLOW, String.format("Too large value for \"%s\"", this.fielddesc.getName()));
        }
        // longValue keeps the low 64 bits, so values above Long.MAX_VALUE are stored as negative
        // longs with the same bits. For example, 2^64-1 is stored as -1, and asBigInteger turns it
        // back.
        this.getData().putLong(this.fielddesc.getOffset(), value.longValue());
    }
}
