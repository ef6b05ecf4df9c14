/*
 * Turns each message into a log line and routes it by level and mode. log() builds a line of
 * timestamp, level tag, "[STBPROXY] " marker, mode mark and message. Only the queue and stderr
 * paths get the timestamp and level tag; the external logger gets the marker and message alone,
 * and picks the level through its own method.
 */
package fenvonia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// This class does the logging for the component.
// Info and debug messages are dropped unless the CommanderIface enables them.
// In internal logging mode the messages are queued on the StbSocketCommunicatorInternal object.
// Otherwise they go to the LoggerIface object if one is defined, or to stderr if not.
    
public class Log {
	/**
	 * Level values double as indexes into levelDescr, so ERROR 0 gives " [ERROR] " and DEBUG 2
	 * gives " [DEBUG] ".
	 */
	class Level {
		public static final int ERROR = 0;
		public static final int INFO  = 1; 
		public static final int DEBUG = 2;
	}
	
	private static final SimpleDateFormat DF             = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss]");
	private static final String           MYMARK         = "[STBPROXY] ";
	private static final String[]         levelDescr     = new String[]{" [ERROR] ", " [INFO ] ", " [DEBUG] "};
	
	private CommanderIface   commander    = null;
	private LoggerIface      iface        = null;
	/**
	 * Stays false, routing to the external logger or stderr, until
	 * setStateForInternalLogging(true).
	 */
	private boolean          isMyLoggingInternal = false;
	private StbSocketCommunicatorInternal parent = null;

	public Log(CommanderIface iface, LoggerIface external, StbSocketCommunicatorInternal parent) {
		this.commander    = iface;
		this.iface        = external;
		this.parent       = parent;
	}

	void info(String msg) {
		log(msg, Level.INFO, null);
	}
	void debug(String msg) {
		log(msg, Level.DEBUG, null);
	}
	void error(String msg) {
		log(msg, Level.ERROR, null);
	}
	void error(String msg, Throwable e) {
		log(msg, Level.ERROR, e);
	}	
	public void setStateForInternalLogging(boolean state) {
		isMyLoggingInternal = state;
	}
	private void log(String msg, int level, Throwable exc) {
		// The commander must be set for INFO and DEBUG messages, since it is asked on each one;
		// ERROR messages skip both checks and are always written.
		if (level == Level.INFO && !commander.isInfoEnabled()) {
			return;
		}
		if (level == Level.DEBUG && !commander.isDebugEnabled()) {
			return;
		}
		Calendar            currentCal         = Calendar.getInstance(Locale.getDefault());
		Date                currentDate        = currentCal.getTime();
		// The mark is "[I] " in internal mode, but a missing external logger overrides it with
		// "[o] "; for example, internal mode with no external logger marks lines "[o] ".
		String              internalMark       = (isMyLoggingInternal) ? "[I] " : "";
		if (iface == null) {
			internalMark = "[o] ";
		}
		if (isMyLoggingInternal) {
			parent.addToQueueInternal(new StringBuffer(DF.format(currentDate)).append(levelDescr[level]).append(MYMARK).append(internalMark).append(msg).toString());
			if (exc != null) {
				// The queue takes strings, so the stack trace is turned into text and queued as a
				// second entry after the line.
				String msgEx = stackTraceAsString(exc);
	            parent.addToQueueInternal(msgEx);
			}
		} else {
			if (iface == null) {
				System.err.println(new StringBuffer(DF.format(currentDate)).append(levelDescr[level]).append(MYMARK).append(internalMark).append(msg).toString());
				if (exc != null) {
					exc.printStackTrace();
				}
				return;
			}
			if (level == Level.INFO) {
                iface.info(new StringBuffer(MYMARK).append(msg).toString());
			} else if (level == Level.DEBUG) {
                iface.debug(new StringBuffer(MYMARK).append(msg).toString());
			} else if (level == Level.ERROR) {
                iface.error(new StringBuffer(MYMARK).append(msg).toString());
				// With an exception, the external logger gets the message twice: once alone and
				// once with the throwable.
				if (exc != null) {
                    iface.error(new StringBuffer(MYMARK).append(msg).toString(), exc);
				}
			}
		}
	}
	/**
	 * Captures printStackTrace output in memory and returns it as one string.
	 */
	public static String stackTraceAsString(Throwable err) {
		StringWriter buf = new StringWriter();
		PrintWriter printer = new PrintWriter(buf, true);
		err.printStackTrace(printer);
		return buf.getBuffer().toString();
	}
}
