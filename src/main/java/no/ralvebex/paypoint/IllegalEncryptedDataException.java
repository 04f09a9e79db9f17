package no.ralvebex.paypoint;

/**
 * Exception when EFT commands receive illegal encrypted data.
 *
 */
public class IllegalEncryptedDataException extends Exception
{
	/**
	 * The message is passed unchanged as the detail message.
	 */
	public IllegalEncryptedDataException(String message)
	{
		super(message);
	}
}
