package no.ralvebex.paypoint;

/**
 * Status events from the terminal are communicated with this event.
 *
 */
public class PayPointStatusEvent extends
        PayPointEvent {

    /** Display instructions. */
    public static final int STATUS_DISPLAY = 1;

    /** Display card information. */
    public static final int STATUS_CARD_INFO = 2;

    /** Ready for new transaction. */
    public static final int STATUS_READY_FOR_TRANS = 3;

    /** Input require for approval code. */
    public static final int STATUS_INPUT_APPROVAL_CODE = 4;

    /** Input require for yes/no question. */
    public static final int STATUS_INPUT_YES_NO = 5;

    /**
     * Display, approval-code and yes/no data are converted with convToIso8859. Other types keep
     * the data as given.
     */
    private String statusData;
    private int statusType = 0;

    /**
     * Constructor for the event.
     *
     * @param source
     *            source object.
     * @param type
     *            status type.
     * @param data
     *            status data.
     */
    public PayPointStatusEvent(Object source, int type, String data) {
        super(source, STATUS_EVENT);
        statusType = type;
        statusData = data;

        // STATUS_CARD_INFO and STATUS_READY_FOR_TRANS fall through without conversion.
        switch(statusType) {
            case PayPointStatusEvent.STATUS_DISPLAY:
            case PayPointStatusEvent.STATUS_INPUT_APPROVAL_CODE:
            case PayPointStatusEvent.STATUS_INPUT_YES_NO:
                statusData = convToIso8859(statusData);
                break;
        }
    }

    /**
     * Get the status data.
     *
     * @return display text.
     */
    public String getStatusData() {
        return statusData;
    }

    /**
     * Get type of status.
     *
     * @return status type.
     */
    public int getStatusType() {
        return statusType;
    }
}
