/*
 * Serves one device connection over TCP and turns its binary frames into events. processData first
 * reads an 8-byte session that carries the IMEI, resolves unit IDs, and then loops in readEvent.
 * Each frame is a 2-byte header, a length-prefixed body and a trailing CRC8 byte; the body is
 * passed to handleRawEvent and answered with "A". After each answer one AT command may be written,
 * and handlers later in the order are skipped once the atCommandSend flag is set. A device reply
 * to a command is detected in waitForFrameHeader through the applicationLayerStatus state machine
 * and handed to updateUtil; beginConnection and endConnection reset that state.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.event.infomanLite.model.CRC8;
import de.seldelia.event.infomanLite.model.InfomanLiteEvent;
import de.seldelia.event.infomanLite.model.InfomanLiteSession;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EFMEventUtil;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.ByteArrayLittleEndianParser;
import de.seldelia.event.util.raw.ByteUtil;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.event.util.raw.tcp.ConnectionClosedException;
import de.seldelia.event.util.raw.tcp.SingleConnectionPerDeviceUtil;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection handler to accept, handle and read {@link InfomanLiteEvent}s from a socket
 * 
 * 
 * @see AbstractTCPConnectionHandler
 */
public class InfomanLiteConnectionHandler extends AbstractTCPConnectionHandler implements CommandSender {
  private static final Log log = LogFactory.getLog(InfomanLiteConnectionHandler.class);
  /**
   * Shared by all instances; it is created once by initScriptLoader and handed to the parse
   * framework through getParseEntryPointLoader.
   */
  private static ScriptLoader<EventParser> eventParserScriptLoader;
  /**
   * Used only to estimate extra packets for long command responses; it is 1500 in the test
   * constructor and read from configuration otherwise.
   */
  private final int assumedMaxMTU; // numbers of byte
  /**
   * When set, readData uses its retry loop, the identification includes connection information,
   * 'S' session headers are accepted between frames, and "S" acknowledgements are written.
   */
  private boolean infomanEFMWifiHandling;
  /**
   * When true, a checksum mismatch or a checksum failure aborts the event with an IOException;
   * when false, it only logs a warning.
   */
  private boolean hardChecksumCheckEnabled;

  private final TaskExecutionFacadeLocal executionFacade;
  private final TaskManagementFacadeLocal managementFacade;

  private final ConfigurationLocal configurationLocal;
  private final UnitFacadeLocal unitFacadeLocal;

  private final EFMMonitoringFacadeLocal efmMonitoringFacade;

  /**
   * Volatile, so a value written by processData is visible to any thread that later calls getIMEI.
   */
  private volatile String IMEI; // first set in processData

  /**
   * Receives this handler as its CommandSender, plus the IMEI, unit IDs, identification and every
   * command response read from the device.
   */
  private final UpdateUtil updateUtil;

  /**
   * Static, so one instance is shared by every handler and given to the superclass.
   */
  private static final SingleConnectionPerDeviceUtil singleConnectionPerDeviceUtil = new SingleConnectionPerDeviceUtil();


  /**
   * used only for testing
   * 
   * @param test any value to disable ejb integration
   */
  protected InfomanLiteConnectionHandler(final Object test) {
    super(singleConnectionPerDeviceUtil, log);
    this.executionFacade = null;
    this.managementFacade = null;
    assumedMaxMTU = 1500;
    configurationLocal = null;
    unitFacadeLocal = null;
    efmMonitoringFacade = null;
    // Built with the null facades above, so this instance can only be exercised without EJB
    // access.
    updateUtil = new UpdateUtil(this, executionFacade, managementFacade, efmMonitoringFacade);

    // JMS is disabled here; if a JMS-enabled handler created the static loader first, that loader
    // is kept.
    initScriptLoader(false);
  }



  /**
   * constructs a connection handler to accept, handle and read chunks of {@link InfomanLiteEvent}s
   */
  public InfomanLiteConnectionHandler() {
    super(singleConnectionPerDeviceUtil, log);

    try {
      // Any lookup failure, or a missing MTU setting, surfaces as an IllegalStateException, so no
      // half-initialised handler is returned.
      InitialContext context = new InitialContext();
      executionFacade = (TaskExecutionFacadeLocal) context.lookup("datasync/TaskExecutionFacade/local");
      managementFacade = (TaskManagementFacadeLocal) context.lookup("datasync/TaskManagementFacade/local");
      configurationLocal = (ConfigurationLocal) context.lookup("rts/Configuration/local");
      unitFacadeLocal = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
      efmMonitoringFacade = (EFMMonitoringFacadeLocal) context.lookup("rts/EFMMonitoringFacade/local");
      super.setEFMMonitoringFacade(efmMonitoringFacade);

      assumedMaxMTU = configurationLocal.getInteger("infoman.event.infomanLite.assumedMTU");
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }

    // Created only after the lookups, because it needs the facades obtained above.
    updateUtil = new UpdateUtil(this, executionFacade, managementFacade, efmMonitoringFacade);

    initScriptLoader(true);
  }


  /**
   * Synchronized and static, so concurrent constructors create at most one loader; the jmsEnabled
   * flag of the first caller is the one that sticks.
   */
  protected synchronized static void initScriptLoader(final boolean jmsEnabled) {
    if (eventParserScriptLoader == null) {
      eventParserScriptLoader = new ScriptLoader<>("InfomanLiteConnectionHandler",
          InfomanLiteConnectionHandler.class.getClassLoader(), jmsEnabled);
    }
  }


  public boolean isHardChecksumCheckEnabled() {
    return hardChecksumCheckEnabled;
  }


  public void setHardChecksumCheckEnabled(final boolean hardChecksumCheckEnabled) {
    this.hardChecksumCheckEnabled = hardChecksumCheckEnabled;
  }


  private InfomanLiteSession readSession() throws IOException {
    byte[] session = new byte[8];
    // Any count other than 8, including -1 at end of stream or a short read, ends the connection
    // through ConnectionClosedException. That exception is not caught in processData, because
    // readSession is called before the try block.
    int count = readData(session);
    if (count != -1) {
      trafficCounterAddPacket();
    }
    if (count != 8) {
      throw new ConnectionClosedException("corrupt session. read count:" + count);
    }

    InfomanLiteSession infomanLiteSession = new InfomanLiteSession(session);

    InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
    infomanLiteSession.setRemoteHost(socketAddress.getAddress().getHostAddress());
    infomanLiteSession.setRemotePort(socketAddress.getPort());

    return infomanLiteSession;
  }


  protected void writeDataAcceptResponse(final InfomanLiteEvent event, final RawEventResponse eventResponse)
      throws IOException {
    if (log.isTraceEnabled()) {
      log.trace(getLogIdentification() + ": writeDataAcceptResponse");
    }

    // Written before any command, so the device receives the data acknowledgement first.
    String msg = "A";
    out.write(msg.getBytes());
    out.flush();
    trafficCounterAddPacket();

    String id = getIMEI();
    // A message queued for this IMEI in the MBean is cleared as it is read and sent
    // unconditionally, which sets atCommandSend and makes the three handlers below skip their
    // work.
    byte[] message = getEventInterfaceMBean().getAndClearMessage(id);
    if (message != null) {
      sendCommand(new String(message), "MBean");
    }

    // The order is fixed: a pending configuration update comes first, then a datasync job, then a
    // callback SMS. Each one checks atCommandSend, so whichever sends first wins.
    handlePendingConfigurationUpdate(atCommandSend); // handling configuration update (fifo)
    handleDataSyncJob(eventResponse, atCommandSend); // handling datasync (direct)
    handleCallbackSMS(eventResponse, atCommandSend); // handling callback sms (direct)
  }


  protected void handlePendingConfigurationUpdate(final MutableBoolean atCommandSend) throws IOException {
    if (!atCommandSend.booleanValue()) {
      if (updateUtil.sendNextCommand()) {
        atCommandSend.setValue(true);
      }
    }
  }


  // TODO this must be in executor and only one task should be active for one deviuce or unit
  private final MutableBoolean atCommandSend = new MutableBoolean();


  @Override
  public void sendCommand(final String command, final String logMsgPrefix) throws IOException {
    if (log.isTraceEnabled()) {
      log.trace("sendCommand: (" + logMsgPrefix + ") " + getIdentification() + ": send '" + command + "'");
    }
    updateUtil.setPendingCommand(command.getBytes());

    out.write(command.getBytes()); // TODO handle in icc for each connected device in incorrect order
    out.write("\r\n".getBytes());
    out.flush();
    trafficCounterAddPacket();

    atCommandSend.setValue(true);
  }


  /**
   * Pre-seeds "\r\n" because waitForFrameHeader has already consumed those two bytes as the
   * header. The buffer then holds the full reply, and a device reply of "\r\nOK\r\n" matches
   * eoc_OK once "OK\r\n" is read. Bytes are read one at a time until OK, ERROR or end of stream.
   */
  protected byte[] readCommandResponse() throws IOException {
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    response.write('\r');
    response.write('\n');
    for (;;) {
      int c = in.read();
      boolean endOfCommand;
      if (c == -1) {
        if (log.isWarnEnabled()) {
          log.warn(getLogIdentification() + ": endOfCommand by EOF!?");
        }
        endOfCommand = true;
      } else {
        response.write(c);
        endOfCommand = isEndOfCommandReached(response);
      }

      if (endOfCommand) {
        break;
      }
    }
    // Cleared here so that the next event's handlers may send again.
    atCommandSend.setValue(false);

    return response.toByteArray();
  }


  protected static final byte[] eoc_OK = "\r\nOK\r\n".getBytes();
  protected static final byte[] eoc_ERROR = "\r\nERROR\r\n".getBytes();


  /**
   * Copies the buffer and compares only its tail. "…\r\nERROR\r\n" ends the response just as
   * "…\r\nOK\r\n" does, while an OK inside the body without a trailing CRLF does not.
   */
  protected boolean isEndOfCommandReached(final ByteArrayOutputStream response) {
    byte[] buffer = response.toByteArray();

    if (buffer.length >= eoc_OK.length
        && ByteUtil.equals(buffer, buffer.length - eoc_OK.length, eoc_OK, 0, eoc_OK.length)) {
      return true;
    }

    if (buffer.length >= eoc_ERROR.length
        && ByteUtil.equals(buffer, buffer.length - eoc_ERROR.length, eoc_ERROR, 0, eoc_ERROR.length)) {
      return true;
    }

    return false;
  }


  @Override
  public String getApplicationLayerStatus() {
    // Only READING_COMMAND_RESPONSE is reported from this class; WAITING_FOR_FRAME_HEADER and
    // READING_SESSION report the superclass status.
    switch (applicationLayerStatus) {
    case READING_COMMAND_RESPONSE:
      return ApplicationLayerStatus.READING_COMMAND_RESPONSE.toString();
    default:
      return super.getApplicationLayerStatus();
    }
  }


  public String getIMEI() {
    return IMEI;
  }


  public void setIMEI(final String iMEI) {
    IMEI = iMEI;
  }


  public boolean isInfomanEFMWifiHandling() {
    return infomanEFMWifiHandling;
  }


  public void setInfomanEFMWifiHandling(final boolean infomanEFMWifiHandling) {
    this.infomanEFMWifiHandling = infomanEFMWifiHandling;
  }


  /**
   * States of the waitForFrameHeader loop: waiting for two header bytes, draining an AT command
   * response, or reading the rest of a repeated session.
   */
  enum ApplicationLayerStatus {
    WAITING_FOR_FRAME_HEADER, READING_COMMAND_RESPONSE, READING_SESSION;
  }

  private ApplicationLayerStatus applicationLayerStatus = ApplicationLayerStatus.WAITING_FOR_FRAME_HEADER;

  private static final String PARSE_ENTRY_POINT = "infoman.event.infomanLite.parseEvent";
  /**
   * Used as the datasync "ti" value to match, and as the identifier and task info of created
   * tasks.
   */
  private static final String DATASYNC_CONFIG_REQ_IDENTIFIER = "configurationRequest";


  protected int readData(final byte[] data) throws IOException {
    // Without wifi handling, one read is made and IOUtils.read then fills the rest until the array
    // is full or the stream ends. For example, an 8-byte request with a first read of 3 continues
    // with 5 more. A first result of 0 or -1 is returned unchanged.
    if (!isInfomanEFMWifiHandling()) {
      int count = in.read(data);
      return count > 0 ? count + IOUtils.read(in, data, count, data.length - count) : count;
    }

    // read in up to 6 attempts, stops early on end of stream
    int offset = 0;
    int numRead = 0;
    // With wifi handling, at most six reads are made; once the array is full, the later reads
    // request 0 bytes. The result is -1 if the stream ended, otherwise the bytes gathered, which
    // can be short, and every caller treats a short count as an error.
    for (int maxRetries = 6; numRead >= 0 && maxRetries > 0; --maxRetries) {
      numRead = in.read(data, offset, data.length - offset);
      offset += numRead;
    }
    return numRead < 0 ? numRead : offset;
  }


  /**
   * Loops through the states until a 0xE0 header arrives, then returns its parser. Command
   * responses and repeated sessions are consumed along the way. The method returns null on end of
   * stream.
   */
  protected ByteArrayLittleEndianParser waitForFrameHeader() throws IOException {
    byte[] header = new byte[2];
    ByteArrayLittleEndianParser headerParser = null;
    byte[] session = new byte[8];
    boolean frameHeaderFound = false;
    do {
      switch (applicationLayerStatus) {
      case READING_COMMAND_RESPONSE: {
        byte[] response = readCommandResponse();

        trafficCounterAddPacket();

        // Example: with an MTU of 1500, a 3200-byte response adds 3200/1500+1 = 3 overhead
        // packets; responses up to the MTU add none.
        if (response.length > assumedMaxMTU) {
          trafficCounterAddAdditionalPacketOverhead(response.length / assumedMaxMTU + 1);
        }

        updateUtil.handleCommandResponse(response);

        applicationLayerStatus = ApplicationLayerStatus.WAITING_FOR_FRAME_HEADER;
        break;
      }
      case WAITING_FOR_FRAME_HEADER: {
        int count = readData(header);
        if (count != -1) {
          trafficCounterAddPacket();
        }

        // End of stream before a header gives null, which readEvent turns into
        // ConnectionClosedException.
        if (count == -1) {
          return null;
        }
        if (count != 2) {
          throw new IOException("corrupt header. read count:" + count);
        }

        headerParser = new ByteArrayLittleEndianParser(header);

        switch (headerParser.getUnsignedByte(0)) {
        // "\r\n" starts an AT command response. A '\r' followed by any other byte falls through to
        // the 'S' case, where it is taken as a session start only under wifi handling.
        case '\r':
          if (headerParser.getUnsignedByte(1) == '\n') {
            applicationLayerStatus = ApplicationLayerStatus.READING_COMMAND_RESPONSE;
            break;
          }
        case 'S':
          if (isInfomanEFMWifiHandling()) {
            // The two header bytes become the first two bytes of an 8-byte session that
            // READING_SESSION completes.
            session[0] = (byte) headerParser.getUnsignedByte(0);
            session[1] = (byte) headerParser.getUnsignedByte(1);
            applicationLayerStatus = ApplicationLayerStatus.READING_SESSION;
            break;
          }
          throw new IOException("corrupt header: 0x" + ByteUtil.toHexString(header));
        // The only value that ends the loop; both header bytes stay in headerParser for
        // parseHeader.
        case 0xE0:
          frameHeaderFound = true;
          break;
        default:
          throw new IOException("corrupt header: 0x" + ByteUtil.toHexString(header));
        }
        break;
      }
      case READING_SESSION: {
        // A short read of the remaining 6 bytes returns null, which ends the connection through
        // readEvent.
        if (IOUtils.read(in, session, 2, 6) != 6) {
          return null;
        }

        // TODO rework ack/nack
        String msg = "S";
        // The acknowledgement is written before the IMEI comparison, so a mismatching session is
        // also acknowledged and only then rejected.
        out.write(msg.getBytes());
        out.flush();

        InfomanLiteSession infomanLiteSession = new InfomanLiteSession(session);
        // A repeated session must carry the IMEI taken from the connection's first session; the
        // exception message shows the last header bytes.
        if (!infomanLiteSession.getIMEI().equals(getIMEI())) {
          throw new IOException("corrupt session before header: 0x" + ByteUtil.toHexString(header));
        }

        applicationLayerStatus = ApplicationLayerStatus.WAITING_FOR_FRAME_HEADER;
        break;
      }
      }
    } while (!frameHeaderFound);

    return headerParser;
  }


  private InfomanLiteEvent readEvent() throws IOException {
    ByteArrayLittleEndianParser headerParser = waitForFrameHeader();
    if (headerParser == null) {
      throw new ConnectionClosedException("no header found");
    }
    // The length counts the trailing checksum byte. A length below 1 is rejected, so data.length -
    // 1 is never negative.
    int dataLength = InfomanLiteEvent.parseHeader(headerParser);
    if (dataLength < 1) {
      throw new IOException("corrupt data length: " + dataLength);
    }

    if (log.isTraceEnabled()) {
      log.trace(getLogIdentification() + ": wait for bytes: " + dataLength);
    }
    byte[] data = new byte[dataLength];
    // Any count other than dataLength, including end of stream, ends the connection.
    int count = readData(data);
    if (count != -1) {
      trafficCounterAddPacket();
    }
    if (count != data.length) {
      throw new ConnectionClosedException("data broken. read: " + count);
    }

    int checksum = ByteUtil.getInteger(data[data.length - 1]);

    // The event gets the body without its last byte, the full length and the separate checksum
    // value.
    InfomanLiteEvent event = new InfomanLiteEvent(Arrays.copyOfRange(data, 0, data.length - 1), dataLength, checksum);

    compareChecksum(event);

    return event;
  }


  /**
   * compare checksum
   * 
   * @throws IOException if the checksum is wrong or cannot be calculated and hardChecksumCheckEnabled is set
   */
  protected void compareChecksum(final InfomanLiteEvent event) throws IOException {
    int calculatedChecksum;
    try {
      // Any exception during calculation is treated like a mismatch: it is fatal under the hard
      // check, and otherwise logged while the event is accepted unchecked.
      calculatedChecksum = calculateChecksum(event.toByteArray());
    } catch (Exception ex) {
      if (hardChecksumCheckEnabled) {
        throw new IOException(ex);
      }
      if (log.isWarnEnabled()) {
        log.warn(getLogIdentification() + ": runs during calculate checksum into", ex);
      }
      return;
    }

    if (calculatedChecksum != event.getChecksum()) {
      String msg = getLogIdentification() + ": wrong checksum. got:" + event.getChecksum() + " expected:"
          + calculatedChecksum;

      if (hardChecksumCheckEnabled) {
        throw new IOException(msg);
      }
      log.warn(msg);
    }
  }


  private int calculateChecksum(final byte[] eventData) {
    // CRC8 over every byte of the given array except the last.
    return CRC8.compute(eventData, 0, eventData.length - 1);
  }


  @Override
  protected void processData() throws IOException {
    InfomanLiteSession infomanLiteSession = readSession();
    // The IMEI is set before identification, unit lookup and the event loop, because getIMEI is
    // used by all of them.
    setIMEI(infomanLiteSession.getIMEI());
    if (isInfomanEFMWifiHandling()) {
      setIdentification(infomanLiteSession.getIMEIConnectionInformation());
    } else {
      setIdentification(infomanLiteSession.getIMEI());
    }
    updateUtil.setIMEI(infomanLiteSession.getIMEI());

    // Called before the try block, so whatever it throws propagates to the caller unfiltered.
    checkForBlockedDevice();
    try {
      // lookupUnitId reads "hwsn" and writes "efm.unitIds" into this map; the event and the parsed
      // parameters are passed as null.
      Map<String, Object> metaInfo = new HashMap<>();
      metaInfo.put("hwsn", infomanLiteSession.getIMEI());
      lookupUnitId(null, null, metaInfo);
      setUnitIDs((List<Long>) metaInfo.get("efm.unitIds"));

      // Only wifi sessions are acknowledged with "S" before frames are read.
      if (isInfomanEFMWifiHandling() && infomanLiteSession.isWifiCommChannel()) {
        // TODO rework ack/nack
        String msg = "S";
        out.write(msg.getBytes());
        out.flush();
      }

      InfomanLiteEvent event;
      // readEvent either returns a new event or throws, so this loop is left only through an
      // exception.
      do {
        event = readEvent();

        if (event != null) {
          event.setSerialNumber(infomanLiteSession.getIMEI());
          event.setSession(infomanLiteSession);

          long eventReceiveTime = System.currentTimeMillis();

          // Cleared for each event, so a command from an earlier event does not block commands for
          // this one.
          atCommandSend.setValue(false);

          RawEventResponse eventResponse = handleRawEvent(event, eventReceiveTime, null);

          writeDataAcceptResponse(event, eventResponse);
        }
      } while (event != null);
    } catch (ConnectionClosedException ex) {
      // Closed connections, socket errors and timeouts are only logged, so processData returns
      // normally.
      logTimeoutException(ex); // TODO for wifi/gprs
    } catch (SocketException ex) {
      logTimeoutException(ex);
    } catch (SocketTimeoutException ex) {
      logTimeoutException(ex);
    } catch (Exception ex) {
      // Other failures are rethrown unless the MBean accepts faulty events for this IMEI. In that
      // case the device receives "A" anyway and the method returns, which ends the event loop.
      if (eventInterfaceMBean == null || !eventInterfaceMBean.isAcceptFaultyEventsException(getIMEI())) {
        if (ex instanceof IOException) {
          throw (IOException) ex;
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new IOException(ex);
      }
      if (log.isTraceEnabled()) {
        log.trace(getLogIdentification() + ": writeDataAcceptResponse (acceptError)");
      }

      String msg = "A";
      out.write(msg.getBytes());
      out.flush();
      trafficCounterAddPacket();
    }
  }


  /**
   * Stores the remote address string for each unit ID; a failure for one unit is logged and the
   * remaining units are still updated.
   */
  private void updateUnitIdIpServices(final List<Long> unitIds) {
    if (unitIds != null && !unitIds.isEmpty() && socket.getRemoteSocketAddress() != null) {
      Iterator<Long> it = unitIds.iterator();
      while (it.hasNext()) {
        try {
          infomanEventService.putIpAddress(it.next(), socket.getRemoteSocketAddress().toString());
        } catch (Exception ex) {
          if (log.isErrorEnabled()) {
            log.error(getLogIdentification() + " updateUnitIdIpServices() runs into", ex);
          }
        }
      }
    }
  }


  @Override
  protected void lookupUnitId(final Object event, final Map<String, Object> parsedEventParameters,
      final Map<String, Object> metaInfo) {
    // The event and parsedEventParameters arguments are ignored; only metaInfo "hwsn" is read, and
    // the result is written back as "efm.unitIds" and pushed to updateUtil.
    String hwsn = (String) metaInfo.get("hwsn");
    List<Long> unitIds = getUnitSerialNumberCache().getUnitIds(hwsn);
    metaInfo.put("efm.unitIds", unitIds);
    updateUtil.setUnitIds(unitIds);

    updateUnitIdIpServices(unitIds);
  }


  @Override
  protected String getParseEntryPoint() {
    return PARSE_ENTRY_POINT;
  }


  @Override
  protected ScriptLoader<EventParser> getParseEntryPointLoader() {
    return eventParserScriptLoader;
  }


  @Override
  protected Properties createEasyInstallEvent(final Map<String, Object> parsedEventParameters,
      final Map<String, Object> metaInfo) {
    Properties easyInstallEvent = new Properties();

    // Zero-conf parameters come first, then vID and swVersion are added only when the parser
    // produced them. Both values are cast to String.
    EFMEventUtil.addZeroConfParameters(easyInstallEvent, parsedEventParameters, metaInfo);

    if (parsedEventParameters.containsKey("device_vehicleID")) {
      easyInstallEvent.setProperty("vID", (String) parsedEventParameters.get("device_vehicleID"));
    }

    if (parsedEventParameters.containsKey("device_swVersion")) {
      easyInstallEvent.setProperty("swVersion", (String) parsedEventParameters.get("device_swVersion"));
    }

    return easyInstallEvent;
  }


  protected void handleCallbackSMS(final RawEventResponse rawEventResponse, final MutableBoolean atCommandSend)
      throws IOException {
    // Skipped when a command has already been sent for this event. Only the first VPN response
    // matters: it sends the SMS command if one is configured, resets the callbacks of the current
    // units, and the method returns even when no number is configured.
    if (rawEventResponse != null && rawEventResponse.getEventResponses() != null) {
      if (atCommandSend.booleanValue()) {
        return; // TODO if send configuration no sms here!!!
      }

      for (EventResponse eventResponse : rawEventResponse.getEventResponses()) {
        if (eventResponse.isVPN()) {
          String atCommand = getCallbackSMSATCommand();
          if (atCommand != null) {
            sendCommand(atCommand, "Callback");
            unitFacadeLocal.resetCallback(getUnitIDs());
          }
          return;
        }
      }
    }
  }


  /**
   * 
   * @param rawEventResponse example: <b>DSYNC{VERSION=1.0, i=23, ti=aclUpdate, tid=0, trid=0}</b> <b>DSYNC{VERSION=1.0, i=23, ti=aclUpdate, tid=0, trid=0}</b> <b>DSYNCSetAcl1562568109437=SetAcl</b>
   * @throws IOException
   */
  protected void handleDataSyncJob(final RawEventResponse rawEventResponse, final MutableBoolean atCommandSend)
      throws IOException {
    if (rawEventResponse != null && rawEventResponse.getEventResponses() != null) {
      // When a command has already been sent, nothing is executed. A warning lists the responses
      // that carry payloads, and it is logged only if at least one has a payload.
      if (atCommandSend.booleanValue()) {
        if (log.isWarnEnabled()) {
          boolean pailoadAvailable = false;
          StringBuilder builder = new StringBuilder("handleDataSyncJob: ").append(getLogIdentification())
              .append(": ignore/execute later ").append(rawEventResponse.getEventResponses().size())
              .append(" event responses. AT command already send.\n");

          for (EventResponse eventResponse : rawEventResponse.getEventResponses()) {
            if (!eventResponse.getPayloads().isEmpty()) {
              if (!pailoadAvailable) {
                pailoadAvailable = true;
              }
              builder.append(eventResponse).append("\n");
            }
          }
          builder.append("--------\n");
          if (pailoadAvailable) {
            log.warn(builder.toString());
          }
        }
        return; // TODO if send configuration no ds here!!!
      }

      // Payloads are scanned in order, and the first one that yields an AT command is sent before
      // the method returns, so at most one command goes out per call.
      for (EventResponse eventResponse : rawEventResponse.getEventResponses()) {
        Collection<EventPayload> payloads = eventResponse.getPayloads();
        for (Iterator<EventPayload> payIt = payloads.iterator(); payIt.hasNext();) {
          String atCommand = null;

          EventPayload payload = payIt.next();

          if (payload.getName().startsWith("DSYNC")) {
            // DSYNC payloads are property files whose "ti" value selects the command.
            Properties props = new Properties();
            ByteArrayInputStream bis = new ByteArrayInputStream(payload.getPayload());

            try {
              props.load(bis);

              if ("softwareUpdate".equals(props.getProperty("ti"))) {
                atCommand = updateUtil.anounceUpdate(props);
              } else if ("aclUpdate".equals(props.getProperty("ti"))) {
                // Example: tid=5, trid=7 gives
                // AT+PRVACLUP="/datasync/info/task/5/resource/7?id=5".
                atCommand = "AT+PRVACLUP=\"/datasync/info/task/" + props.getProperty("tid") + "/resource/"
                    + props.getProperty("trid") + "?id=" + props.getProperty("tid") + "\"";
              } else if ("agps".equals(props.getProperty("ti"))) {
                // Among all resources, the last "linkByName" metainfo wins, and the first unit ID
                // of the response is used. Any exception here, such as an unparsable tid or an
                // empty unit list, is logged and no command is sent.
                String filename = null;
                try {
                  DatasyncTaskValue task = executionFacade.downloadTaskInstructions(Long.parseLong(props.getProperty("tid")));
                  if (null != task) {
                    List<DatasyncResourceValue> resources = task.getResources();
                    for (DatasyncResourceValue res : resources) {
                      List<DatasyncMetainfoValue> metainfos = res.getMetainfos();
                      for (DatasyncMetainfoValue dmv : metainfos) {
                        if ("linkByName".equals(dmv.getKey())) {
                          filename = dmv.getValue();
                        }
                      }
                    }
                  }
                  long unitId = rawEventResponse.getUnitIds().get(0);
                  atCommand = "AT+PRVAGPS=\"/filestorage/api/getbyname/" + filename + "?u=" + unitId + "\"";
                } catch (Exception ex) {
                  if (log.isErrorEnabled()) {
                    log.error(getLogIdentification() + " runs into", ex);
                  }
                }
              } else if (DATASYNC_CONFIG_REQ_IDENTIFIER.equals(props.getProperty("ti"))) {
                if (log.isTraceEnabled()) {
                  log.trace(new StringBuilder().append("handleDataSyncJob: ").append(getLogIdentification())
                      .append(" DataSync:").append(DATASYNC_CONFIG_REQ_IDENTIFIER)
                      .append(" => request configuration").toString());
                }
                // Example: tid=12 gives AT+PRVCFGREQ=12.
                atCommand = "AT+PRVCFGREQ=" + props.getProperty("tid");
              } else if (log.isWarnEnabled()) {
                // Any other ti sends nothing, and its properties are only logged when warnings are
                // enabled.
                StringWriter writer = new StringWriter();

                writer.append("Unknown DataSync job:\n");
                props.list(new PrintWriter(writer));

                log.warn(writer);
              }
            } finally {
              IOUtils.closeQuietly(bis);
            }
          } else if (payload.getName().equals("ACLUpdate")) {
            // The payload is a decimal token combined with the first EFM unit ID. Example: token
            // 42 and unit 7 give AT+PRVACLUP="/datain/infomanLite/acl?id=42&u=7".
            long token = Long.parseLong(new String(payload.getPayload()));
            List<Long> efmUnitIds = (List<Long>) rawEventResponse.getMetaInfo().get("efm.unitIds");
            atCommand = "AT+PRVACLUP=\"/datain/infomanLite/acl?id=" + token + "&u=" + efmUnitIds.get(0) + "\"";
          } else if (payload.getName().equals("InfomanSetup")) {
            Properties properties = new Properties();
            ByteArrayInputStream bin = new ByteArrayInputStream(payload.getPayload());

            properties.load(bin);
            // Only the action "send configuration" triggers a command, and it reuses or creates
            // the configurationRequest task whose ID is then sent.
            if ("send configuration".equals(properties.getProperty("action"))) { // -> trigger configurationRequest task
              if (log.isTraceEnabled()) {
                log.trace("handleDataSyncJob: " + getIdentification() + " InfomanSetup:send configuration"
                    + " => request configuration");
              }

              DatasyncTaskValue taskValue = createConfigurationRequestDataSyncTask(rawEventResponse);
              if (taskValue != null) {
                atCommand = "AT+PRVCFGREQ=" + taskValue.getTaskId();
              }
            }
          }

          if (atCommand != null) {

            sendCommand(atCommand, "DSync");
            return;
          }
        }
      }
    }
  }


  /**
   * An open configurationRequest task is searched by IMEI first, then by the first unit ID. The
   * first task found gets a new announce time; otherwise a new task is created for the unit, or
   * for the IMEI if there is no unit. Failures of getTaskById or updateTask are logged and give
   * null, while createNewTask exceptions propagate.
   */
  protected DatasyncTaskValue createConfigurationRequestDataSyncTask(final RawEventResponse rawEventResponse) {
    // look for an open 'configurationRequest' task
    List<DatasyncTask> tasks = managementFacade.findAllOpenTasksByClientSerialNumberAndIdentifier(getIMEI(),
        DATASYNC_CONFIG_REQ_IDENTIFIER, true);
    if ((tasks == null || tasks.isEmpty()) && rawEventResponse.getUnitIds() != null
        && !rawEventResponse.getUnitIds().isEmpty()) {
      tasks = managementFacade.findAllOpenTasksByClientIdAndIdentifier(rawEventResponse.getUnitIds().get(0),
          DATASYNC_CONFIG_REQ_IDENTIFIER, true);
    }
    if (tasks != null && !tasks.isEmpty()) { // and trigger configuration request
      long taskId = tasks.get(0).getTaskId();

      try {
        DatasyncTaskValue taskValue = managementFacade.getTaskById(taskId);
        taskValue.setLastAnnounceTime(System.currentTimeMillis());
        managementFacade.updateTask(taskValue);
        return taskValue;
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error(getLogIdentification() + " createConfigurationRequestDataSyncTask() runs into", ex);
        }
      }
    } else { // create new task and trigger configuration request
      DatasyncTaskValue taskValue = new DatasyncTaskValue();
      if (rawEventResponse.getUnitIds() != null && !rawEventResponse.getUnitIds().isEmpty()) {
        taskValue.setClientId(rawEventResponse.getUnitIds().get(0));
      } else {
        taskValue.setClientSerialNumber(getIMEI());
      }
      taskValue.setIdentifier(DATASYNC_CONFIG_REQ_IDENTIFIER);
      taskValue.setTaskInfo(DATASYNC_CONFIG_REQ_IDENTIFIER);
      taskValue.setLastAnnounceTime(System.currentTimeMillis());

      DatasyncStatusValue taskStatusValue = managementFacade.createNewTask(taskValue);

      try {
        taskValue = managementFacade.getTaskById(taskStatusValue.getTaskId());
        return taskValue;
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          log.error(getLogIdentification() + " createConfigurationRequestDataSyncTask() runs into", ex);
        }
      }
    }

    return null;
  }


  @Override
  public void setIdentification(final String identification) {
    super.setIdentification(identification);
    updateUtil.setIdentification(identification);
  }


  protected String getCallbackSMSATCommand() {
    String cmd = null;
    // Gives null when no callback number is configured; otherwise a number N gives
    // AT+PRVSENDSMS="N".
    String number = configurationLocal.getParameterLazy("infoman.event.infomanLite.callbackSMS");
    if (number != null) {
      cmd = "AT+PRVSENDSMS=\"" + number + "\"";
    }
    return cmd;
  }


  @Override
  protected void beginConnection() throws IOException {
    // The superclass is set up first, then the state machine is reset and updateUtil is started.
    super.beginConnection();

    applicationLayerStatus = ApplicationLayerStatus.WAITING_FOR_FRAME_HEADER;
    updateUtil.beginConnection();
  }


  @Override
  protected void endConnection() {
    // This runs in the reverse order of beginConnection: updateUtil first, then the state reset,
    // and the superclass teardown last.
    updateUtil.endConnection();
    applicationLayerStatus = ApplicationLayerStatus.WAITING_FOR_FRAME_HEADER;

    super.endConnection();
  }
}
