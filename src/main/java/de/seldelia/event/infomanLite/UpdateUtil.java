/*
 * Runs remote update tasks for one device over a command channel. A datasync task may carry a
 * software resource, which is announced with an over-the-air download command, or a plain-text
 * configuration resource, whose lines are sent one at a time as commands. Each response is matched
 * against the current configuration line, and an answer ending in "OK" advances a line counter
 * stored as task meta info, so a later connection resumes where the last one stopped. Failed
 * commands are retried: the count lives on the task while a configuration update is held, and in a
 * local field otherwise. Past the limit, the task is cancelled and a monitoring entry is written.
 * Connection state is cleared by beginConnection and endConnection, and pendingCommand must be set
 * before a response arrives so the two can be paired.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.wwt.datamodel.monitoring.SignalState;
import de.seldelia.wwt.datamodel.monitoring.SystemSignalMonitoring;
import de.seldelia.wwt.datamodel.monitoring.UnitSignalMonitoring;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUtil {

	private static final Log log = LogFactory.getLog(UpdateUtil.class);

	/**
	 * Only checked for null, so any value, even an empty string, marks the software part of a task
	 * as done.
	 */
	private static final String SOFTWARE_UPDATE_DONE_META_KEY = "softwareUpdateDone";

	/**
	 * Set to "" by sendNextCommandOrFinishTask once every configuration line has succeeded;
	 * getConfigurationUpdate then returns null for the task.
	 */
	private static final String CONFIG_UPDATE_DONE_META_KEY = "configUpdateDone";

	/**
	 * Holds the index of the next configuration line as a decimal string, rewritten after each
	 * successful line.
	 */
	private static final String CONFIG_UPDATE_LINE_COUNTER_META_KEY = "configLineCounter";

	private static final String RESOURCE_TYPE_META_KEY = "resource_type";

	private static final String RESOURCE_TYPE_SOFTWARE_UPDATE = "InfomanLiteSoftware";

	private static final String CONTENT_TYPE_META_KEY = "content_type";

	private static final String CONTENT_TYPE = "text/plain";

	private static final String SEND_COMMAND_LOG_IDENTIFIER = "Config";

	/**
	 * Sent after the last configuration line unless the task has preventReboot meta info.
	 */
	private static final String RESET_COMMAND = "AT+EGMRST=0";

	private static final String PREVENT_REBOOT_META_KEY = "preventReboot";

	public static final String SOFTWARE_UPDATE_TASK_INFO = "softwareUpdate";

	public static final String SOFTWARE_UPDATE_TASK_IDENTIFIER = "REMOTE_UPDATE";
	
	/**
	 * Group used for system-level entries when no unit ids are set; the unit group below is used
	 * otherwise.
	 */
	private static final int DEVICE_COMMAND_FAILURE_GROUP_ID = 10;
	
	private static final int UNIT_DEVICE_COMMAND_FAILURE_GROUP_ID = 11;

	/**
	 * MessageFormat pattern filled with identification, unit id, command, trimmed answer and task
	 * id.
	 */
	private static final String COMMAND_FAILURE_RESOURCE_ID = "Device {0}(UnitId: {1}) failed: {2} response: {3} taskId: {4}";
	
	private static final String COMMAND_FAILURE_UNIT_NOT_ASSIGEND_RESOURCE_ID = "not assigned";

	/**
	 * Checks use "greater than", so with the local counter starting at 0 the sixth failed answer
	 * is the one that gives up.
	 */
	private static final int DEFAULT_MAX_COMMAND_RETRIES = 5;

	private final CommandSender commandSender;

	private final EFMMonitoringFacadeLocal efmMonitoringFacade;

	/**
	 * Non-null while a configuration update is in progress; its presence also switches retry
	 * counting from the local field to the task's stored retry count.
	 */
	private ConfigurationUpdate pendingConfigUpdate;

	/**
	 * Only the first element is used in reports; null means the device has no unit assigned.
	 */
	private List<Long> unitIds;

	private String identification;

	private String IMEI;

	private final TaskExecutionFacadeLocal executionFacade;

	private final TaskManagementFacadeLocal managementFacade;

	private byte[] pendingCommand;

	/**
	 * Used only while pendingConfigUpdate is null; set back to 0 once the retry limit is exceeded.
	 */
	private int pendingCommandRetryCounter;

	/**
	 * When set, sendNextCommand resends this command before any configuration line.
	 */
	private String retryCommand;

	/**
	 * Holds the lines of one configuration resource, the index of the next line to send, and the
	 * owning task id.
	 */
	protected class ConfigurationUpdate {

		private List<String> commands;

		private int lineExecutionCounter;

		private long taskId;

		public void cancel(final Conversation command) {
			try {
				// The conversation text is passed as the cancel reason; TaskException is wrapped
				// in an unchecked exception.
				managementFacade.cancelTask(this.taskId, command.toString());
			} catch (TaskException ex) {
				log.error("cancel() runs into", ex);
				throw new RuntimeException(ex);
			}
		}

		public String getCurrentCommand() {
			// Callers check isFinished first; once the counter reaches the line count, this index
			// is out of range.
			return commands.get(lineExecutionCounter);
		}

		public boolean isFinished() {
			// An empty resource counts as finished at once, so it leads straight to the reset and
			// done marking.
			return lineExecutionCounter >= commands.size();
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final ToStringBuilder builder = new ToStringBuilder(this);
			builder.append("taskId", taskId);
			builder.append("lineExecutionCounter", lineExecutionCounter);

			builder.append("commands(size)", commands != null ? commands.size() : 0);
			return builder.toString();
		}
	}

	protected class Conversation {

		/**
		 * Both strings are decoded from bytes with the platform charset, and either may be null.
		 */
		final String answer;

		final String command;

		public Conversation(final String command, final String answer) {
			this.command = command;
			this.answer = answer;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			final ToStringBuilder builder = new ToStringBuilder(this);
			builder.append("command", "'" + command + "'");
			builder.append("answer", "'" + answer + "'");
			return builder.toString();
		}
	}

	public UpdateUtil(final CommandSender commandSender, final TaskExecutionFacadeLocal executionFacade,
			final TaskManagementFacadeLocal managementFacade, final EFMMonitoringFacadeLocal efmMonitoringFacade) {
		this.commandSender = commandSender;
		this.executionFacade = executionFacade;
		this.managementFacade = managementFacade;
		this.efmMonitoringFacade = efmMonitoringFacade;
	}

	/**
	 * Reads the task id from "tid" and gives the software update priority; for example, task 7
	 * with software resource 3 yields the download path ".../task/7/resource/3?id=7". If there is
	 * none, it loads the configuration update, keeps it as pendingConfigUpdate and returns its
	 * current line. Returns null when neither is pending.
	 */
	public String anounceUpdate(final Properties dataSyncParams) {
		final long taskId = Long.parseLong(dataSyncParams.getProperty("tid"));

		final Long swResourceId = getPendingSoftwareResourceId(taskId);
		if (swResourceId != null) {
			return "AT+PRVDOTA=1,\"/infomanEFM-datasync/datasync/task/" + taskId + "/resource/" + swResourceId + "?id="
					+ taskId + "\"";
		} else {
			this.pendingConfigUpdate = getConfigurationUpdate(taskId);
			if (this.pendingConfigUpdate != null && !this.pendingConfigUpdate.isFinished()) {
				return this.pendingConfigUpdate.getCurrentCommand();
			}
		}
		return null;
	}

	public String getIdentification() {
		return identification;
	}

	public byte[] getPendingCommand() {
		return pendingCommand;
	}

	public void handleCommandResponse(final byte[] response) throws IOException {
		final Conversation conversation = new Conversation(lazyToString(this.pendingCommand), lazyToString(response));
		if (log.isDebugEnabled()) {
			log.warn(getIdentification() + " handleCommandResponse: " + getIdentification() + ": command '"
					+ conversation.command + "' returned: '" + conversation.answer + "'");
		}
		// Cleared before dispatch, so a second response with no command sent in between has a null
		// command and is ignored.
		this.pendingCommand = null;
		if (conversation.command != null) {
			handleCommandResponse(conversation);
		}
	}

	/**
	 * Starts next command. If a software update is possible it has higher priority
	 * than a config update and config updates can be started if there is no
	 * pending update,
	 */
	public boolean sendNextCommand() throws IOException {
		// A software update found on the task makes this return false without sending anything,
		// not even a pending retry.
		if (log.isTraceEnabled()) {
			log.trace(getIdentification() + " sendNextCommand()");
		}

		if (this.pendingConfigUpdate == null) {
			// Looked up only while no configuration update is held, so an update that is already
			// running keeps its task until it finishes or is cancelled.
			DatasyncTask task = managementFacade.findNextOrPendingTask(getIMEI(), this.unitIds, SOFTWARE_UPDATE_TASK_IDENTIFIER, true);
			if (task != null) {

				if (isSoftwareUpdatePending(task.getTaskId())) {
					if (log.isTraceEnabled()) {
						log.trace(getIdentification() + " sendNextCommand() pending software update");
					}
					return false; /* software updates have higher priority than config updates */
				}

				this.pendingConfigUpdate = getConfigurationUpdate(task.getTaskId());
				if (log.isTraceEnabled()) {
					log.trace(getIdentification() + " sendNextCommand() pending configuration update " + this.pendingConfigUpdate);
				}
			}
		}

		/* Sending commands... */
		boolean cmdSend = false;
		// Retry first, then the next configuration line or the closing step of the task.
		if (retryCommand != null) {
			commandSender.sendCommand(retryCommand, "Retry");
			cmdSend = true;
		} else if (this.pendingConfigUpdate != null) {
			cmdSend = sendNextCommandOrFinishTask();
		} else if (log.isTraceEnabled()) {
			log.trace(getIdentification() + " no pending config update found");
		}
		return cmdSend;
	}

	public void setIdentification(final String identification) {
		this.identification = identification;
	}

	public void setPendingCommand(final byte[] pendingCommand) {
		this.pendingCommand = pendingCommand;
	}

	protected void beginConnection() {
		cleanup();
	}

	protected void endConnection() {
		cleanup();
	}

	protected int getConfigLineCounter(final long taskId) {
		final String lineCounterStr = managementFacade.getTaskMetaInfo(taskId, CONFIG_UPDATE_LINE_COUNTER_META_KEY);
		if (lineCounterStr == null) {
			return 0;
		}
		return Integer.parseInt(lineCounterStr);
	}

	/**
	 * Returns null when the task is marked done, has no text/plain resource, or the download
	 * fails. The first matching resource wins. The counter is restored from meta info, so with a
	 * stored "3" and ten lines, the next line sent is the fourth.
	 */
	protected ConfigurationUpdate getConfigurationUpdate(final long taskId) {

		if (managementFacade.getTaskMetaInfo(taskId, CONFIG_UPDATE_DONE_META_KEY) != null) {
			return null; /* already done */
		}

		/* the config resource of a task, shall only be one */
		DatasyncResource configResource = null;
		for (DatasyncResource resource : managementFacade.getResourcesForTask(taskId)) {
			String value = managementFacade.getResourceMetaInfo(resource.getResourceId(), CONTENT_TYPE_META_KEY);
			if (CONTENT_TYPE.equals(value)) {
				configResource = resource;
				break;
			}
		}
		if (configResource == null) {
			return null;
		}

		ConfigurationUpdate configUpdate = new ConfigurationUpdate();
		configUpdate.taskId = taskId;
		try {
			DatasyncResourceValue datasyncResourceValue = executionFacade.downloadResource(taskId,
					configResource.getResourceId());
			InputStream in = new ByteArrayInputStream(datasyncResourceValue.getResource());
			// Every line, including blank ones, becomes a command, decoded with the platform
			// default charset.
			configUpdate.commands = IOUtils.readLines(in);
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(getIdentification() + " getConfigurationUpdateResoruce() runs for taskId " + taskId
						+ " resourceId:" + configResource.getResourceId() + " into", ex);
			}
			return null;
		}

		configUpdate.lineExecutionCounter = getConfigLineCounter(taskId);
		return configUpdate;

	}

	protected String getLocalizedResource(final String resourceId) {
		// Returns the id unchanged, so the pattern constants are used as they are unless a
		// subclass overrides this.
		return resourceId;
	}

	protected Long getPendingSoftwareResourceId(final long taskId) {
		// Returns the first task resource whose resource_type meta info marks it as software, or
		// null when the task is done or has none.
		if (managementFacade.getTaskMetaInfo(taskId, SOFTWARE_UPDATE_DONE_META_KEY) != null) {
			return null; /* already done */
		}

		/* the soft-ware resource of a task, shall only be one */
		for (DatasyncResource resource : managementFacade.getResourcesForTask(taskId)) {
			String value = managementFacade.getResourceMetaInfo(resource.getResourceId(), RESOURCE_TYPE_META_KEY);
			if (RESOURCE_TYPE_SOFTWARE_UPDATE.equals(value)) {
				return resource.getResourceId();
			}
		}
		return null;
	}

	protected void handleCommandResponse(final Conversation conversation) throws IOException {
		if (this.pendingConfigUpdate == null) {
			// With no configuration update held, success only clears the retry; failure stores the
			// command for resend and counts locally.
			if (isCommandResponseSuccessful(conversation)) {				
				retryCommand = null;
				if (log.isTraceEnabled()) {
					log.trace(String.format("%s: handleCommandResponse() no config update pending. conversation: %s", 
							getIdentification(), conversation));
				}
			}
			else {
				if (log.isWarnEnabled()) {
					log.warn(String.format("%s handleCommandResponse() no config update pending. failed; retryCounter:%d: %s",
									getIdentification(), getPendingCommandRetryCounter(), conversation));
				}
				increasePendingCommandRetryCounter();
				retryCommand = conversation.command;
				if (getPendingCommandRetryCounter() > DEFAULT_MAX_COMMAND_RETRIES) {
					if (log.isWarnEnabled()) {
						log.warn(String.format("%s handleCommandResponse() no config update pending. failed & canceled; retryCounter:%d: %s",
										getIdentification(), getPendingCommandRetryCounter(), conversation));
					}
					reportFailedATcommand(conversation, null);
					retryCommand = null;
					// After the report, the command is dropped and counting starts over for the
					// next failure sequence.
					pendingCommandRetryCounter = 0;
				}
			}
			return; /* config update was not started / is finished */
		}
		final String currentCommand = this.pendingConfigUpdate.getCurrentCommand();

		// A response to any command other than the current line is only traced; the counter does
		// not move.
		if (currentCommand.equals(conversation.command)) {
			if (isCommandResponseSuccessful(conversation)) {
				this.pendingConfigUpdate.lineExecutionCounter++;
				if (log.isTraceEnabled()) {
					log.trace(getIdentification() + " handleCommandResponse() successful: " + conversation
							+ "\nincrese command counter to: " + this.pendingConfigUpdate.lineExecutionCounter + "/"
							+ this.pendingConfigUpdate.commands.size());
				}
				// Persisting after every success lets getConfigurationUpdate resume at this line
				// on a later connection.
				managementFacade.setTaskMetaInfo(this.pendingConfigUpdate.taskId, CONFIG_UPDATE_LINE_COUNTER_META_KEY,
						Integer.toString(this.pendingConfigUpdate.lineExecutionCounter));
			} else {
				if (log.isWarnEnabled()) {
					log.warn(String.format("%s handleCommandResponse() failed; retryCounter:%d: %s",
									getIdentification(), getPendingCommandRetryCounter(), conversation));
				}
				// The counter is not advanced on failure, so the next sendNextCommand resends the
				// same line.
				increasePendingCommandRetryCounter();				
				if (getPendingCommandRetryCounter() > DEFAULT_MAX_COMMAND_RETRIES) {
					if (log.isWarnEnabled()) {
						log.warn(String.format("%s handleCommandResponse() failed (cancel update); retryCounter:%d: %s",
										getIdentification(), getPendingCommandRetryCounter(), conversation));
					}
					// The task is cancelled and reported before the field is cleared, because both
					// calls read pendingConfigUpdate.
					this.pendingConfigUpdate.cancel(conversation);
					reportFailedATcommand(conversation, this.pendingConfigUpdate.taskId);
					this.pendingConfigUpdate = null;
				}
			}
		} else if (log.isTraceEnabled()) {
			log.trace(getIdentification() + " handleCommandResponse() not matching: " + currentCommand + " "
					+ conversation);
		}
	}

	protected void increasePendingCommandRetryCounter() {
		if (this.pendingConfigUpdate == null) {
			pendingCommandRetryCounter++;
			return;
		}

		try {
			// Facade errors are logged and swallowed, so a failed increment leaves the count as it
			// was.
			managementFacade.increaseTaskRetryById(pendingConfigUpdate.taskId);
		} catch (Exception ex) {
			log.warn("runs into: ", ex);
		}
	}

	protected int getPendingCommandRetryCounter() {
		if (this.pendingConfigUpdate == null) {
			return this.pendingCommandRetryCounter;
		} else {
			try {
				return managementFacade.getTaskRetryById(this.pendingConfigUpdate.taskId);
			} catch (Exception ex) {
				log.warn("runs into: ", ex);
				// The fallback equals the limit, which is not greater than it, so a read error
				// alone does not cancel the update.
				return DEFAULT_MAX_COMMAND_RETRIES;
			}
		}
	}

	protected boolean isCommandResponseSuccessful(final Conversation conversation) {
		// Trailing whitespace is ignored, so an answer such as "\r\nOK\r\n" counts as success.
		return conversation.answer.trim().endsWith("OK");
	}

	protected boolean isSoftwareUpdatePending(final long taskId) {
		return getPendingSoftwareResourceId(taskId) != null;
	}

	/**
	 * Writes a YELLOW unit entry when unit ids are set and a system entry otherwise. The task id
	 * is null for commands sent outside a configuration update and prints as "null".
	 */
	protected void reportFailedATcommand(final Conversation conversation, final Long taskId) {
		/* generate a monitoring entry */
		final String msg = MessageFormat.format(getLocalizedResource(COMMAND_FAILURE_RESOURCE_ID),
				getIdentification(),
				unitIds != null ? String.valueOf(unitIds.get(0)) : getLocalizedResource(COMMAND_FAILURE_UNIT_NOT_ASSIGEND_RESOURCE_ID),
				conversation.command,
				StringUtils.trimToNull(conversation.answer),
				String.valueOf(taskId));

		if (unitIds != null) {
			final UnitSignalMonitoring value = new UnitSignalMonitoring();
			value.setMonitoringGroupDefnId(UNIT_DEVICE_COMMAND_FAILURE_GROUP_ID);
			value.setTimestamp(System.currentTimeMillis());
			value.setUnitId(unitIds.get(0));
			value.setValue(msg);
			value.setValueState(SignalState.YELLOW);
			value.setDescription(conversation.toString().getBytes());
			efmMonitoringFacade.createUnitSignalMonitoring(value);
		} else {
			final SystemSignalMonitoring value = new SystemSignalMonitoring();
			value.setMonitoringGroupDefnId(DEVICE_COMMAND_FAILURE_GROUP_ID);
			value.setTimestamp(System.currentTimeMillis());
			value.setValue(msg);
			value.setValueState(SignalState.YELLOW);
			StringBuilder builder = new StringBuilder(getIdentification());
			builder.append(":");
			builder.append(" ");
			builder.append(conversation.toString());
			value.setDescription(builder.toString().getBytes());
			efmMonitoringFacade.createSystemSignalMonitoring(value);
		}
	}

	protected boolean sendNextCommandOrFinishTask() throws IOException {
		boolean cmdSend = false;
		// Finishing marks the configuration as done, sends the reset unless prevented, and
		// finishes the task only if no software update still waits on it.
		if (this.pendingConfigUpdate.isFinished()) {

			/* reboot unless the task prevents it */
			if (managementFacade.getTaskMetaInfo(this.pendingConfigUpdate.taskId, PREVENT_REBOOT_META_KEY) == null) {
				commandSender.sendCommand(RESET_COMMAND, SEND_COMMAND_LOG_IDENTIFIER);
				cmdSend = true;
			}
			// Written before finishTask, so even if finishing throws, the configuration is not
			// sent again.
			managementFacade.setTaskMetaInfo(this.pendingConfigUpdate.taskId, CONFIG_UPDATE_DONE_META_KEY, "");

			if (!isSoftwareUpdatePending(this.pendingConfigUpdate.taskId)) {
				try {
					executionFacade.finishTask(this.pendingConfigUpdate.taskId, null);
				} catch (TaskException ex) {
					if (log.isErrorEnabled()) {
						log.error(getIdentification() + " sendNextCommand() runs during finishTask into", ex);
					}
				}
			}
			// Cleared in every case, so the next sendNextCommand looks up a task again.
			this.pendingConfigUpdate = null;
		} else {
			commandSender.sendCommand(this.pendingConfigUpdate.getCurrentCommand(), SEND_COMMAND_LOG_IDENTIFIER);
			cmdSend = true;
		}
		return cmdSend;
	}

	protected void setUnitIds(final List<Long> unitIds) {
		this.unitIds = unitIds;
	}

	/**
	 * Resets the per-connection state but keeps IMEI.
	 */
	private void cleanup() {
		this.pendingConfigUpdate = null;
		this.pendingCommand = null;
		this.identification = null;
		this.unitIds = null;
		this.retryCommand = null;
	}

	private String lazyToString(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Uses the platform default charset.
		return new String(bytes);
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}
}
