/*
 * Single-method contract for sending a command with one argument, which may fail with an
 * IOException.
 */
package de.seldelia.event.infomanLite;

import java.io.IOException;

public interface CommandSender {

	void sendCommand(String command, String argument) throws IOException;

}
