package no.ralvebex.paypoint;

/**
 * Exception when setting an illegal IP address.
 *
 */
public class IllegalIpAddressException extends Exception 
{
	public IllegalIpAddressException(String ipaddress)
	{
		// The detail message reads "Not legal IP address: " followed by the rejected address.
		super("Not legal IP address: " + ipaddress);
	}
}
