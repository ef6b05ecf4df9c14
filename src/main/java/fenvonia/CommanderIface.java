/*
 * Callbacks the link calls: two logging-level checks, a stop signal for an asynchronous type id,
 * and command handling.
 */
package fenvonia;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

/**
 * What the set-top-box link hands its commands to: a non-null result goes back to the server.
 */
public interface CommanderIface {

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	void handleStop(int asynchTypeId);

	ResponseObject handleCommand(CommandObject command);
}
