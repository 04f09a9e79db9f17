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

            // Status types other than 1, 2 and 3 produce no text.
            if (statusEvent.getStatusType() == 1) {
                toReturn.append(statusEvent.getStatusData() + "\n");
            }
            else if (statusEvent.getStatusType() == 2) {
                toReturn.append("Card info:\n" +
                        statusEvent.getStatusData() + "\n");
            }
            else if (statusEvent.getStatusType() == 3) {
                // Only the exact data "1" reports the terminal as ready.
                if (statusEvent.getStatusData().compareTo("1") == 0) {
                    toReturn.append("Terminal ready for trans\n");
                } else {
                    toReturn.append("Terminal not ready for trans\n");
                }
            }
            break;

        case PayPointEvent.RESULT_EVENT:
            PayPointResultEvent nEvent = (PayPointResultEvent)this;

            toReturn.append(nEvent.getNormalPrint());

            if (nEvent.getSignaturePrint() != null) {
              toReturn.append("\n" + nEvent.getSignaturePrint());
            }

            toReturn.append("Result:        " + nEvent.getResult() + "\n" +
                            "Accumulator:   " + nEvent.getAccumulator() + "\n" +
                            "Issuer:        " + nEvent.getIssuerId());

            // Only print it out if something is there
            if (nEvent.getLocalModeData().compareTo("") != 0) {
              toReturn.append("\nData:          " + nEvent.getLocalModeData() + "\n");
            }

            // Report data is only shown for result 32 with accumulator 48
            if ((nEvent.getResult() == 32) &&
                (nEvent.getAccumulator() == 48)) {

                if (nEvent.getReportHeader().compareTo("") != 0) {
                  toReturn.append("\nHeader:        " + nEvent.getReportHeader());
                }
                if (nEvent.isReportDataAvaliable() == true) {
                  toReturn.append("\nReport data:   " + nEvent.getReportData());
                }
                if (nEvent.isExtendedReportDataAvaliable() == true) {
                  toReturn.append("\nExtended data: " + nEvent.getExtendedReportData());
                }
            }
            break;
        default:
          break;
        }
      return (toReturn.toString());
  }
}
