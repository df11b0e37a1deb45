/*
 * Runs InfomanLiteEndpointInitServlet in-process with its settings given as system properties,
 * connects devices to it over loopback sockets, and checks both the bytes each device gets back
 * and the messages InfomanServerStub logs. Every test begins with start, which first stops any
 * running endpoint, so one test can restart it with other settings; stop also runs after each test
 * and clears every property that was set. Device opens a connection by sending the 8-byte session
 * header, then sends frames checksummed with CRC8 and reads the ack plus any AT command that
 * follows it. Log checks poll for up to about five seconds instead of looking once.
 */
package de.seldelia.event.infomanLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.event.infomanLite.model.CRC8;
import de.seldelia.stub.InfomanServerStub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

/**
 * The endpoint as the server starts it, with the stand-ins of stubs/ and its seeded devices
 * (IMEI 3500000000000nn, unit nn), and a device talking the protocol over loopback.
 */
public class InfomanLiteEndpointTest {

	/**
	 * These are the two responses a device sends back after an AT command; the tests send them to
	 * drive the endpoint's command handling.
	 */
	private static final byte[] OK = "\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] ERROR = "\r\nERROR\r\n".getBytes(StandardCharsets.US_ASCII);

	/** what the stand-in server logs: what reached it */
	private static final List<String> serverLog = new CopyOnWriteArrayList<String>();
	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly referenced, so
	 * without it the logger could be collected and lose the handler added below.
	 */
	private static final Logger serverLogger = Logger.getLogger(InfomanServerStub.class.getName());

	static {
		// getMessage gives the message text without parameter substitution, so the fragments
		// passed to assertLogged must appear in that raw text.
		serverLogger.addHandler(new Handler() {
			@Override
			public void publish(final LogRecord record) {
				serverLog.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * Supplies no servlet context and no init parameters; the tests pass every setting as a system
	 * property instead.
	 */
	private static final ServletConfig config = new ServletConfig() {
		@Override
		public String getServletName() {
			return "InfomanLiteEndpoint";
		}

		@Override
		public ServletContext getServletContext() {
			return null;
		}

		@Override
		public String getInitParameter(final String name) {
			return null;
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			return Collections.emptyEnumeration();
		}
	};

	/**
	 * Null while no endpoint is running; Device reads the port from its serverSocket.
	 */
	private InfomanLiteEndpointInitServlet servlet;
	/**
	 * Property keys set by start, kept so stop clears exactly these and no setting leaks into the
	 * next test.
	 */
	private final List<String> settings = new ArrayList<String>();

	/** starts the endpoint on a free port with 2 workers and the given settings (key suffix, value) */
	private void start(final String... keyValues) throws Exception {
		// Stopping first means a second start in the same test replaces the endpoint instead of
		// running two.
		stop();
		serverLog.clear();
		// Port 0 lets the system pick a free port, and Device reads the real one afterwards; the
		// first test checks that the pool really has 2 workers.
		List<String> all = new ArrayList<String>(Arrays.asList("port", "0", "threadCount", "2"));
		// Added after the defaults, so a test may override port or threadCount: the later
		// System.setProperty for the same key wins.
		all.addAll(Arrays.asList(keyValues));
		for (int i = 0; i < all.size(); i += 2) {
			// An empty suffix names the base key itself, e.g. start("", "false") sets
			// infoman.event.infomanLite=false, which the first test uses to get no server socket.
			String key = "infoman.event.infomanLite" + (all.get(i).isEmpty() ? "" : "." + all.get(i));
			System.setProperty(key, all.get(i + 1));
			// A key set twice is recorded twice; clearing it a second time has no further effect.
			settings.add(key);
		}
		servlet = new InfomanLiteEndpointInitServlet();
		servlet.init(config);
	}

	/**
	 * Also runs after each test, so a failed assertion still shuts the endpoint down and clears
	 * the properties.
	 */
	@After
	public void stop() {
		if (servlet != null) {
			servlet.destroy();
			servlet = null;
		}
		for (String key : settings) {
			System.clearProperty(key);
		}
		settings.clear();
	}

	/**
	 * Device numbers are added to a fixed base, e.g. device 11 gives "350000000000011".
	 */
	private static String imei(final int device) {
		return String.valueOf(350000000000000L + device);
	}

	/**
	 * Builds the channel byte followed by the seven low bytes of the IMEI, lowest first; the IMEI
	 * is below 2^56, so no digit is lost. Device 1 gives 'G', 0x01, 0xE0, 0xAB, 0xB9, 0x52, 0x3E,
	 * 0x01.
	 */
	private static byte[] session(final char channel, final int device) {
		byte[] session = new byte[8];
		session[0] = (byte) channel;
		long imei = Long.parseLong(imei(device));
		for (int i = 1; i < 8; i++, imei >>= 8) {
			session[i] = (byte) imei;
		}
		return session;
	}

	/**
	 * Builds 0xE0, a length byte that counts the payload plus the checksum byte, the payload, then
	 * CRC8 over all bytes before the checksum, header included. The checksumError value is XORed
	 * into that CRC8: 0 keeps it valid, 1 flips its lowest bit, so the endpoint sees a wrong
	 * checksum.
	 */
	private static byte[] frame(final String payload, final int checksumError) {
		byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[data.length + 3];
		frame[0] = (byte) 0xE0;
		frame[1] = (byte) (data.length + 1);
		System.arraycopy(data, 0, frame, 2, data.length);
		frame[frame.length - 1] = (byte) (CRC8.compute(frame, 0, frame.length - 1) ^ checksumError);
		return frame;
	}

	/** waits until one message of the stand-in server holds all the fragments */
	private static void assertLogged(final String... fragments) throws InterruptedException {
		// At most 50 rounds with a 100 ms sleep after each failed scan; iterating a
		// CopyOnWriteArrayList reads a snapshot, so the handler may keep adding meanwhile.
		for (int wait = 0; wait < 50; wait++, Thread.sleep(100)) {
			for (String message : serverLog) {
				// A single message must hold all fragments; fragments found in different messages
				// do not count.
				if (Arrays.stream(fragments).allMatch(message::contains)) {
					return;
				}
			}
		}
		fail("server did not log " + Arrays.toString(fragments) + " in " + serverLog);
	}

	/**
	 * Inner rather than static so it can read the port of the servlet currently running.
	 */
	private final class Device implements Closeable {

		private final Socket socket;
		private final InputStream in;

		Device(final int device) throws IOException {
			this('G', device);
		}

		Device(final char channel, final int device) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), servlet.serverSocket.getLocalPort());
			// A missing answer then fails the test after 5 s instead of hanging it.
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			// The session header always goes first; the endpoint sees frames only after it.
			send(session(channel, device));
		}

		void send(final byte[] bytes) throws IOException {
			socket.getOutputStream().write(bytes);
		}

		/** the bytes in two TCP segments */
		void sendSplit(final byte[] bytes) throws IOException, InterruptedException {
			// Cutting after 4 bytes splits a frame inside its payload and a session header inside
			// the IMEI; the pause makes separate TCP segments likely, so the endpoint must join
			// the parts.
			send(Arrays.copyOfRange(bytes, 0, 4));
			Thread.sleep(100);
			send(Arrays.copyOfRange(bytes, 4, bytes.length));
		}

		void event(final String payload) throws IOException {
			send(frame(payload, 0));
		}

		/** the ack and the AT command that may follow it */
		String answer() throws IOException {
			StringBuilder answer = new StringBuilder();
			// The first byte, normally the ack, may take up to the full 5 s to arrive.
			int c = in.read();
			// After the ack only a short wait is allowed: a bare "A" is followed by nothing, and
			// the timeout then ends the loop, returning "A".
			socket.setSoTimeout(300);
			try {
				// Reading stops at the first CRLF, so "A" followed by a command returns one string
				// such as "AAT+PRVMSG=\"Hello driver\"\r\n"; a stream closed at once returns "".
				while (c != -1 && !answer.append((char) c).toString().endsWith("\r\n")) {
					c = in.read();
				}
			} catch (SocketTimeoutException ex) {
				// no command
			}
			// Restored so later reads and isClosedByEndpoint again wait up to 5 s.
			socket.setSoTimeout(5000);
			return answer.toString();
		}

		/**
		 * An orderly close reads -1 and a reset throws SocketException, both counted as closed; a
		 * byte that arrives gives false, and a SocketTimeoutException is no SocketException, so it
		 * propagates and fails the test.
		 */
		boolean isClosedByEndpoint() throws IOException {
			try {
				return in.read() == -1;
			} catch (SocketException ex) {
				return true;
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void startsTheWorkersOnThePortAndStopsThem() throws Exception {
		start();
		// Before any connection both workers are waiting.
		assertEquals(2, new EndpointStatus().getStateWaiting());
		try (Device device = new Device(1)) {
			device.event("speed=1");
			assertEquals("A", device.answer());
			EndpointStatus status = new EndpointStatus();
			assertEquals(2, status.getPoolSize());
			assertEquals(1, status.getStateConnected());
			// The worker serving the connection identifies itself by the IMEI from the session
			// header.
			assertTrue(status.getWorkerStatus().stream().anyMatch(info -> imei(1).equals(info.getIdentification())));
		}
		// Kept here because stop sets servlet to null.
		ServerSocket serverSocket = servlet.serverSocket;
		stop();
		assertTrue(serverSocket.isClosed());
		// Workers end on their own after destroy, so the test polls until both report
		// disconnected, failing after about 5 s.
		for (int wait = 0; new EndpointStatus().getStateDisconnected() < 2; wait++) {
			assertTrue("workers still running", wait < 50);
			Thread.sleep(100);
		}

		// With the base setting false the endpoint opens no server socket.
		start("", "false");
		assertNull(servlet.serverSocket);
	}

	@Test
	public void eventsReachTheServerAndAreAckedAndABlockedDeviceIsRefused() throws Exception {
		start();
		try (Device device = new Device(1)) {
			// Several parameters go in one payload, one per line.
			device.event("device_vehicleID=V1\ndevice_swVersion=2.1");
			assertEquals("A", device.answer());
			// A frame arriving in two segments is still acked once.
			device.sendSplit(frame("speed=12", 0));
			assertEquals("A", device.answer());
		}
		// When the device closes, the endpoint reports its IP and a traffic summary, checked
		// below.
		assertLogged("IP address of unit 1: /127.0.0.1:");
		assertLogged("event of units [1]", "device_vehicleID=V1", "device_swVersion=2.1", "hwsn=" + imei(1));
		assertLogged("event of units [1]", "speed=12");
		assertLogged("traffic of " + imei(1) + " (units [1]): 7 packets");

		try (Device blocked = new Device(12)) {
			// Device 12 is closed right after its session header, before sending any event.
			assertTrue(blocked.isClosedByEndpoint());
		}
	}

	@Test
	public void wrongChecksumIsAckedOrClosesTheConnectionWhenChecked() throws Exception {
		start("checksumEnabled", "false");
		try (Device device = new Device(1)) {
			// With the check disabled a wrong checksum still gets an ack.
			device.send(frame("speed=1", 1));
			assertEquals("A", device.answer());
		}
		start("checksumEnabled", "true");
		try (Device device = new Device(1)) {
			device.send(frame("speed=2", 1));
			// With the check enabled the same fault ends the connection.
			assertTrue(device.isClosedByEndpoint());
		}
	}

	@Test
	public void faultyFrameClosesTheConnectionUnlessFaultyEventsAreAccepted() throws Exception {
		start("acceptFaultyEvents", "false");
		try (Device device = new Device(1)) {
			// These two bytes do not start with 0xE0, so the header is corrupt.
			device.send(new byte[] { 1, 2 });
			assertTrue(device.isClosedByEndpoint());
		}
		try (Device accepted = new Device(13)) {
			// Device 13 is acked for the same bytes, although faulty events are not accepted for
			// the rest.
			accepted.send(new byte[] { 1, 2 });
			assertEquals("A", accepted.answer());
		}
		start("acceptFaultyEvents", "true");
		try (Device device = new Device(1)) {
			// With faulty events accepted, even a header whose length is 0 is acked.
			device.send(new byte[] { (byte) 0xE0, 0 });
			assertEquals("A", device.answer());
		}
	}

	@Test
	public void deviceWithoutUnitSendsAnEasyInstallEvent() throws Exception {
		start();
		try (Device device = new Device(11)) {
			device.event("device_vehicleID=V7\ndevice_swVersion=3.0");
			assertEquals("A", device.answer());
		}
		// Device 11 has no unit, so its event goes out as an easy-install request, where
		// device_vehicleID=V7 shows up as vID=V7.
		assertLogged("easy-install request", "vID=V7", "swVersion=3.0", "easyInstall=true", "hwsn=" + imei(11));
	}

	@Test
	public void operatorMessageIsSentOnce() throws Exception {
		start();
		try (Device device = new Device(10)) {
			device.event("speed=1");
			// A command arrives in the same answer right after the ack of the event.
			assertEquals("AAT+PRVMSG=\"Hello driver\"\r\n", device.answer());
			device.send(OK);
			device.event("speed=2");
			// After OK the message is not repeated.
			assertEquals("A", device.answer());
		}
	}

	@Test
	public void configurationUpdateSendsItsLinesRetriesAFailedOneAndResets() throws Exception {
		start();
		String line1 = "AAT+PRVSET=\"interval\",60\r\n";
		try (Device device = new Device(2)) {
			device.event("speed=1");
			assertEquals(line1, device.answer());
			// ERROR makes the same line go out again with the next event's ack, which is logged as
			// retry 1.
			device.send(ERROR);
			device.event("speed=2");
			assertEquals(line1, device.answer());
			device.send(OK);
			device.event("speed=3");
			assertEquals("AAT+PRVSET=\"apn\",\"internet\"\r\n", device.answer());
			device.send(OK);
			device.event("speed=4");
			// After the last configuration line the device gets the reset command, and after that
			// a plain ack.
			assertEquals("AAT+EGMRST=0\r\n", device.answer());
			device.send(OK);
			device.event("speed=5");
			assertEquals("A", device.answer());
		}
		assertLogged("task 1 retry 1");
		assertLogged("task 1 meta info configLineCounter=2");
		assertLogged("task 1 meta info configUpdateDone=");
		assertLogged("task 1 finished");
	}

	@Test
	public void softwareUpdateIsAnnounced() throws Exception {
		start();
		try (Device device = new Device(3)) {
			device.event("speed=1");
			// The path names task 2 and resource 2.
			assertEquals("AAT+PRVDOTA=1,\"/infomanEFM-datasync/datasync/task/2/resource/2?id=2\"\r\n", device.answer());
		}
	}

	@Test
	public void aclUpdateFromDataSyncAndFromThePayload() throws Exception {
		start();
		try (Device device = new Device(4)) {
			device.event("speed=1");
			assertEquals("AAT+PRVACLUP=\"/datasync/info/task/3/resource/3?id=3\"\r\n", device.answer());
		}
		try (Device device = new Device(5)) {
			device.event("speed=1");
			// Device 4 gets a datasync resource path while device 5 gets a datain path with its
			// unit, so the two sources give different URL forms.
			assertEquals("AAT+PRVACLUP=\"/datain/infomanLite/acl?id=98765&u=5\"\r\n", device.answer());
		}
	}

	@Test
	public void agpsLinksTheFileOfTheTask() throws Exception {
		start();
		try (Device device = new Device(6)) {
			device.event("speed=1");
			assertEquals("AAT+PRVAGPS=\"/filestorage/api/getbyname/agps.ubx?u=6\"\r\n", device.answer());
		}
	}

	@Test
	public void configurationRequestFromDataSyncAndFromInfomanSetup() throws Exception {
		start();
		try (Device device = new Device(7)) {
			device.event("speed=1");
			assertEquals("AAT+PRVCFGREQ=5\r\n", device.answer());
		}
		try (Device device = new Device(8)) {
			device.event("speed=1");
			// The task for device 8 is created during the call, so its id is read from the command
			// and then matched in the log.
			Matcher command = Pattern.compile("AAT\\+PRVCFGREQ=(\\d+)\r\n").matcher(device.answer());
			assertTrue(command.matches());
			assertLogged("task " + command.group(1) + " created: configurationRequest for unit 8");
		}
	}

	@Test
	public void callbackSmsIsSentAndTheCallbackReset() throws Exception {
		start();
		try (Device device = new Device(9)) {
			device.event("speed=1");
			assertEquals("AAT+PRVSENDSMS=\"+4930123456\"\r\n", device.answer());
			device.send(OK);
			device.event("speed=2");
			assertEquals("A", device.answer());
		}
		// The callback is reset only after the device answered OK to the SMS command.
		assertLogged("callback reset for units [9]");
	}

	@Test
	public void failedCommandIsSentAgainAndReportedAfterMoreThanFiveFailures() throws Exception {
		start();
		String command = "AAT+PRVMSG=\"Please call\"\r\n";
		try (Device device = new Device(14)) {
			device.event("speed=0");
			assertEquals(command, device.answer());
			// ERROR answers one to five each bring the command again with the next ack; after the
			// sixth only "A" follows, and a unit monitoring entry is logged.
			for (int failures = 1; failures <= 6; failures++) {
				device.send(ERROR);
				device.event("speed=" + failures);
				assertEquals(failures > 5 ? "A" : command, device.answer());
			}
		}
		assertLogged("unit monitoring entry: unit 14", "failed: AT+PRVMSG=\"Please call\" response: ERROR");
	}

	@Test
	public void answerOverTheMtuCountsExtraPackets() throws Exception {
		start();
		try (Device device = new Device(15)) {
			char[] text = new char[3000];
			Arrays.fill(text, 'x');
			// The device sends 2 + 3000 + 6 = 3008 bytes as one answer; 3008 / 1500 in integer
			// division is 2.
			device.send(("\r\n" + new String(text) + "\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII));
		}
		// session, header, answer and 3008 / 1500 + 1 for its size
		assertLogged("traffic of " + imei(15) + " (units null): 6 packets");
	}

	@Test
	public void wifiSessionIsAckedAndCheckedMidStream() throws Exception {
		start("wifi", "true");
		try (Device device = new Device('S', 1)) {
			// On the WiFi channel the session header itself is acked with "S".
			assertEquals("S", device.answer());
			device.sendSplit(frame("speed=1", 0));
			assertEquals("A", device.answer());
			// A session header in the middle of the stream, even split, is acked with "S" again.
			device.sendSplit(session('S', 1));
			assertEquals("S", device.answer());
			device.event("speed=2");
			assertEquals("A", device.answer());
			// A session header with another IMEI (device 2) is acked and then the connection is
			// closed.
			device.send(session('S', 2));
			assertEquals("S", device.answer());
			assertTrue(device.isClosedByEndpoint());
		}
		// On WiFi the traffic log names IMEI@host:port instead of the IMEI alone.
		assertLogged("traffic of " + imei(1) + "@127.0.0.1:");
	}

	@Test
	public void secondConnectionOfADeviceClosesTheFirst() throws Exception {
		start("preventDoubleConnection", "true");
		try (Device first = new Device(1)) {
			first.event("speed=1");
			assertEquals("A", first.answer());
			try (Device second = new Device(1)) {
				second.event("speed=2");
				// The second connection with the same IMEI is served and the first is closed.
				assertEquals("A", second.answer());
				assertTrue(first.isClosedByEndpoint());
			}
		}
	}

	@Test
	public void failedConnectionBecomesASystemMonitoringEntry() throws Exception {
		start("reportFailuresToMonitoring", "true");
		try (Device device = new Device(1)) {
			device.send(new byte[] { 1, 2 });
			assertTrue(device.isClosedByEndpoint());
		}
		// The corrupt header's two bytes appear in hex in the system monitoring entry.
		assertLogged("system monitoring entry", "corrupt header: 0x0102");
	}

	@Test
	public void silentDeviceIsClosedAfterTheSocketTimeout() throws Exception {
		start("socketTimeout", "300");
		try (Device device = new Device(1)) {
			// The device sends only its session header, so the 300 ms timeout closes it well
			// before Device's own 5 s read timeout.
			assertTrue(device.isClosedByEndpoint());
		}
	}

}
