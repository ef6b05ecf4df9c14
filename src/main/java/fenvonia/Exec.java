/*
 * Runs one command on a worker thread: the CommanderIface handler turns it into a response, which
 * is queued on the Writer tagged with the command's asynch type id. A null response is logged and
 * nothing is queued; a thrown error of any kind is logged with its stack trace and does not reach
 * the thread's caller.
 */
package fenvonia;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;
import fenvonia.objects.Utils;

public class Exec implements Runnable {
    private CommanderIface myiface;
    private Writer         writer;
	private Log            logger;
    private CommandObject  command;
	private StbSocketCommunicatorInternal parent;
	
    public Exec(CommanderIface iface, Writer writer, CommandObject command, Log l, StbSocketCommunicatorInternal p) {
        this.myiface = iface;
        this.writer  = writer;
        this.command = command;
		this.logger  = l;
		this.parent  = p;
    }
    
    public void run() {
        ResponseObject result                              = null;
        long           initTime                            = System.currentTimeMillis();
        try {
            result = myiface.handleCommand(command);
            if (result == null) {
				logger.info(new StringBuffer("Command executor response was null for: ").append(Utils.prettyCommand(command)).toString());
                return;
            }
            // The asynch type id comes from the command, so the response goes out under the same
            // type the command carried.
            writer.addToQueue(result, command.getAsynchTypeId());
        } catch (Throwable t) {
            logger.error(new StringBuffer("in CommandExecutor command failed ").append(t).toString(), t);
            return;
        } finally {
            // The finally block also runs after the early returns, so the timing is logged and the
            // parent is told the thread has exited even when no response was queued.
            long delta = System.currentTimeMillis() - initTime;
            logger.info(new StringBuffer("{EXEC} command executed in ").append(delta).append(" ms.").toString());
            parent.notifyExecThreadExited();
        }
    }
}
