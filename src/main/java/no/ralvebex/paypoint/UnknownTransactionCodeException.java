package no.ralvebex.paypoint;

/**
 * Exception if transaction code is unknown to the implementation.
 *
 */
public class UnknownTransactionCodeException extends Exception {

    /**
     * Constructor for the exception.
     *
     * @param errorMessage
     *            message to throw with the exception.
     */
    public UnknownTransactionCodeException(String errorMessage) {
        // Carries a message only; no cause is attached, just the message.
        super(errorMessage);
    }
}
