package no.ralvebex.paypoint;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.OperationNotSupportedException;

/**
 * This class provides a hardware independent interface to Point terminals
 * running in 'paypoint' mode.
 *<p>
 * The terminal is reached through a COM port of the computer (RS-232 directly
 * connected or virtual USB) or over Ethernet.
 * <p>
 * The user of this class must supply a class that implements the
 * PayPointListener interface, and register that class as a PayPointListener
 * with this class. Terminal status and results from the terminal will be sent
 * to that class.
 * <p>
 * Once registered, transaction(s) can be requested.
 * <p>
 * Default communication settings are read from the file paypoint.ini when
 * the object is created.
 */
public class PayPoint implements IPayPoint {

  // Transaction type constants:
  /** Transaction type: card purchase */
  public static final byte TRANS_CARD_PURCHASE = (byte)'0';
  /** Transaction type: return of goods */
  public static final byte TRANS_RETURN_GOODS = (byte)'1';
  /** Transaction type: reversal of previous transaction */
  public static final byte TRANS_REVERSAL = (byte)'2';
  /** Transaction type: cash back */
  public static final byte TRANS_CASHBACK = (byte)'3';
  /** transaction type: deposit */
  public static final byte TRANS_DEPOSIT = (byte)'8';
  /** transaction type: withdrawal */
  public static final byte TRANS_WITHDRAWAL = (byte)'9';
  /** Transaction type: loyalty transaction */
  public static final byte TRANS_LOYALTY = (byte)'s';

  
  // Administrator command constants:
  /** Administrator command: stored print */
  public static final int ADM_STORED_PRINT = 0x3030;
  /** Administrator command: host test message */
  public static final int ADM_HOST_TEST_MSG = 0x3031;
  /** Administrator command: copy of last reconciliation */
  public static final int ADM_COPY_LAST_RECON = 0x3032;
  /** Administrator command: token request */
  public static final int ADM_TOKEN_REQUEST = 0x3035;
  /** Administrator command: request value added service */
  public static final int ADM_VAS_REQUEST = 0x3039;
  /** Administrator command: delete tokens */
  public static final int ADM_DEL_TOKEN = 0x3036;
  /** Administrator command: terminal print */
  public static final int ADM_TERM_PRINT = 0x3038;
  /** Administrator command: send reconciliation */
  public static final int ADM_RECONCILIATION = 0x3130;
  /** Administrator command: get balance */
  public static final int ADM_BALANCE = 0x3135;
  /** Administrator command: get X report */
  public static final int ADM_X_REPORT = 0x3136;
  /** Administrator command: get Z report */
  public static final int ADM_Z_REPORT = 0x3137;
  /** Administrator command: send offline transactions from terminal to host */
  public static final int ADM_SEND_OFFL = 0x3138;
  /** Administrator command: get turn over */
  public static final int ADM_TURNOVER = 0x3139;
  /** Administrator command: copy of last receipt */
  public static final int ADM_COPY_LAST = 0x3830;
  /** Administrator command: get error log */
  public static final int ADM_ERROR_LOG = 0x3831;
  /** Administrator command: get parameter list */
  public static final int ADM_PARAM_LIST = 0x3832;
  /** Administrator command: get program information */
  public static final int ADM_PROGRAM_INFO = 0x3833;
  /** Administrator command: get list of active cards */
  public static final int ADM_ACTIVE_CARDS = 0x3834;
  /** Administrator command: get information about offline transactions */
  public static final int ADM_OFFL_INFO = 0x3835;
  /** Administrator command: communication status */
  public static final int ADM_COM_STATUS = 0x3836;
  /** Administrator command: ECR status */
  public static final int ADM_ECR_STATUS = 0x3837;
  /** Administrator command: send logs */
  public static final int ADM_SEND_LOGS = 0x3930;
  /** Administrator command: load new software */
  public static final int ADM_SW_LOAD = 0x3931;
  /** Administrator command: help desk */
  public static final int ADM_HELPDESK = 0x3932;
  /** Administrator command: prepare for a payment transaction */
  public static final int ADM_PREPARE_TRANS_PUR = 0x3935;
  /** Administrator command: prepare for other than payment transaction */
  public static final int ADM_PREPARE_TRANS_OTHER = 0x3936;
  /** Administrator command: end transaction */
  public static final int ADM_END_TRANS = 0x3937;
  
  
  // Defines for transaction data and admin data:
  /** Transaction data type: default data */
  public static final int DATA_TYPE_DEFAULT = '0';
  /** Transaction data type: pre authorization */
  public static final int DATA_TYPE_PREAUTH = '1';
  /** Transaction data type: KID */
  public static final int DATA_TYPE_KID = '2';
  /** Transaction data type: Approval code */
  public static final int DATA_TYPE_APPROVAL_CODE = 0x3401;
  /** Transaction data type: yes/no result */
  public static final int DATA_TYPE_YES_NO_RESULT = 0x3402;
  /** Admin data type: token */
  public static final int ADM_DATA_TOKEN = 0x30;
  /** Admin data type: print */
  public static final int ADM_DATA_PRINT = 0x31;
  /** Admin data type: VAS */
  public static final int ADM_DATA_VAS = 0x32;

  // Transaction modes:
  /** Transaction mode: 0 - normal */
  public static final byte MODE_NORMAL = (byte)'0';
  /** Transaction mode: 1 - request previous result */
  public static final byte MODE_REQ_PREV_RESULT = (byte)'1';
  /** Transaction mode: 2 - simulation */
  public static final byte MODE_SIMULATION = (byte)'2';
  /** Transaction mode: 3 - request previous result, no *new* transaction */
  public static final byte MODE_REQ_PREV_RESULT_NO_NEW_TRANS = (byte)'3';
  /** Transaction mode: 4 - force offline */
  public static final byte MODE_FORCE_OFFLINE = (byte)'4';
  
  // Defines for communications protocols:
  /** Communications protocol: PayPoint */
  public static final int PROTOCOL_PAYPOINT = 1;
  /** Communications protocol: SoFIE */
  public static final int PROTOCOL_SOFIE = 2;
  /** communications protocol: Ethernet */
  public static final int PROTOCOL_ETHERNET = 3;

  // Defines for lanuage codes:
  /** Language code: 0 - Norwegian */
  public static final int LANG_NOR = 0;
  /** Language code: 1 - English */
  public static final int LANG_ENG = 1;
  /** Language code: 2 - German */
  public static final int LANG_GER = 2;
  /** Language code: 3 - French */
  public static final int LANG_FRE = 3;
  /** Language code: 4 - Swedish */
  public static final int LANG_SWE = 4;
  /** Language code: 5 - Danish */
  public static final int LANG_DAN = 5;
  

  /** Port name for a USB connected terminal */
  public static final String USB_COMPORT = "USB";

  
  // Private fields to hold event listener etc:
  private PayPointListener listener;
  private ComProtocol engine;
  private CommunicationHost session;
  private Object lock;
  
  // Defines for configuration options
  /** Optional configuration value: print header */
  public static final int OPT_CONF_PRN_HEADER = (1<<0);
  /** Optional configuration value: use SoFIE protocol */
  public static final int OPT_CONF_PROT_SOFIE = (1<<1);
  /** Optional configuration value: use Ethernet protocol */
  public static final int OPT_CONF_PROT_ETH = (1<<2);
  /** Optional configuration value: print without signature (not supported) */
  public static final int OPT_CONF_PRINT_NO_SIGN = (1<<3);
  /** Optional configuration value: use BAX number */
  public static final int OPT_CONF_USE_MULTIBAX = (1<<4);

  
  // Defines for Value Added Services, see startVAS routine for details
  /** VAS command: enrolment */
  public static final int VAS_CMD_ENROLMENT = 0x3030;
  /** VAS command: get token */
  public static final int VAS_CMD_GET_TOKEN = 0x3031;
  /** VAS command: get coupon */
  public static final int VAS_CMD_GET_COUPON = 0x3032;
  /** VAS command: redeem coupon */
  public static final int VAS_CMD_REDEEM_COUPON = 0x3033;
  /** VAS flag: deliver XML */
  public static final int VAS_FLAG_DELIVER_XML = 0x0001;
  /** VAS flag: allow enrolment */
  public static final int VAS_FLAG_ALLOW_ENROLMENT = 0x0002;
  /** VAS flag: card removal after command */
  public static final int VAS_FLAG_CARD_REMOVAL_AFTER_CMD = 0x0004;
  /** VAS flag: generate new token */
  public static final int VAS_FLAG_GENERATE_NEW_TOKEN = 0x0008;
  /** VAS data type: no data */
  public static final int VAS_DATA_TYPE_NO_DATA = 0;
  /** VAS data type: enrolment input text */
  public static final int VAS_DATA_TYPE_ENROLMENT_INPUT_TEXT = 0x3030;
  
  
  private String comPort;
  private int baudrate;
  private int protocol;
  private int ackTimeout;
  private int usbRetries;
  private Level logLevel;
  private boolean baudrateUnset;
  
  /*
   * Performs static initialisation, i.e. not related to any one transaction. 
   * This routine sets default values and reads any user defined settings from
   * the paypoint.ini file
   */
  private void initialise(ILogger logger) {
    // Runs once from each constructor. The engine and session are created here and reused across
    // every open/close cycle, so a closed instance can be opened again.
    baudrateUnset = false;
    listener = null;
    engine = new ComProtocol(this);
    session = new CommunicationHost();
    
    // The engine and session are registered as each other's listeners before any port is opened.
    engine.setListener(session);
    session.setListener(engine);
        
    // Callers synchronise on this monitor around their engine calls, so those calls reach the
    // engine one at a time.
    lock = new Object();
    
    // Read user settings from paypoint.ini
    try {
      // A relative path, resolved against the process working directory. A missing file throws,
      // and the catch below supplies the defaults.
      Properties properties = new Properties();
      try (FileInputStream iniFile = new FileInputStream("paypoint.ini")) {
        properties.load(iniFile);
      }
      
      comPort = properties.getProperty("ComPortOrIp", "COM1");
      
      String logLevelStr = properties.getProperty("Loglevel");
      int logLevelInt;
      // With no Loglevel key, logLevel stays null and the logger keeps its own level.
      if (logLevelStr == null) {
    	  logLevel = null;
      } else {
		  // A non-numeric value throws NumberFormatException, which drops every setting to the
		  // catch defaults. The mapping is 1 = ALL, 2 = INFO, 3 = WARNING, and any other number =
		  // SEVERE.
		  logLevelInt = Integer.parseInt(logLevelStr);
		  logLevel = ((logLevelInt==1) ? Level.ALL : ((logLevelInt==2) ? Level.INFO : ((logLevelInt==3) ? Level.WARNING : Level.SEVERE)));
      }
      
      // Only the exact value "1" selects SoFIE. Any other value, or no key, selects the PayPoint
      // protocol.
      protocol = (properties.getProperty("Sofie", "0").compareTo("1") == 0) ? PROTOCOL_SOFIE : PROTOCOL_PAYPOINT;
      
      // Non-integer values for either key throw and fall through to the catch.
      ackTimeout = Integer.valueOf(properties.getProperty("AckTimeout", "1"));
      usbRetries = Integer.valueOf(properties.getProperty("UsbRetries", "6"));
      // This is true for a missing or empty Baudrate key. An empty value then fails parseInt on
      // the next line and lands in the catch.
      baudrateUnset = properties.getProperty("Baudrate", "").compareTo("") == 0;
      // The default baud rate depends on the protocol and port chosen above. SoFIE gives 9600, the
      // literal port "USB" gives 460800, and anything else gives 115200. This must stay after the
      // protocol and comPort lines.
      baudrate = Integer.parseInt(properties.getProperty("Baudrate", (protocol == PROTOCOL_SOFIE) ? "9600" : (comPort.compareTo(USB_COMPORT) == 0) ? "460800" : "115200"));
      
      // IpProt only upgrades the PayPoint protocol. With Sofie=1 it is ignored. It is applied
      // after the baud default, so an Ethernet setup still gets the PayPoint default rate.
      if (protocol == PROTOCOL_PAYPOINT && 
          properties.getProperty("IpProt", "0").compareTo("1") == 0)
        protocol = PROTOCOL_ETHERNET;
      
    } catch (Exception ex) {
      // Use reasonable defaults
      comPort = "COM1";
      // Any failure resets these fields, including a comPort value that had already been read.
      logLevel = null;
      protocol = PROTOCOL_PAYPOINT;
      baudrate = 115200;
      ackTimeout = 1;
      usbRetries = 6;
      // Marking the rate as unset lets open still pick 460800 when the port is USB.
      baudrateUnset = true;
    }
    // Only a DefaultLogger has its level changed. A caller-supplied logger is left as configured.
    if ((logLevel != null) && logger instanceof DefaultLogger) {
      ((DefaultLogger) logger).setLogLevel(logLevel);
    }
    
    // The logger is attached only after the ini file has been read, so problems while reading it
    // are never logged.
    engine.setLogger(logger);
    engine.logPlain(ComProtocol.LOG_INFO, "***Initialised PayPoint, version " + version() + "***");
  }
  
  /**
   * Get an object to use when interfacing with a Point payment terminal.
   * All payments and administration commands must be performed on resulting
   * PayPoint instance. Once the instance is created by a call to this
   * constructor, a payment terminal may be connected/disconnected as often as
   * needed.
   */
  public PayPoint() {
    initialise(new DefaultLogger());
  }

  /**
   * Get an object to use when interfacing with a Point payment terminal.
   * All payments and administration commands must be performed on resulting
   * PayPoint instance. Once the instance is created by a call to this
   * constructor, a payment terminal may be connected/disconnected as often as
   * needed.
   * 
   * @param log provide a logger implementation (possibly a no-op implementation
   *        if logging need to be performed externally)
   */
  public PayPoint(ILogger log) {
    initialise(log);
  }
    
  /**
   * Cleanup before PayPoint object is subjected to garbage collection.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  final void fireStatusEvent(int statusType, String statusData) {

    // The event is built even when no listener is set; it is then dropped.
    PayPointStatusEvent payPointEvent = new PayPointStatusEvent(this, 
                                                                statusType, 
                                                                statusData);
    if (listener != null) {
      // Deliver the event to the listener
      new EventDispatcher(payPointEvent, listener);
    }
  }

  final void fireResultEvent(byte result, 
                             byte accumulator, 
                             String normalPrint, 
                             String signaturePrint, 
                             boolean printCustomerCopyFirst, 
                             String issuerId, 
                             String reportHeader, 
                             String reportData, 
                             String infoData, 
                             Charset charset) {

    PayPointResultEvent payPointEvent = new PayPointResultEvent(this, 
                                                                result, 
                                                                accumulator,
                                                                normalPrint,
                                                                signaturePrint, 
                                                                printCustomerCopyFirst,
                                                                issuerId,
                                                                reportHeader,
                                                                reportData,
                                                                infoData,
                                                                charset);
    
    if (listener != null) {
      // Deliver the event to the listener
      new EventDispatcher(payPointEvent, listener);
    }
  }
  
  /**
   * Same lookup as version(). The fallback string is used when the package has no
   * Implementation-Version manifest entry, or when getPackage returns null.
   */
  static String packageVersion() {
    Package pack = PayPoint.class.getPackage();
    String packVersion = null;
    
    if(pack != null)
      packVersion = pack.getImplementationVersion();
    
    if(packVersion != null) {
      return packVersion;
    } else {
      return "1.46";
    }
  }
  
   
  /**
   * Check if the serial port is open.
   * This method tests if the serial port is open. Use this the test if a
   * call to open is needed.
   *
   * @return true if the serial port is open, false otherwise
   * 
   */
  @Override
  public boolean isOpen() {
    // Taking the lock makes this wait until a concurrent open or close has finished.
    synchronized (lock) {
      return engine.isComReady();
    }
  }
  
  /**
   * Check if the terminal is running in bank mode.
   *
   * @return true if the terminal is running in bank mode, false if not
   */
  @Override
  public boolean isInBankMode() {
    synchronized (lock) {
      return engine.isBankMode();
    }
  }
 
  /**
   * Check if a PayPointListener is added
   * 
   * @return true if a listener is registered, otherwise false
   */
  @Override
  public boolean hasListener() {
    if (listener != null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Set the eventListener. The eventListener will receive all events generated
   * by the terminal and all data prepared by the terminal.
   *
   * @param listener the listener to direct data to.
   * @throws no.ralvebex.paypoint.TerminalInBankModeException
   */
  @Override
  public void setPayPointListener(PayPointListener listener) 
          throws TerminalInBankModeException {  
    
    // If bank mode, then throw TerminalInBankModeException
    if (isInBankMode()) {
      engine.logPlain(ComProtocol.LOG_ERROR, "Setting listener while in bankmode");
      throw new TerminalInBankModeException("Setting PayPointListener");
    } else {        
      this.listener = listener;
    }
  }

  /**
   * Unset the eventListener. Will throw a TerminalInBankModeException if the
   * terminal is in bank mode. Use isInBankMode to test if bank mode is active.
   *
   * @throws no.ralvebex.paypoint.TerminalInBankModeException
   */
  @Override
  public void removePayPointListener() throws TerminalInBankModeException {  
  
    // Removal is refused in bank mode, the same way as replacement.
    if (isInBankMode()) {
      engine.logPlain(ComProtocol.LOG_ERROR, "Removing listener while in bankmode");
      throw new TerminalInBankModeException("Removing PayPointListener");
    } else {
    listener = null;
    }
  }
  
  /**
   * Initialise communication with a PayPoint terminal in PayPoint mode,
   * using 9600 baud and the PayPoint protocol.
   *
   * @param comPort Name of the serial COM-port to use (eg COM1). If null,
   *        the configured port is used.
   * @param version The version of the integrator's PoS
   * @throws ComAlreadyInitialisedException
   * @throws ComNotInitialisedException
   * @throws IllegalAppVersionException 
   * @throws IllegalIpAddressException
   */
  @Override
  public void open(String comPort, String version) 
          throws IllegalAppVersionException,
                 ComAlreadyInitialisedException, 
                 ComNotInitialisedException, 
                 IllegalIpAddressException {
    
    // The rate and protocol are passed explicitly, so the configured values for them are not used
    // here. Only a null port falls back to the configured port.
    open(comPort, 9600, version, PROTOCOL_PAYPOINT);
  }
  
  /**
   * Initialise communication with the PayPoint terminal running in PayPoint
   * mode, and set speed and protocol of communication.
   *
   * @param comPort Name of the serial COM-port to use (eg COM1), USB_COMPORT
   *        or an IP address. If null, the configured port is used.
   * @param baudrate Speed of communication. If 0, the configured speed is used.
   * @param version The version of the integrator's PoS
   * @param protocol COM protocol to use (PROTOCOL_PAYPOINT, PROTOCOL_SOFIE or
   *        PROTOCOL_ETHERNET). If 0, the configured protocol is used.
   * @throws ComAlreadyInitialisedException
   * @throws ComNotInitialisedException
   * @throws IllegalAppVersionException 
   * @throws IllegalIpAddressException
   */
  @Override
  public void open(String comPort, int baudrate, String version, int protocol)  
          throws IllegalAppVersionException, 
                 ComAlreadyInitialisedException, 
                 ComNotInitialisedException, 
                 IllegalIpAddressException {
    
    // A null port, a zero rate or a zero protocol each fall back to the configured value
    // independently.
    if (comPort == null) {
      comPort = this.comPort;
    }
    if (baudrate == 0) {
      // Example: ini port COM3 with no Baudrate key stores 115200. open("USB", 0, ...) then uses
      // 460800. An explicit Baudrate in the ini file always wins.
      baudrate = (baudrateUnset && comPort.compareTo(USB_COMPORT) == 0) ? 460800 : this.baudrate;
    }
    if (protocol == 0) {
      protocol = this.protocol;
    }
        
    // The session is started before initCom. If initCom throws, the session stays started and the
    // retry settings below are not applied.
    synchronized (lock) {
      session.start();
      engine.initCom(comPort, baudrate, version, protocol);
      // ackTimeout (default 1) is given as retry seconds, and usbRetries (default 6) as open
      // retries.
      engine.setRetrySeconds(ackTimeout);
      engine.setOpenRetries(usbRetries);
    }
  }
  

  /**
   * End terminal communications and close the serial port. This method must be
   * called before ending the program to ensure that resources are handled
   * properly. After executing this method, communication may be restarted by
   * calling open again.
   */
@Override
  public void close() throws TerminalInBankModeException {
    // Shutdown runs in the reverse order of open: the engine's port first, then the session.
    synchronized (lock) {
      engine.closeCom(false);
      session.stop();
    }
  }

  /**
   * Send card data to the PayPoint object. 
   * 
   * @param cardData is String representation of mandatory and optional data.
   * @throws NoListenerRegisteredException if no listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws IllegalCardDataException if the cardData is illegal
   */
  @Override
  public void setManualCardData(String cardData) 
          throws NoListenerRegisteredException, 
                 ComNotInitialisedException, 
                 IllegalCardDataException {
    
    // The listener check is made under the lock before anything is sent, so no request goes out
    // without a receiver for its result.
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.sendManualCardData(cardData);
    }
  }

  /**
   * Send encrypted payment data to the PayPoint object.
   * 
   * @param ticket Ticket id from the original request.
   * @param encryptedData encrypted payment data
   * @throws NoListenerRegisteredException if no listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws IllegalEncryptedDataException if the data is illegal
   */
  @Override
  public void setEncryptedPaymentData(String ticket, byte[] encryptedData) 
       throws NoListenerRegisteredException, 
              ComNotInitialisedException, 
              IllegalEncryptedDataException {
    
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.sendEncryptedPaymentData(ticket, encryptedData);
    }
  }
  
  /**
   * Set the ECR ID.
   * 
   * @param ecrId represents a shop (ECR)
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   */
  @Override
  public void setEcrId(String ecrId) 
          throws ComNotInitialisedException, TerminalInBankModeException {
    
    // Setters need no listener. Only methods that make the terminal produce events check for one.
    synchronized (lock) {
      engine.setEcrId(ecrId);
    }
  }

  /**
   * Set the CashierId.
   *
   * @param cashierId represents a cashier
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   */
  @Override
  public void setCashierId(String cashierId) 
          throws ComNotInitialisedException, TerminalInBankModeException {
    
    synchronized (lock) {
      engine.setCashierId(cashierId);
    }
  }

  
  /**
   * Set EcrReceiptNum.
   * 
   * @param receiptNum receipt number (as shown on a printed ECR receipt)
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws IllegalInputFormatException if the receipt number is not valid
   */
  @Override
  public void setEcrReceiptNum(String receiptNum) 
          throws ComNotInitialisedException, 
                 TerminalInBankModeException, 
                 IllegalInputFormatException {
    
    synchronized (lock) {
      engine.setReceiptNumber(receiptNum);
    }
  }

  /**
   * Set EcrTransactionId.
   *
   * @param transactionId transaction id
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws IllegalInputFormatException if the transaction id is not valid
   */
  @Override
  public void setEcrTransactionId(int transactionId) 
          throws ComNotInitialisedException, 
                 TerminalInBankModeException, 
                 IllegalInputFormatException {
    
    synchronized (lock) {
      engine.setEcrTransactionId(transactionId);
    }
  }
  
  /**
   * Set Ecr display language. Valid codes are the LANG_xxx constants.
   *
   * @param language language code
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   */
  @Override
  public void setEcrLanguage(int language) 
          throws ComNotInitialisedException, TerminalInBankModeException {
    
    synchronized (lock) {
      engine.setLanguage(language);
    }
  }

  /**
   * Set the transaction data for transaction requests, using
   * DATA_TYPE_DEFAULT.
   *
   * @param data data relevant to the transaction
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws IllegalInputFormatException if the data is not valid
   */
  @Override
  public void setTransactionData(String data) 
          throws ComNotInitialisedException, 
                 TerminalInBankModeException, 
                 IllegalInputFormatException {
    
    // DATA_TYPE_DEFAULT is the int value of the character '0'.
    setTransactionData(data, DATA_TYPE_DEFAULT);
  }
  
  /**
   * Set the transaction data for transaction requests.
   *
   * @param data data relevant to the transaction, like default KID etc.
   * @param dataType type of the data (DATA_TYPE_xxx)
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws IllegalInputFormatException if the data is not valid
   */
  @Override
  public void setTransactionData(String data, int dataType) 
          throws ComNotInitialisedException, 
                 TerminalInBankModeException, 
                 IllegalInputFormatException {
    
    synchronized (lock) {
      engine.setTransactionData(data, dataType);
    }
  }
  
  
  /**
   * Start transaction by requesting terminal to perform the
   * transaction. After this method is called, the PayPointListener should expect a
   * resultEvent containing the result (and reports), or a statusEvent
   * containing an error condition.
   *
   * @param transactionType refers to transaction type (TRANS_xxx)
   * @param amountTotal total amount
   * @param amountPurchase purchase amount
   * @param mode refers to transaction modes (MODE_xxx)
   * @param amountVat VAT amount
   * @param amountBonus bonus amount
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws UnknownTransactionCodeException is unknown transaction code is used
   * @throws ComNotInitialisedException is no comport is initiated
   * @throws IllegalAmountException if an amount is not valid
   * @throws UnknownModeException if an unknown mode is used
   */
  @Override
  public void startTransaction(byte transactionType, 
                               int amountTotal, 
                               int amountPurchase, 
                               byte mode,
                               int amountVat,
                               int amountBonus) 
          throws UnknownTransactionCodeException, 
                 TerminalInBankModeException, 
                 NoListenerRegisteredException, 
                 IllegalAmountException,
                 ComNotInitialisedException,
                 UnknownModeException {
    
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      
      // true only in this overload, which carries a bonus amount. The shorter overloads pass
      // false.
      engine.startTransaction(true, 
                              transactionType, 
                              amountTotal, 
                              amountPurchase, 
                              mode, 
                              amountVat, 
                              amountBonus);
    }
  }  

  /**
   * Same as the six-argument form, with amountBonus sent as 0 and the bonus flag false.
   */
  @Override
  public void startTransaction(byte transactionType, 
                               int amountTotal, 
                               int amountPurchase, 
                               byte mode,
                               int amountVat) 
          throws UnknownTransactionCodeException, 
                 TerminalInBankModeException, 
                 NoListenerRegisteredException, 
                 IllegalAmountException,
                 ComNotInitialisedException,
                 UnknownModeException {

    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      
      engine.startTransaction(false, 
                              transactionType, 
                              amountTotal, 
                              amountPurchase, 
                              mode, 
                              amountVat, 
                              0);
    }
  }  
  
  /**
   * Same as the six-argument form, with amountVat and amountBonus sent as 0 and the bonus flag
   * false.
   */
  @Override
  public void startTransaction(byte transactionType, 
                               int amountTotal, 
                               int amountPurchase, 
                               byte mode) 
          throws UnknownTransactionCodeException, 
                 TerminalInBankModeException, 
                 NoListenerRegisteredException, 
                 IllegalAmountException,
                 ComNotInitialisedException,
                 UnknownModeException {
    
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      
      engine.startTransaction(false, 
                              transactionType, 
                              amountTotal, 
                              amountPurchase, 
                              mode, 
                              0, 
                              0);
    }
  }  
  

  
   /**
   * Set data for bank administration commands.
   *
   * @param data data relevant to the administration command
   * @param dataType describes the type of data that comes in in String 
   *        data parameter.
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws IllegalInputFormatException if the data is not valid
   */  
   @Override
   public void setAdminData(String data, int dataType) 
           throws ComNotInitialisedException,
                  TerminalInBankModeException,
                  IllegalInputFormatException {            
    
     synchronized (lock) {
       engine.setAdminData(data, dataType);
     }
   }
  
  
  /**
   * Start bank administration transaction.
   * 
   * @param adminCode administration command (ADM_xxx)
   * @throws TerminalInBankModeException if this is set during an active transaction
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInLocalModeException if terminal is in local mode
   */
  @Override
  public void startAdmin(int adminCode) 
          throws TerminalInBankModeException, 
                 NoListenerRegisteredException,
                 ComNotInitialisedException,
                 TerminalInLocalModeException {
    
    synchronized (lock) {    
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.startAdministration(adminCode); 
    }   
  }

  /**
   * Send terminal data to terminal.
   * 
   * @param dataType type of data (ADM_DATA_xxx)
   * @param data container of the data to be sent
   * @param dataOffset the first position in data that should be sent
   * @param dataLength indication of how many bytes to transmit from data.
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   */
  @Override
  public void startTerminalDataSend(int dataType, byte[] data, int dataOffset, int dataLength) 
          throws NoListenerRegisteredException, 
                 ComNotInitialisedException {    

    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      // Offset and length are forwarded unchecked against data.length.
      engine.sendTerminalData(dataType, data, dataOffset, dataLength);
    }
  }
  
  /**
   * Send com test command to PayPoint terminal in order to test COM-port
   *
   * @throws no.ralvebex.paypoint.TerminalInBankModeException
   * @throws no.ralvebex.paypoint.NoListenerRegisteredException
   * @throws no.ralvebex.paypoint.ComNotInitialisedException
   */
  @Override
  public void startTestCom () 
          throws TerminalInBankModeException, 
          NoListenerRegisteredException, 
                 ComNotInitialisedException {
    
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.startTestCom();
    }
  }
  
  /**
   * Cancel pending user request.
   * 
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws TerminalInLocalModeException if terminal is in local mode
   */
  @Override
  public void cancelRequest() throws NoListenerRegisteredException, 
                                     TerminalInLocalModeException {
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.cancelRequest();
    }
  }
  
  /**
   * Confirm pending user request.
   *
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInLocalModeException if terminal is in local mode
   */
  @Override
  public void confirmRequest() throws NoListenerRegisteredException,
                               ComNotInitialisedException,
                               TerminalInLocalModeException {                                   
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.confirmRequest();
    }                         
  }
      
  /**
   * Resets card data.
   *
   * @throws NoListenerRegisteredException if no PayPoint listener is registered
   * @throws ComNotInitialisedException if no comport is initiated
   * @throws TerminalInBankModeException if this is set during an active transaction
   */  
  @Override
  public void resetCardData() throws NoListenerRegisteredException, 
                               ComNotInitialisedException, 
                               TerminalInBankModeException {
    
    synchronized (lock) {
      if (listener == null) {
        engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
        throw new NoListenerRegisteredException();
      }
      engine.resetCardData();
    }   
  }

  /**
   * Get the version of this package. The version is also reported in the
   * log when the PayPoint object is initialised.
   * 
   * @return the version string
   */
  public static final String version() {
    // The version comes from the jar manifest. When the class is not loaded from a jar with an
    // Implementation-Version entry, the fixed string is returned.
    Package pack = PayPoint.class.getPackage();
    String packVersion = null;

    if (pack != null)
      packVersion = pack.getImplementationVersion();

    if (packVersion != null) {
      return packVersion;
    } else {
      return "1.46";
    }
  }

@Override
public String createTokenRequest(String tokenId, String tokenFunction, String tokenScope, String tokenExpiration) {
	
	// The result is "E2", then the data length, then the data. Null arguments are appended as the
	// text "null".
	StringBuilder sb = new StringBuilder();
	sb.append("E2");
	
	StringBuilder sbData = new StringBuilder();
	sbData.append(tokenId);
	// The fixed "01" is placed between tokenId and tokenFunction.
	sbData.append("01");
	sbData.append(tokenFunction);
	sbData.append(tokenScope);
	sbData.append(tokenExpiration);
	// Lengths under 10 are padded to two digits. Lengths of 100 or more give three digits.
	// Example: tokenId "T1", function "F", scope "S", expiration "X" gives data "T101FSX" (length
	// 7), so the result is "E207T101FSX".
	sb.append((sbData.length() < 10) ? ("0" + sbData.length()) : sbData.length());
	sb.append(sbData);
	
	return sb.toString();
}

@Override
public String createToken(String tokenId, String tokenFunction, String tokenOrigin, String tokenScope, String tokenType, String tokenExpiration, String tokenReference) {
	StringBuilder sb = new StringBuilder();
	// The result is "E1", then the data length, then the data. The data ends with a "C1" reference
	// block.
	sb.append("E1");
	
	StringBuilder sbData = new StringBuilder();
	sbData.append(tokenId);
	sbData.append("01");
	sbData.append(tokenFunction);
	sbData.append(tokenOrigin);
	sbData.append(tokenScope);
	sbData.append(tokenType);
	sbData.append(tokenExpiration);
	
	// Token reference, prefixed by "C1" and its two digit length
	StringBuilder sbReference = new StringBuilder();
	sbReference.append("C1");
	// The same padding rule as the outer length. Example: reference "R9" gives "C102R9". A null
	// tokenReference throws NullPointerException here.
	sbReference.append((tokenReference.length() < 10) ? ("0" + tokenReference.length()) : tokenReference.length());
	sbReference.append(tokenReference);
	sbData.append(sbReference);
	
	// Length prefixed data
	sb.append((sbData.length() < 10) ? ("0" + sbData.length()) : sbData.length());
	sb.append(sbData);
	
	return sb.toString();
}
 
@Override
public void setMultiBaxNumber(String baxNumber) {
	engine.setBaxNumber(baxNumber);
} 

@Override
public void setOptConfig(long bitmap) throws ComAlreadyInitialisedException, OperationNotSupportedException {
	
	// Options are accepted only while the port is closed. Protocol and baud changes here only
	// affect later open calls that pass 0 for them.
	if (isOpen()) throw new ComAlreadyInitialisedException();
	
	// Each set bit only switches a feature on. A clear bit never switches anything off.
	if ((bitmap & OPT_CONF_PRN_HEADER) > 0)
		engine.enableDataFlag(true);
	
	// The baud rate is set to 9600, but baudrateUnset is left as it was. With an unset ini rate
	// and port USB, open with rate 0 still picks 460800.
	if ((bitmap & OPT_CONF_PROT_SOFIE) > 0) {
		protocol = PROTOCOL_SOFIE;
		baudrate = 9600;
	}
	
	// This check comes after SoFIE, so setting both bits ends with Ethernet, while the 9600 rate
	// is kept.
	if ((bitmap & OPT_CONF_PROT_ETH) > 0)
		protocol = PROTOCOL_ETHERNET;
	
	// Changes from the bits above are already applied when this throws. Example: bitmap 0x9
	// enables the header flag and then throws.
	if ((bitmap & OPT_CONF_PRINT_NO_SIGN) > 0)
		throw new OperationNotSupportedException("parameter 0x00000008 to setOptConfig is not supported");
	
	if ((bitmap & OPT_CONF_USE_MULTIBAX) > 0)
		engine.enableBaxNumber(true);
}

@Override
public void startVAS(String vasId, String vasName, int vasCmd, int vasFlags, int vasDataType, byte[] vasData)
  		throws ComNotInitialisedException, NoListenerRegisteredException,
			TerminalInBankModeException, IllegalInputFormatException {
	
	synchronized (lock) {
		// Like the other requests, VAS needs a registered listener to receive its result.
		if (listener == null) {
			engine.logPlain(ComProtocol.LOG_ERROR, "No listener");
			throw new NoListenerRegisteredException();
		}
		engine.startVas(vasId, vasName, vasCmd, vasFlags, vasDataType, vasData);
	}
}

}
