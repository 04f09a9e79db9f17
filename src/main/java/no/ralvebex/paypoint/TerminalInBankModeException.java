/*
 * A checked exception that carries only a message string.
 */
package no.ralvebex.paypoint;

public class TerminalInBankModeException extends Exception {
	
	public TerminalInBankModeException(String errorMessage) {
		super(errorMessage);
	}

}
