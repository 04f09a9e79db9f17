package no.ralvebex.paypoint;

/**
 * Exception when EFT commands receive illegal transaction data.
 *
 */
public class IllegalCardDataException extends Exception
{
    /**
     * The message is passed unchanged as the detail message.
     */
    public IllegalCardDataException(String message)
    {
       super(message);
    }
}
