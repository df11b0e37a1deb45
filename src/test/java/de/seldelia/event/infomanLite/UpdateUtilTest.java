/*
 * Drives UpdateUtil directly, with InfomanServerStub as both task facades, a lambda that records
 * each command sent and a monitoring facade that records each entry as text. Tests create
 * configuration-update tasks in the server, then call sendNextCommand, setPendingCommand and
 * handleCommandResponse in that order, and check the commands, the entries and whether the task is
 * still open.
 */
package de.seldelia.event.infomanLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.stub.InfomanServerStub;
import de.seldelia.wwt.datamodel.monitoring.SystemSignalMonitoring;
import de.seldelia.wwt.datamodel.monitoring.UnitSignalMonitoring;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class UpdateUtilTest {

	/**
	 * One shared server instance, so tasks outlive a test; each case uses its own IMEI and
	 * resource id.
	 */
	private final InfomanServerStub server = InfomanServerStub.getInstance();
	private final List<String> sent = new ArrayList<String>();
	private final List<String> entries = new ArrayList<String>();

	/**
	 * System entries get a "system " prefix so assertions can tell them from unit entries.
	 */
	private final EFMMonitoringFacadeLocal monitoring = new EFMMonitoringFacadeLocal() {
		@Override
		public void createSystemSignalMonitoring(final SystemSignalMonitoring value) {
			entries.add("system " + value);
		}

		@Override
		public void createUnitSignalMonitoring(final UnitSignalMonitoring value) {
			entries.add(value.toString());
		}
	};

	/**
	 * Creates a task marked with UpdateUtil.SOFTWARE_UPDATE_TASK_IDENTIFIER holding one text/plain
	 * resource with the given lines, and returns the id the server assigned.
	 */
	private long createConfigurationUpdate(final String imei, final Long unitId, final long resourceId,
			final String lines) {
		DatasyncTaskValue task = new DatasyncTaskValue();
		task.setClientSerialNumber(imei);
		task.setClientId(unitId);
		task.setIdentifier(UpdateUtil.SOFTWARE_UPDATE_TASK_IDENTIFIER);
		DatasyncResourceValue resource = new DatasyncResourceValue(resourceId);
		resource.setResource(lines.getBytes(StandardCharsets.US_ASCII));
		resource.getMetainfos().add(new DatasyncMetainfoValue("content_type", "text/plain"));
		task.getResources().add(resource);
		return server.createNewTask(task).getTaskId();
	}

	@Test
	public void configurationUpdateIsCancelledAfterMoreThanFiveFailuresWithAUnitOrSystemEntry() throws Exception {
		// Runs once for unit 901, addressed by client id with no serial number, and once with no
		// unit, addressed by IMEI ...002.
		for (Long unitId : new Long[] { 901L, null }) {
			String imei = "35990000000000" + (unitId != null ? 1 : 2);
			List<Long> unitIds = unitId != null ? Collections.singletonList(unitId) : null;
			// Char arithmetic: charAt(14) is '1' (49) or '2' (50), giving resource ids 949 and
			// 950.
			long taskId = createConfigurationUpdate(unitId != null ? null : imei, unitId, 900 + imei.charAt(14),
					"AT+PRVSET=1\nAT+PRVSET=2");
			entries.clear();
			// The prefix argument is ignored; only the command text is recorded.
			UpdateUtil updateUtil = new UpdateUtil((command, prefix) -> sent.add(command), server, server, monitoring);
			updateUtil.setIMEI(imei);
			updateUtil.setIdentification(imei);
			updateUtil.setUnitIds(unitIds);

			// Each round first sends the line that just failed again, answers ERROR, and expects
			// no entry through failure 5 and one entry at failure 6.
			for (int failures = 1; failures <= 6; failures++) {
				assertTrue(updateUtil.sendNextCommand());
				assertEquals("AT+PRVSET=1", sent.get(sent.size() - 1));
				updateUtil.setPendingCommand(sent.get(sent.size() - 1).getBytes(StandardCharsets.US_ASCII));
				updateUtil.handleCommandResponse("\r\nERROR\r\n".getBytes(StandardCharsets.US_ASCII));
				assertEquals(failures > 5 ? 1 : 0, entries.size());
			}
			// With a unit the entry is a unit entry for 901, without one a system entry.
			assertTrue(entries.get(0), entries.get(0).startsWith(unitId != null ? "unit 901 group 11" : "system group 10"));
			assertTrue(entries.get(0), entries.get(0).contains("taskId: " + taskId));
			// After the sixth failure no update task is open or pending any more, so there is no
			// next command.
			assertNull(server.findNextOrPendingTask(imei, unitIds, "REMOTE_UPDATE", true));
			assertFalse(updateUtil.sendNextCommand());
		}
	}

	@Test
	public void emptyConfigurationUpdateIsNotAnnouncedButFinishedWithAReset() throws Exception {
		long taskId = createConfigurationUpdate("359900000000003", null, 903, "");
		UpdateUtil updateUtil = new UpdateUtil((command, prefix) -> sent.add(command), server, server, monitoring);
		updateUtil.setIMEI("359900000000003");
		Properties dataSyncParams = new Properties();
		dataSyncParams.setProperty("tid", String.valueOf(taskId));
		// With no lines there is nothing to announce, so the result is null.
		assertNull(updateUtil.anounceUpdate(dataSyncParams));
		assertTrue(updateUtil.sendNextCommand());
		// The empty update still ends with a reset command, sent alone.
		assertEquals(Collections.singletonList("AT+EGMRST=0"), sent);
		assertNull(server.findNextOrPendingTask("359900000000003", null, "REMOTE_UPDATE", true));
	}

}
