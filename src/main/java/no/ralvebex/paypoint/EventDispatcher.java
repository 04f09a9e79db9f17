package no.ralvebex.paypoint;

/**
 * Event dispatcher for delivering events to the listener.
 *
 */
final class EventDispatcher implements Runnable {
    private PayPointEvent event;
    private PayPointListener listener;
    private Thread dispatchThread;

    /**
     * Constructor for the dispatch.
     *
     * @param event
     *            event to deliver.
     * @param listener
     *            listener to deliver event to.
     */
    public EventDispatcher(PayPointEvent event, PayPointListener listener) {
        this.event = event;
        this.listener = listener;

        // Every event gets its own new thread, so delivery order is not guaranteed and the
        // listener may run concurrently.
        dispatchThread = new Thread(this, "PayPointEvent");
        dispatchThread.start();
    }

    /**
     * Thread method for delivering event.
     */
    public final void run() {
        listener.getPayPointEvent(event);
    }
}
