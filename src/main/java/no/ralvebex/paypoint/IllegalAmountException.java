package no.ralvebex.paypoint;

/**
 * Exception when EFT transactions are attempted with illegal monetary amounts.
 *
 */
public class IllegalAmountException extends Exception
{
	/**
	 * The message is passed unchanged as the detail message.
	 */
	public IllegalAmountException(String message)
		{
			super(message);
		}
}
