/*
 * Checks the byte-level model with fixed inputs: CRC8 against a known check value, the frame
 * header length and the rebuilt frame, and session parsing of IMEI and channel.
 */
package de.seldelia.event.infomanLite.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ModelTest {

	@Test
	public void crc8IsCrc8Smbus() {
		byte[] data = "x123456789".getBytes(StandardCharsets.US_ASCII);
		// The leading 'x' is skipped by offset 1 and length 9; 0xF4 is the standard CRC-8/SMBUS
		// check value of "123456789".
		assertEquals(0xF4, CRC8.compute(data, 1, 9));
	}

	@Test
	public void frameHeaderAndChecksum() {
		// Length 3 counts the two payload bytes and the checksum, which covers the first four
		// bytes.
		byte[] frame = { (byte) 0xE0, 3, 'a', 'b', 0 };
		frame[4] = (byte) CRC8.compute(frame, 0, 4);
		int length = InfomanLiteEvent.parseHeader(new ByteArrayLittleEndianParser(frame));
		assertEquals(3, length);
		// The & 0xFF turns the signed byte into a value from 0 to 255.
		InfomanLiteEvent event = new InfomanLiteEvent(new byte[] { 'a', 'b' }, length, frame[4] & 0xFF);
		assertArrayEquals(frame, event.toByteArray());
	}

	@Test
	public void sessionImeiAndChannel() {
		// 350000000000001 = 0x013E52B9ABE001, little endian after the channel byte
		byte[] bytes = { 'S', 0x01, (byte) 0xE0, (byte) 0xAB, (byte) 0xB9, 0x52, 0x3E, 0x01 };
		InfomanLiteSession session = new InfomanLiteSession(bytes);
		session.setRemoteHost("127.0.0.1");
		session.setRemotePort(4000);
		assertEquals("350000000000001", session.getIMEI());
		assertTrue(session.isWifiCommChannel());
		assertEquals("350000000000001@127.0.0.1:4000", session.getIMEIConnectionInformation());
		InfomanLiteSession mobile = new InfomanLiteSession(new byte[] { 'G', 7, 0, 0, 0, 0, 0, 0 });
		assertFalse(mobile.isWifiCommChannel());
		// The IMEI is padded to 15 digits, so 7 gives "000000000000007".
		assertEquals("000000000000007", mobile.getIMEI());
	}

}
