package no.ralvebex.paypoint;

/**
 * Exception when EFT transactions receive illegal input.
 *
 */
public class IllegalInputFormatException extends Exception{
	
	/**
	 * The error text becomes the detail message unchanged.
	 */
	public IllegalInputFormatException(String error){
		super(error);
	}
	
}
