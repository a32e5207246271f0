/*
 * Supplies the alignment and decimal-size arithmetic shared by P2TypeComposer and P2TypeParser.
 * align rounds a value or buffer position up to a multiple of min(tData, 4): align(5, 8) gives 8.
 */
package ru.synodex.cgate;

import java.nio.ByteBuffer;

class P2BinaryUtils {
	private static final int align = 4;
	public static final byte NEGATE_CONST = Byte.MIN_VALUE;

	public static int getAlign() {
		return align;
	}

	public static int align(final int value, int tData) {
		tData = (align > tData ? tData : align);
		final int temp = value % tData;
		return temp != 0 ? value + tData - temp : value;
	}

	public static void align(final ByteBuffer buf, int tData) {
		final int pos = buf.position();
		final int aligned = align(pos, tData);
		if (aligned != pos)
			buf.position(aligned);
	}

	public static int P2BCDIIMAKETYPE(final int precision, final int scale) {
		return (precision << 16) | (scale & 0xffff);
	}

	/**
	 * The size is precision/2, plus 1 if the precision or the scale is odd, plus 2 header bytes:
	 * d16.5 gives 8 + 1 + 2 = 11. A precision of 0 or less gives 0.
	 */
	public static int P2BCDIISIZETF(final int type) {
		if (((short) (type >> 16)) > 0)
			return (((type | (type >> 16)) & 1) + (type >> 17)) + 2;
		else
			return 0;
	}
}
