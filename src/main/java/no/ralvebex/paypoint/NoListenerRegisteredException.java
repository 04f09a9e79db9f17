package no.ralvebex.paypoint;

/**
 * Exception when a request is started while no PayPointListener is registered.
 *
 */
public class NoListenerRegisteredException extends Exception
{
	public NoListenerRegisteredException()
	{
		super("No PayPointListener registered");
	}
}
