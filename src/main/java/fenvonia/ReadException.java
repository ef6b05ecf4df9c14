/*
 * A checked exception that carries only a message. Its package-private constructor means only
 * fenvonia code can create it.
 */
package fenvonia;

/**
 * Reading a frame from the server failed; the link reconnects.
 */
class ReadException extends Exception {

	ReadException(String message) {
		super(message);
	}
}
