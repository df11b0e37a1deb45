package de.seldelia.event.infomanLite.model;

import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;

/**
 * One event frame of an InfomanLite device: 0xE0, length, payload, checksum.
 */
public class InfomanLiteEvent {

	private static final int FRAME_START = 0xE0;

	private final byte[] data;
	private final int dataLength;
	private final int checksum;
	private String serialNumber;
	private InfomanLiteSession session;

	public InfomanLiteEvent(final byte[] data, final int dataLength, final int checksum) {
		this.data = data;
		this.dataLength = dataLength;
		this.checksum = checksum;
	}

	/**
	 * @return the number of bytes following the header: payload and checksum
	 */
	public static int parseHeader(final ByteArrayLittleEndianParser parser) {
		return parser.getUnsignedByte(1);
	}

	/**
	 * @return the whole frame as it came
	 */
	public byte[] toByteArray() {
		byte[] frame = new byte[data.length + 3];
		frame[0] = (byte) FRAME_START;
		frame[1] = (byte) dataLength;
		System.arraycopy(data, 0, frame, 2, data.length);
		frame[frame.length - 1] = (byte) checksum;
		return frame;
	}

	public byte[] getData() {
		return data;
	}

	public int getChecksum() {
		return checksum;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public InfomanLiteSession getSession() {
		return session;
	}

	public void setSession(final InfomanLiteSession session) {
		this.session = session;
	}

}
