package de.seldelia.event.infomanLite.model;

/**
 * CRC-8 with polynomial 0x07, initial value 0, no reflection, no final xor.
 */
public final class CRC8 {

	private CRC8() {
	}

	public static int compute(final byte[] data, final int offset, final int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
			}
		}
		return crc;
	}

}
