package no.ralvebex.paypoint;

/**
 * Exception when the communication line is opened or configured while it is already open.
 *
 */
public class ComAlreadyInitialisedException extends Exception
{
	public ComAlreadyInitialisedException()
	{
		super("Communication already initialised");
	}
}
