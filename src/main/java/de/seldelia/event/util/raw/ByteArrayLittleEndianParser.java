/*
 * Reads unsigned values from a byte array, least significant byte first.
 */
package de.seldelia.event.util.raw;

public class ByteArrayLittleEndianParser {

	private final byte[] data;

	public ByteArrayLittleEndianParser(final byte[] data) {
		this.data = data;
	}

	public int getUnsignedByte(final int offset) {
		return ByteUtil.getInteger(data[offset]);
	}

	public long getLong(final int offset, final int length) {
		long value = 0;
		// Walks from the last byte down, so bytes 01 02 give 0x0201 = 513.
		for (int i = offset + length - 1; i >= offset; i--) {
			value = (value << 8) | getUnsignedByte(i);
		}
		return value;
	}

}
