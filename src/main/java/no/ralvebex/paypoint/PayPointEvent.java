package no.ralvebex.paypoint;

import java.util.EventObject;

/*
 * Base class for events sent to a PayPointListener
 */
public class PayPointEvent extends EventObject {

  /** Event type: status event */
  public static final int STATUS_EVENT = 1;
  /** Event type: result event */
  public static final int RESULT_EVENT = 2;
  
  /**
   * 0 matches neither event type, so toString returns an empty string for it.
   */
  private int eventType = 0;

  
  public PayPointEvent(Object source, int eventType) {
    super(source);
    this.eventType = eventType;
  }
  
  /**
   * get the eventType type
   * @return the eventType
   */
  public  int getEventType() {
    return eventType;
  }
  
  /**
   * Tool for char conversion
   * @param msgToConvert String to convert
   * @return String of converted data
   */
  protected String convToIso8859(String msgToConvert)
  {
      String toReturn;

      // Each replacement swaps one character for one, so length and positions are preserved.
      // Literal braces, brackets, the vertical bar and backslashes in the input are converted too.
      // A null input throws.
      toReturn = msgToConvert.replace('{', (char)0x00e6);
      toReturn = toReturn.replace('|', (char)0x00f8);
      toReturn = toReturn.replace('}', (char)0x00e5);
      toReturn = toReturn.replace('[', (char)0x00c6);
      toReturn = toReturn.replace('\\', (char)0x00d8);
      toReturn = toReturn.replace(']', (char)0x00c5);

      return toReturn;
  }

  /**
   * Return a string representation of the data stored in this event  
   * 
   * @return string containing representation of this class
   */
  @Override
  public String toString()
  {
      StringBuilder toReturn = new StringBuilder();

      // The casts rely on the event type matching the subclass. A plain PayPointEvent created with
      // one of these types throws ClassCastException here.
      switch (getEventType()) {
        case PayPointEvent.STATUS_EVENT:
            PayPointStatusEvent statusEvent = (PayPointStatusEvent)this;

            // Status types other than display, card info and ready for trans produce no text.
            if (statusEvent.getStatusType() == PayPointStatusEvent.STATUS_DISPLAY) {
                toReturn.append(statusEvent.getStatusData() + "\n");
            }
            else if (statusEvent.getStatusType() == PayPointStatusEvent.STATUS_CARD_INFO) {
                toReturn.append("Card info:\n" +
                        statusEvent.getStatusData() + "\n");
            }
            else if (statusEvent.getStatusType() == PayPointStatusEvent.STATUS_READY_FOR_TRANS) {
                // Only the exact data "1" reports the terminal as ready.
                if (statusEvent.getStatusData().compareTo("1") == 0) {
                    toReturn.append("Terminal ready for trans\n");
                } else {
                    toReturn.append("Terminal not ready for trans\n");
                }
            }
            break;

        case PayPointEvent.RESULT_EVENT:
            PayPointResultEvent resultEvent = (PayPointResultEvent)this;

            toReturn.append(resultEvent.getNormalPrint());

            if (resultEvent.getSignaturePrint() != null) {
              toReturn.append("\n" + resultEvent.getSignaturePrint());
            }

            toReturn.append("Result:        " + resultEvent.getResult() + "\n" +
                            "Accumulator:   " + resultEvent.getAccumulator() + "\n" +
                            "Issuer:        " + resultEvent.getIssuerId());

            // Only print it out if something is there
            if (resultEvent.getLocalModeData().compareTo("") != 0) {
              toReturn.append("\nData:          " + resultEvent.getLocalModeData() + "\n");
            }

            // Report data is only shown for result OK with no accumulator
            if ((resultEvent.getResult() == PayPointResultEvent.RESULT_OK) &&
                (resultEvent.getAccumulator() == PayPointResultEvent.ACCU_NONE)) {

                if (resultEvent.getReportHeader().compareTo("") != 0) {
                  toReturn.append("\nHeader:        " + resultEvent.getReportHeader());
                }
                if (resultEvent.isReportDataAvaliable()) {
                  toReturn.append("\nReport data:   " + resultEvent.getReportData());
                }
                if (resultEvent.isExtendedReportDataAvaliable()) {
                  toReturn.append("\nExtended data: " + resultEvent.getExtendedReportData());
                }
            }
            break;
        default:
          break;
        }
      return (toReturn.toString());
  }
}
