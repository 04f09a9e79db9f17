package no.ralvebex.paypoint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a transaction is delivered in this event.
 *
 */
public class PayPointResultEvent extends PayPointEvent {

    /** Operation approved. */
    public static final byte RESULT_OK = 0x20;

    /** Operation rejected. */
    public static final byte RESULT_REJECTED = 0x21;

    /** Accu mode approved online. */
    public static final byte ACCU_APPROVED_ONLINE = 0x20;

    /** Accu mode approved offline. */
    public static final byte ACCU_APPROVED_OFFLINE = 0x22;

    /** No accululator mode. */
    public static final byte ACCU_NONE = 0x30;

    private String normalPrint;
    private String signaturePrint;
    private byte result;
    private byte accumulator;
    private byte issuerId;
    private String reportHeader;
    private String reportData;
    private String vasData;
    private String extendedReportData;
    private String localModeData;
    private List<String> localModeFields = new ArrayList<String>();
    private List<Token> tokens;

    /**
     * Constructor for creation of the event.
     *
     * @param source
     *            source object.
     * @param result
     *            result codes;
     * @param accumulator
     *            accumulator value from terminal.
     * @param printText
     *            print text from terminal.
     * @param localModeData
     *            local mode data from terminal.
     * @param splitReceipt
     *            true to split receipt data
     * @param reportHeader
     *            report header from terminal.
     * @param reportData
     *            report data from terminal.
     * @param extendedReportData
     *            extended report data from terminal.
     * @param vasData
     *            VAS data from terminal.
     * @param encoding
     *            character encoding
     */
    public PayPointResultEvent(Object source, byte result, byte accumulator,
            String printText, String localModeData, boolean splitReceipt,
			String reportHeader, String reportData, String extendedReportData,
			String vasData, Charset encoding) {
        // Status events pass 1 here; result events pass 2.
        super(source, RESULT_EVENT);
        this.result = result;
        this.accumulator = accumulator;

        if (splitReceipt) {
            printText = convToIso8859(printText);
            // Normal and signature print are separated by byte 14
            int pos = printText.indexOf(14);

            if (pos == -1) {
                normalPrint = printText;
                // With no separator, or when splitting is off, there is no signature print and its
                // getter returns null.
                signaturePrint = null;
            } else {
                normalPrint = printText.substring(0, pos);
                signaturePrint = printText.substring(pos + 1);
            }
        } else {
	        normalPrint = convToIso8859(printText);
        }

        issuerId = 0;

        // The issuer id is read only for an approved result outside ACCU_NONE with at least 5
        // chars of local mode data. Chars 2..3 are parsed as a decimal byte, so "0012x" gives 12.
        // A parse failure leaves it 0.
        if (result == RESULT_OK && accumulator != ACCU_NONE && localModeData != null && localModeData.length() >= 5) {
            try {
                issuerId = Byte.parseByte(localModeData.substring(2, 4));
            } catch (Exception e) {
            }
        }

        // Local mode data is kept as given, even null. The other texts are stored as "" in place
        // of null, so their getters never return null.
        this.localModeData = localModeData;
        this.reportHeader = (reportHeader != null) ? reportHeader : "";
        this.reportData = (reportData != null) ? reportData : "";
        this.vasData = (vasData != null) ? vasData : "";
        this.extendedReportData = (extendedReportData != null) ? extendedReportData : "";

        // Any failure in splitting or token parsing, including null local mode data, sets the
        // field list to null. Tokens added before a failure stay in place.
        try {
            localModeFields = new MessageSplitter().split(localModeData.getBytes(encoding), encoding);
            parseTokens(localModeFields);
        } catch (Exception e) {
            localModeFields = null;
        }
    }

    /**
     * Get the result accumulator.
     *
     * @return value.
     */
    public byte getAccumulator() {
        return accumulator;
    }

    /**
     * Get the card issuer id from local mode data.
     *
     * @return value.
     */
    public byte getIssuerId() {
        return issuerId;
    }

    /**
     * Get tokens.
     *
     * @return tokens if present else null.
     */
    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * Get normal print text from terminal.
     *
     * @return text.
     */
    public String getNormalPrint() {
        return normalPrint;
    }

    /**
     * Get signature print text from terminal.
     *
     * @return text.
     */
    public String getSignaturePrint() {
        return signaturePrint;
    }

    /**
     * Get transaction result.
     *
     * @return result.
     */
    public byte getResult() {
        return result;
    }

    /**
     * Get report header.
     *
     * @return header text.
     */
    public String getReportHeader() {
        return reportHeader;
    }

    /**
     * Is report data avaliable.
     *
     * @return true if report data avaliable
     */
    public boolean isReportDataAvaliable() {
        if (reportData != null && !reportData.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get report data.
     *
     * @return report data
     */
    public String getReportData() {
        return reportData;
    }

    /**
     * Get VAS data.
     *
     * @return VAS data.
     */
    public String getVasData() {
        return vasData;
    }

    /**
     * Is extended report data avaliable.
     *
     * @return true if data availabe.
     */
    public boolean isExtendedReportDataAvaliable() {
        if (extendedReportData != null && !extendedReportData.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get extended report data.
     *
     * @return report text.
     */
    public String getExtendedReportData() {
        return extendedReportData;
    }

    /**
     * Get local mode data.
     *
     * @return data
     */
    public String getLocalModeData() {
        return localModeData;
    }

    /**
     * The id is a zero-based field index. Returns null when parsing failed or the id is past the
     * end. A negative id throws from List.get.
     */
    public String getLocalModeFieldById(int id) {
        if (localModeFields == null) {
            return null;
        }

        if (id >= localModeFields.size()) {
            return null;
        }

        return localModeFields.get(id);
    }

    /**
     * -1 means the local mode data could not be split, as distinct from 0 fields.
     */
    public int getLocalModeFieldCount() {
        if (localModeFields == null) {
            return -1;
        }

        return localModeFields.size();
    }
    /**
     * Field 15 holds token records back to back, each "E1", a two-digit decimal length, then that
     * many chars. "E105ABCDE" yields one 9-char token. Parsing stops at the first record without
     * "E1" or whose length runs past the end. Tokens stays null unless the field starts with "E1"
     * and is longer than 2 chars, and may be an empty list.
     */
    private void parseTokens(List<String> localModeFields) {
            if (localModeFields.size() > 15) {
                String value = localModeFields.get(15);
                if (value.length() > 2 && value.charAt(0) == 'E' && value.charAt(1) == '1') {
                    tokens = new ArrayList<Token>();
                    int i = 0;
                    while (i + 4 <= value.length() && value.charAt(i) == 'E' && value.charAt(i+1) == '1') {
                        int length = (value.charAt(i + 2) - '0') * 10 + value.charAt(i + 3) - '0';
                        if (length < 0 || i + 2 + 2 + length > value.length()) {
                            break;
                        }
                        Token t = new Token(value.substring(i, i + 2 + 2 + length));
                        tokens.add(t);
                        i += length + 2 + 2;
                    }
                }
            }
        }


}
