package no.ralvebex.paypoint;

/**
 * Exception if command is unknown to the implementation.
 *
 */
public class UnknownModeException extends Exception {

    /**
     * Constructor for the exception.
     *
     * @param errorMessage
     *            message to throw with the exception.
     */
    public UnknownModeException(String errorMessage) {
        // Carries a message only; no cause is attached.
        super(errorMessage);
    }
}
