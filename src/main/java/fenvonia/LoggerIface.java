/*
 * A levelled logger contract. Each level takes a message object, with or without a throwable. The
 * two enabled checks let callers skip building debug or info messages.
 */
package fenvonia;

/**
 * Where the set-top-box link logs when it is not forwarding its log to the server.
 */
public interface LoggerIface {

	void warn(Object message);

	void warn(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void fatal(Object message);

	void fatal(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void debug(Object message);

	void debug(Object message, Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
