package no.ralvebex.paypoint;

/**
 * Exception when a specified application version is requested but not available.
 *
 */
public class IllegalAppVersionException extends Exception
{
	public IllegalAppVersionException(String message)
	{
		// The prefix makes getMessage read "Not legal version: " followed by the message.
		super("Not legal version: "  + message);
	}
}
