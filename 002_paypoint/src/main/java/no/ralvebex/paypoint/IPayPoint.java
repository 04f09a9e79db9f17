package no.ralvebex.paypoint;

import javax.naming.OperationNotSupportedException;

/**
 * The declared exceptions set the order of use. Most calls that talk to the terminal may throw
 * ComNotInitialisedException, so open has to succeed first, and open may throw
 * ComAlreadyInitialisedException if called again. The plain setters, startTransaction and
 * startTestCom may throw TerminalInBankModeException, so they belong to local mode, while
 * cancelRequest and confirmRequest may throw TerminalInLocalModeException and belong to bank mode;
 * startAdmin declares both. Calls that start a request or feed card data may throw
 * NoListenerRegisteredException, so setPayPointListener comes before them. Amounts are int counts
 * of minor currency units: 125.50 is passed as 12550, and the int ceiling of 2147483647 caps a
 * single amount at 21474836.47. The shorter open and startTransaction overloads leave out the
 * timeout, the unattended timeout and the flags. startTerminalDataSend declares no mode exception,
 * and setMultiBaxNumber, createTokenRequest and createToken declare no checked exceptions at all.
 */
public interface IPayPoint {

  /**
   * Opens the connection to the terminal.
   * @param ip
   * @param port
   * @param versionNumber
   * @param timeout
   * @throws IllegalAppVersionException
   * @throws ComAlreadyInitialisedException
   * @throws ComNotInitialisedException
   * @throws IllegalIpAddressException
   */
  public void open(String ip, int port, String versionNumber, int timeout) throws IllegalAppVersionException, ComAlreadyInitialisedException, ComNotInitialisedException, IllegalIpAddressException;

	
	/**
	 * Opens the connection to the terminal.
	 * @param ip
	 * @param versionNumber
	 * @throws IllegalAppVersionException
	 * @throws ComAlreadyInitialisedException
	 * @throws ComNotInitialisedException
	 * @throws IllegalIpAddressException
	 */
  public void open(String ip, String versionNumber)
      throws IllegalAppVersionException, ComAlreadyInitialisedException, ComNotInitialisedException, IllegalIpAddressException;
	
	/**
	 * Closes the connection
	 * @throws TerminalInBankModeException 
	 */
	public void close() throws TerminalInBankModeException;
	
	/**
	 * Sets the ECR transaction identifier.
	 * @param transactionId
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 * @throws IllegalInputFormatException 
	 */
  public void setEcrTransactionId(int transactionId) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	/**
	 * Sets the cashier ID
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 */
	public void setCashierId(String cashierId) throws ComNotInitialisedException, TerminalInBankModeException;
	
	/**
	 * Sets the unique ID associated with the ECR (POS) terminal
	 * @param ecrId the unique ID of the ECR (POS) terminal
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 */
	public void setEcrId(String ecrId) throws ComNotInitialisedException, TerminalInBankModeException;
	
	/**
	 * Sets the ECR receipt number
	 * @param receiptNum
	 * @throws IllegalInputFormatException 
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 */
	public void setEcrReceiptNum(String receiptNum) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	/**
	 * Sets the language used by the terminal when prompting the user.
	 * @param language
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 */
	public void setEcrLanguage(int language) throws ComNotInitialisedException, TerminalInBankModeException;
	
	/**
	 * Sets the data for a transaction
	 * @param transactionData
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 * @throws IllegalInputFormatException 
	 */
	public void setTransactionData(String transactionData) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	/**
	 * Sets the data of an administrative request.
	 * @param adminData
	 * @param transactionType
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 * @throws IllegalInputFormatException 
	 */
  public void setAdminData(String adminData, int transactionType) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	/**
	 * Sets the data of a transaction request.
	 * @param transactionData
	 * @param transactionType
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 * @throws IllegalInputFormatException 
	 */
  public void setTransactionData(String transactionData, int transactionType) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	
	/**
	 * Sets an encrypted payment data block.
	 * @param identifier
	 * @param binaryEncryptedCardData binary encrypted card data
	 * @throws ComNotInitialisedException
	 * @throws IllegalEncryptedDataException
	 * @throws NoListenerRegisteredException 
	 */
	public void setEncryptedPaymentData(String identifier, byte[] binaryEncryptedCardData) throws NoListenerRegisteredException, 
    ComNotInitialisedException ,IllegalEncryptedDataException;
	
	/**
	 * Sets manually entered card data.
	 * @throws ComNotInitialisedException 
	 * @throws NoListenerRegisteredException 
	 * @throws IllegalCardDataException 
	 */
	public void setManualCardData(String cardData) throws NoListenerRegisteredException, 
    ComNotInitialisedException, IllegalCardDataException;
	
	/**
	 * Set a PayPoint listener
	 * @param payPointListener
	 * @throws TerminalInBankModeException 
	 */
	public void setPayPointListener(PayPointListener payPointListener) throws TerminalInBankModeException;
	
	/**
	 * Remove a PayPoint listener
	 * @throws TerminalInBankModeException 
	 */
	public void removePayPointListener() throws TerminalInBankModeException;
  
	/**
	 * Checks if there is a listener
	 */
	public boolean hasListener();

  /**
   * Checks if the communication is open
   */
  public boolean isOpen();
	
	/**
	 * Returns true if the PayPoint terminal is not in local mode
	 */
	public boolean isInBankMode();
	
	/**
	 * Cancel the transaction request
	 * @throws NoListenerRegisteredException 
	 * @throws TerminalInLocalModeException 
	 */
	public void cancelRequest() throws NoListenerRegisteredException, TerminalInLocalModeException;
	
	/**
	 * Confirm the request at the terminal
	 * @throws NoListenerRegisteredException 
	 * @throws TerminalInLocalModeException 
	 * @throws ComNotInitialisedException 
	 */
	public void confirmRequest() throws NoListenerRegisteredException, ComNotInitialisedException , 
    TerminalInLocalModeException;
	
	/**
	 * Starts an administrative request.
	 * @param mode
	 * @throws TerminalInLocalModeException 
	 * @throws ComNotInitialisedException 
	 * @throws NoListenerRegisteredException 
	 * @throws TerminalInBankModeException 
	 */
	public void startAdmin(int mode) throws TerminalInBankModeException, NoListenerRegisteredException , 
    ComNotInitialisedException, TerminalInLocalModeException;
  
  /**
   * Sends a block of data of the given type to the terminal.
   * @param type
   * @param data
   * @param offset
   * @param length
   * @throws NoListenerRegisteredException 
   * @throws ComNotInitialisedException
   */
 public void startTerminalDataSend(int type, byte[] data, int offset, int length) throws 
    NoListenerRegisteredException, ComNotInitialisedException ;

  /**
	 * Starts a transaction request towards the PayPoint terminal.
	 * @param typeOfTransaction transaction code
	 * @param amount amount in minor currency units
	 * @param extraAmount extra amount in minor currency units
	 * @param mode
	 * @param unattendedTimeout
	 * @param flags bitwise flags
	 * @throws ComNotInitialisedException 
	 * @throws UnknownModeException 
	 * @throws IllegalAmountException 
	 * @throws NoListenerRegisteredException 
	 * @throws TerminalInBankModeException 
	 * @throws UnknownTransactionCodeException 
	 */
  public void startTransaction(byte typeOfTransaction, int amount, int extraAmount,
                               byte mode, int unattendedTimeout, int flags) throws UnknownTransactionCodeException, TerminalInBankModeException, 
                               NoListenerRegisteredException, IllegalAmountException, ComNotInitialisedException , 
                               UnknownModeException  ;
  /**
   * Starts a transaction request towards the PayPoint terminal.
   * @param typeOfTransaction transaction code
   * @param amount amount in minor currency units
   * @param extraAmount extra amount in minor currency units
   * @param mode
   * @param unattendedTimeout
   * @throws ComNotInitialisedException 
   * @throws UnknownModeException 
   * @throws IllegalAmountException 
   * @throws NoListenerRegisteredException 
   * @throws TerminalInBankModeException 
   * @throws UnknownTransactionCodeException 
   */
  public void startTransaction(byte typeOfTransaction, int amount, int extraAmount,
                               byte mode, int unattendedTimeout) throws UnknownTransactionCodeException, TerminalInBankModeException, 
                               NoListenerRegisteredException, IllegalAmountException, ComNotInitialisedException , 
                               UnknownModeException  ;
   
  /**
	 * Starts a transaction request towards the PayPoint terminal.
   *
	 * @param typeOfTransaction transaction code
	 * @param amount amount in minor currency units
   * @param extraAmount extra amount in minor currency units
   * @param mode
	 * @throws ComNotInitialisedException 
	 * @throws UnknownModeException 
	 * @throws IllegalAmountException 
	 * @throws NoListenerRegisteredException 
	 * @throws TerminalInBankModeException 
	 * @throws UnknownTransactionCodeException 
	 */
	public void startTransaction(byte typeOfTransaction, int amount, int extraAmount, byte mode) throws UnknownTransactionCodeException, 
			TerminalInBankModeException, NoListenerRegisteredException, IllegalAmountException, 
			ComNotInitialisedException , UnknownModeException  ;
	
	/**
	 * Test Communication
	 * @throws NoListenerRegisteredException 
	 * @throws ComNotInitialisedException 
	 * @throws TerminalInBankModeException 
	 */
	public void startTestCom() throws TerminalInBankModeException, NoListenerRegisteredException, ComNotInitialisedException ;

	/**
	 * Creates a token request.
	 */
  public String createTokenRequest(String cardNumber, String expiryData, String cvcNumber, String merchantReference);
	
	/**
	 * Creates a token.
	 */
  public String createToken(String cardNumber, String expiryData , String cvcNumber,
				String merchantReference, String token, String customerId, String chain);
	
	/**
	 * Used when communicating with Multi-Bax terminals. 
   * @param multiBaxNumber
	 */
	public void setMultiBaxNumber(String multiBaxNumber);

  /**
   * Declares the same listener and connection failures as setManualCardData and
   * setEncryptedPaymentData, plus TerminalInBankModeException, so it applies only in local mode
   * with a listener set.
   */
  public void resetCardData() throws NoListenerRegisteredException, ComNotInitialisedException , 
      TerminalInBankModeException;
  
  /**
   * The options are a 64-bit bit mask. Because this may throw ComAlreadyInitialisedException, it
   * has to be called before open. OperationNotSupportedException lets an implementation refuse it
   * outright.
   */
  public void setOptConfig(long optBitwiseConfig) throws ComAlreadyInitialisedException, OperationNotSupportedException;
}
