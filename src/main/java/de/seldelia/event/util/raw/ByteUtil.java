/*
 * Byte helpers: range compare, lowercase hex text and the unsigned value of a byte.
 */
package de.seldelia.event.util.raw;

public final class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * Compares length bytes from each offset; a length of 0 gives true.
	 */
	public static boolean equals(final byte[] a, final int aOffset, final byte[] b, final int bOffset, final int length) {
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	public static String toHexString(final byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			builder.append(String.format("%02x", getInteger(b)));
		}
		return builder.toString();
	}

	/**
	 * @return the unsigned value of the byte
	 */
	public static int getInteger(final byte b) {
		// Masking drops the sign extension, so byte -1 gives 255.
		return b & 0xFF;
	}

}
