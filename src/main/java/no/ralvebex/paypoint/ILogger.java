package no.ralvebex.paypoint;

/**
 * Logger used by PayPoint. Implement this interface to direct the library's
 * log lines into an existing logging solution, and pass the instance to
 * <code>new PayPoint(ILogger)</code> or <code>PayPointFactory</code>.
 */
public interface ILogger {

    public void debug(Object message);

    public void debug(Object message, Throwable t);

    public void info(Object message);

    public void info(Object message, Throwable t);

    public void warn(Object message);

    public void warn(Object message, Throwable t);

    public void error(Object message);

    public void error(Object message, Throwable t);

    /**
     * Trace lines are passed to debug only when this returns true.
     */
    public boolean isDebugEnabled();
}
