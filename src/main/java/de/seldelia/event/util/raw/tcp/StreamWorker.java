/*
 * Each worker runs its own thread. The thread loops on accept on a server socket it may share with
 * other workers and drops connections while the event interface is disabled. Otherwise it sets the
 * read timeout and runs its connection handler synchronously, so one worker serves one connection
 * at a time. stop clears running, closes the current socket and interrupts the thread. The event
 * interface bean and the connection handler are used unchecked, so both must be set before start.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerStatusInfo;
import de.seldelia.event.util.raw.WorkerStatusInfo.Status;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread that accepts connections on the shared server socket and hands each to its connection handler.
 */
public class StreamWorker implements Worker, Runnable {

	private static final Log log = LogFactory.getLog(StreamWorker.class);

	private final Thread thread;
	private final ServerSocket serverSocket;
	private int socketTimeout;
	private EventInterfaceMBean eventInterfaceMBean;
	private AbstractTCPConnectionHandler connectionHandler;
	/**
	 * Volatile because stop and status queries read them from other threads.
	 */
	private volatile Status status = Status.WAITING;
	private volatile boolean running;
	private volatile Socket socket;

	public StreamWorker(final ThreadGroup threadGroup, final String name, final ServerSocket serverSocket) {
		this.thread = new Thread(threadGroup, this, name);
		this.serverSocket = serverSocket;
	}

	public void setSocketTimeout(final int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setEventInterfaceMBean(final EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setConnectionHandler(final AbstractTCPConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	@Override
	public void start() {
		running = true;
		thread.start();
	}

	@Override
	public void stop() {
		running = false;
		IOUtils.closeQuietly(socket);
		thread.interrupt();
	}

	@Override
	public void run() {
		while (running) {
			status = Status.WAITING;
			try {
				socket = serverSocket.accept();
				// Checked for each accepted connection, so disabling takes effect with the next
				// accept.
				if (eventInterfaceMBean.isEventInterfaceDisabled()) {
					socket.close();
					continue;
				}
				// As with any Socket, a timeout of 0 means reads never time out.
				socket.setSoTimeout(socketTimeout);
			} catch (IOException ex) {
				// A closed server socket ends the loop; other accept failures are logged and the
				// loop goes on.
				if (serverSocket.isClosed()) {
					break;
				}
				log.warn(thread.getName() + ": accept() runs into", ex);
				continue;
			}
			status = Status.CONNECTED;
			connectionHandler.handleConnection(socket);
		}
		status = Status.DISCONNECTED;
		if (log.isInfoEnabled()) {
			log.info(thread.getName() + ": stopped");
		}
	}

	@Override
	public WorkerStatusInfo getWorkerStatusInfo() {
		// Reports the handler's identification from its last or current connection.
		return new WorkerStatusInfo(thread.getName(), status, connectionHandler.getIdentification(),
				connectionHandler.getApplicationLayerStatus());
	}

}
