/*
 * Exception for EFT commands on an uninitialised line; a message given with a cause is returned by
 * getLocalizedMessage instead of the cause-derived text.
 */
package no.ralvebex.paypoint;

/**
 * Exception when EFT commands are used on an uninitialised communication line.
 *
 */
public class ComNotInitialisedException extends Exception
{
    private String localMessage;
 
    public ComNotInitialisedException(String message)
{
   super(message);
   localMessage = null;
}
        
    public ComNotInitialisedException(Throwable throwable, String message)
{
   super(throwable);
   localMessage = new String(message);
}
        
    @Override
    public String getLocalizedMessage()
{
   // Null here means the message-only constructor ran, so the message passed to super is returned.
   if (localMessage != null)
           return localMessage;
   else
           return super.getLocalizedMessage();
}
}
