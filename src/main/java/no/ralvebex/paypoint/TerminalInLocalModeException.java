/*
 * A checked exception that carries only a message string.
 */
package no.ralvebex.paypoint;

public class TerminalInLocalModeException extends Exception {
	
	public TerminalInLocalModeException(String errorMessage) {
		super(errorMessage);
	}

}
