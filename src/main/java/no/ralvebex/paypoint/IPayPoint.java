package no.ralvebex.paypoint;

import javax.naming.OperationNotSupportedException;

/**
 * Interface specification for how a specific implementation of PayPoint
 * should be supported.
 *
 */
public interface IPayPoint
{
	/**
	 * Cancels an outstanding transaction request.
	 * Does <i>not</i> set PayPoint to <i>signal offline</i>, it only cancels the pending request.
	 * 
	 * @throws <code>NoListenerRegisteredException</code> if no listener is attached to the PayPoint instance.
	 * @throws <code>TerminalInLocalModeException</code> if the terminal is in local mode, and no host data is available
	 */
	public void cancelRequest() throws NoListenerRegisteredException, TerminalInLocalModeException;

	/**
	 * Command used from EFT when having an open polling thread, after the onReceiveEftMessage-event occurrence.
	 * This command is used if an incoming message to the ECR is accepted, and should thus be executed.
	 * Does <i>not</i> set PayPoint to <i>signal offline</i>, it only confirms that the event was received.
	 * 
	 * @throws <code>NoListenerRegisteredException</code> if no listener is attached to the PayPoint instance.
	 * @throws <code>ComNotInitialisedException</code> if the underlying socket hasn't been connected.
	 * @throws <code>TerminalInLocalModeException</code> if the terminal is in local mode, and no host data is available
	 */
	public void confirmRequest() throws NoListenerRegisteredException, ComNotInitialisedException, TerminalInLocalModeException;

	/**
	 * Resets the stored manually entered card data, and is also used if the warnBadCardRetry() function has been called
	 * and the cashier wants to try entering the card data once more.
	 * Does <i>not</i> set MultiBax to <i>signal offline</i>, it only resets the card data that is stored in PayPoint.
	 *
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if the underlying socket hasn't been connected.
	 * @throws TerminalInBankModeException is thrown if the PayPoint instance is in bank mode.
	 */
	public void resetCardData() throws NoListenerRegisteredException, ComNotInitialisedException, TerminalInBankModeException;

	/**
	 * Closes the communication lines to the EFT unit, and performs cleanup.
	 * Sets PayPoint to <i>signal offline</i>.
	 *
	 * @throws TerminalInBankModeException is thrown if the PayPoint instance is in bank mode.
	 * 
	 * @see #open(String, String)
	 */
	public void close() throws TerminalInBankModeException;

	/**
	 * Returns whether a PayPoint-listener has been attached to the PayPoint instance or not.
	 * Used locally to verify that the object isn't null before accessing it.
	 * 
	 * @return <code>true</code> when a listener is attached, <code>false</code> otherwise
	 */
	public boolean hasListener();
	

	/**
	 * Returns  whether PayPoint is in bankserver mode or not.
	 * 
	 * @return <code>true</code> if MultiBax has host data available, <code>false</code> otherwise
	 */
	public boolean isInBankMode();
	
	
	/**
	 * Returns whether the underlying socket is open and the class is ready to communicate with the EFT unit.
	 * 
	 * @return <code>true</code> if the underlying socket is open and ready to communicate.
	 * 		   <code>false</code> otherwise.
	 */
	public boolean isOpen();
	
	/**
	 * Opens the communication lines to the Multibax unit, using the given local IP and
	 * range of ports to bind to.
	 *
	 * @param multiBaxIp - The IP of the Multibax EFT unit. Must be of length (0 ≤ length ≤ 15)
	 * @param multiBaxPort - The port that the Multibax unit is polling on
	 * @param localIp - The local IP for binding to set up a socket to the unit.
	 * @param localPort - The port range to bind to, to create the outgoing socket.
	 * 		Typical values are <code>5000</code> - <code>6000</code>, but can be set as low as <code>1024</code>.
	 * 
	 * @throws <code>ComAlreadyInitialisedException</code> if a connection to the EFT unit is already configured
	 * @throws <code>ComNotInitialisedException</code> if a connectio to the EFT unit could not be established
	 * @throws <code>IllegalIpAddressException</code> if an illegal IP-address string is provided to the function
	 */
	public void open(String multiBaxIp, int multiBaxPort, String localIp, int localPort)
	throws IllegalAppVersionException, ComAlreadyInitialisedException, ComNotInitialisedException, IllegalIpAddressException;
	
	/**
	 * Opens the communication lines to the Multibax unit.
	 *
	 * @param multiBaxIp The IP of the Multibax EFT unit. Must be of length (0 ≤ length ≤ 15)
	 * @param programName Name of program
	 * 
     * @throws IllegalAppVersionException is thrown if the programName does not match the required format
     * @throws ComAlreadyInitialisedException is thrown if a connection to the EFT unit is already configured.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit could not be established.
	 * @throws IllegalIpAddressException is thrown if an illegal IP-address string is provided to the function.
	 * 
	 * @see #open(String, int, String, int)
	 * @see #close()
	 */
	public void open(String multiBaxIp, String programName)
	throws IllegalAppVersionException, ComAlreadyInitialisedException, ComNotInitialisedException, IllegalIpAddressException;

	/**
	 * Unregisters an PayPointListener from PayPoint, or more specifically, removes the reference to the listener from
	 * this class.
	 *
	 * @throws TerminalInBankModeException is thrown if the PayPoint instance is in bank mode.
	 * 
	 * @see #setPayPointListener(PayPointListener)
	 */
	public void removePayPointListener() throws TerminalInBankModeException;
	
	/**
	 * Starts transaction process for sending  the Cashier Id data to the next xml <cashier_id> found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 * 
	 *  @param cashierId The string data to send, corresponding to the xml tags.
	 *        	Input string data must be of length (0 ≤ length).
	 *        
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 */
	public void setCashierId(String cashierId) throws ComNotInitialisedException, TerminalInBankModeException;
	/**
	 *Starts transaction process for sending  the ECR id data to the next xml <ecr_id> found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 *
	 * @param ecrId The string data to send, corresponding to the xml tags.
	 * 		Input string data must be of length (0 ≤ length).
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 */
	public void setEcrId(String ecrId) throws ComNotInitialisedException, TerminalInBankModeException;

	/**
	 * Starts transaction process for sending  the ECR language data to the next xml <ecr_language> found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 * 
	 * @param ecrLanguage The string data to send, corresponding to the xml tags. Possible values are:<br/>
	 *   PayPoint.LANG_NOR<br/>
	 *   PayPoint.LANG_ENG<br/>
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 */
	public void setEcrLanguage(int ecrLanguage) throws ComNotInitialisedException, TerminalInBankModeException;

	/**
	 * Starts transaction process for sending  the ECR receipt number data to the next xml <ecr_reguidenum> found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 * 
	 * @param receiptNum The string data to send, corresponding to the xml tags.
	 * 		Input string data must be of length (0 ≤ length ≤ 32).
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 * @throws IllegalInputFormatException is thrown if the input string data is illegal.
	 */
	public void setEcrReceiptNum(String receiptNum) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;

	/**
	 * Starts transaction process for sending  the ECR transaction id data to the next xml <ecr_transid> found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 * 
	 * @param ecrTransid The string data to send, corresponding to the xml tags.
	 * 		Input string data must be of length (0 ≤ length ≤ 19).
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 * @throws IllegalInputFormatException is thrown if the input string data is illegal.
	 */
	public void setEcrTransactionId(int ecrTransid) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;

	/**
	 * Sets manually entered card data (BIN-CC). Only used when enterCardData()-event has been received,
	 * and needs a response from the cashier.
	 * 
	 * @param cardData - The card data to be sent to the EFT unit.
	 * 		Data must be of length (0 ≤ length ≤ 60)
	 * 
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if the underlying socket hasn't been connected.
	 * @throws IllegalCardDataException is thrown if the card data is not of length (0 ≤ length ≤ 60) or contains
	 * 		non-accepted characters.
	 */
	public void setManualCardData(String cardData) throws NoListenerRegisteredException, ComNotInitialisedException, IllegalCardDataException;
	
	/**
	 * Sets encrypted data used for payment. Only used when an encryptedDataRequest-event has been
	 * received from the EFT unit, and needs a response from the cashier.
	 * 
	 * @param keyId - The Key ID that is used to send the data to the EFT.
	 * 		Data must be of length (0 ≤ length ≤ 20)
	 * @param encryptedData - The data that makes out the card payload.
	 * 		Data must be of length (0 ≤ length ≤ 1024)
	 * 
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if the underlying socket hasn't been connected.
	 * @throws IllegalEncryptedDataException is thrown if either the key ID or the encrypted data is of incorrect length.
	 */
	public void setEncryptedPaymentData(String keyId,byte[] encryptedData) throws NoListenerRegisteredException, ComNotInitialisedException, IllegalEncryptedDataException;

	/**
	 * Registers a PayPointListener to the PayPoint-instance.
	 * 
	 * @param payPointListener - The listener that is meant to listen to the PayPoint broadcasting.
	 * 
	 * @throws TerminalInBankModeException is thrown if the PayPoint instance is in bank mode.
	 * 
	 * @see #removePayPointListener()
	 */
	public void setPayPointListener(PayPointListener payPointListener) throws TerminalInBankModeException;

	/**
	 * Starts transaction process for sending the first xml (<result />) found in the Host Xml stored in MultiBax.
	 * Also works in offline mode.
	 * 
	 * @param transactionData - The string data to send, corresponding to the xml tags.
	 * 		Data must be of length (0 ≤ length).
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 * @throws IllegalInputFormatException is thrown if the input string data is illegal.
	 */
	public void setTransactionData(String transactionData) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;
	
	/**
	 * Starts transaction process for sending transaction data related to a specific terminal ID.
	 * Also works in offline mode.
	 * 
	 * @param transactionData The string data to send, corresponding to the xml tags.
	 *        Input string data must be of length (0 ≤ length).
	 * @param terminalID The terminal ID number to be sent along with the string data.
	 *        Integer input must be larger than 0
	 *        
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 */
	public void setTransactionData(String transactionData, int terminalID) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;

	/**
	 * Starts transaction process for sending admin data related to a specific terminal ID number.
	 * Also works in offline mode.
	 * 
	 * @param adminData The string data to send, corresponding to the xml tags.
	 *        Input string data must be of length (0 ≤ length).
	 * @param terminalID The terminal ID number to be sent along with the string data.
	 *        Integer input must be larger than 0
	 *        
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode, in which case no transaction ID can be set.
	 */
	public void setAdminData(String adminData, int terminalID) throws ComNotInitialisedException, TerminalInBankModeException, IllegalInputFormatException;

	/**
	 * Command to start for example M1 admin commands.
	 * Can also be used to send TIID.
	 * 
	 * @param multibaxMode The mode to start the Multibax EFT unit in, used for iCT250 terminals.
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws TerminalInBankModeException is thrown if the Multibax EFT unit is in bank host mode.
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws TerminalInLocalModeException if the terminal is in local mode, and no host data is available
	 */
	public void startAdmin(int multibaxMode) throws TerminalInBankModeException, NoListenerRegisteredException, ComNotInitialisedException, TerminalInLocalModeException;
	
	/**
	 * Starts transaction process for sending data to the terminal identified in terminaltype. This input is optional when
	 * using iCT250.
	 * Used for sending data to an EOD-P unit, if such are connected.
	 * Also works in offline mode.
	 * 
	 * @param terminalType - Type/ID of the terminal to send data to.
	 * 		Input must be of length (0 ≤ terminaltype ≤ 999).
	 * @param termBuffer - A buffer containing the data that is to be sent.
	 * 		Might be used for iCT250 to fill in Swedish C-blank data.
	 * @param termBufferLen - Data length.
	 * @param multibaxMode - The mode to start the Multibax EFT in, used for iCT250 terminals.
	 * 
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 */
	public void startTerminalDataSend(int terminalType, byte [] termBuffer, int termBufferLen, int multibaxMode) throws NoListenerRegisteredException, ComNotInitialisedException;
	
	/**
	 *  Starts system/hardware test.
	 * 
	 * @throws TerminalInBankModeException is thrown if MultiBax has been initiated in bank host mode
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 */
	public void startTestCom() throws TerminalInBankModeException, NoListenerRegisteredException, ComNotInitialisedException;

	/**
	 * Starts transaction process.
	 * Also works in offline mode.
	 * 
	 * @param transactionCode - Code of transaction to be made
	 *       valid codes are:
	 *       <ul>
	 *       <li>Open End:
	 *       <ul>
	 *       <li><code>'U'</code> Credit purchase
	 *       <li><code>'G'</code> Load/Request
	 *       <li><code>'W'</code> Withdraw
	 *       <li><code>'C'</code> Credit response
	 *       <li><code>'D'</code> Debit
	 *       <li><code>'S'</code> Gift card sale
	 *       <li><code>'O'</code> Giftcard deposit
	 *       </ul>
	 *       <li>Closed End:
	 *       <ul>
	 *       <li><code>'R'</code> Giftcard redemption
	 *       <li><code>'r'</code> Credit deposit adjustment or deposit (return)
	 *       <li><code>'d'</code> Debit adjustment or withdraw
	 *       <li><code>'s'</code> Giftcard return
	 *       <li><code>'o'</code> Giftcard sale adjustment
	 *       </ul>
	 *       <li>Revert:
	 *       <ul>
	 *       <li><code>'V'</code> Revert
	 *       </ul>
	 *       <li>Repeat:
	 *       <ul>
	 *       <li><code>'N'</code> Repeat
	 *       </ul>
	 *       </ul>
	 *       
	 * @param transactionAmount - Amount of the transaction.
	 *        Integer input must be larger than 0.
	 *       
	 * @param transactionNumber - Number/ID of the transaction.
	 *        Integer input must be larger than 0.
	 *       
	 * @param requestPrintout - Whether the terminal should request printout or not.
	 * 		[0x30] -> Printout not requested
	 *      [0x31] -> Printout requested
	 * 
	 * @param multibaxMode - The mode to start the Multibax EFT unit in, used for iCT250 terminals.
	 * 
	 * @param transactionId - Used with transactionCode 26 ("Z"), to specify transaction type:
	 *                        | 00x - Single payment
	 *                        | 01x - ROG Basic
	 *                        
	 * @throws IllegalAmountException is thrown if the transaction amount is under 0.
	 * @throws UnknownModeException is thrown if the selected mode is unknown.
	 * @throws TerminalInBankModeException is thrown if MultiBax has been initiated in bank host mode
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws UnknownTransactionCodeException is thrown if the transaction code is unknown.
	 */
	public void startTransaction(byte transactionCode,int transactionAmount,int transactionNumber, byte requestPrintout, int multibaxMode, int transactionId)throws UnknownTransactionCodeException, TerminalInBankModeException, NoListenerRegisteredException, IllegalAmountException, ComNotInitialisedException, UnknownModeException;

	/**
	 * Starts transaction process.
	 * Also works in offline mode.
	 * 
	 * @param transactionCode - Code of transaction to be made
	 *       valid codes are:
	 *       <ul>
	 *       <li>Open End:
	 *       <ul>
	 *       <li><code>'U'</code> Credit purchase
	 *       <li><code>'G'</code> Load/Request
	 *       <li><code>'W'</code> Withdraw
	 *       <li><code>'C'</code> Credit response
	 *       <li><code>'D'</code> Debit
	 *       <li><code>'S'</code> Gift card sale
	 *       <li><code>'O'</code> Giftcard deposit
	 *       </ul>
	 *       <li>Closed End:
	 *       <ul>
	 *       <li><code>'R'</code> Giftcard redemption
	 *       <li><code>'r'</code> Credit deposit adjustment or deposit (return)
	 *       <li><code>'d'</code> Debit adjustment or withdraw
	 *       <li><code>'s'</code> Giftcard return
	 *       <li><code>'o'</code> Giftcard sale adjustment
	 *       </ul>
	 *       <li>Revert:
	 *       <ul>
	 *       <li><code>'V'</code> Revert
	 *       </ul>
	 *       <li>Repeat:
	 *       <ul>
	 *       <li><code>'N'</code> Repeat
	 *       </ul>
	 *       </ul>
	 *       
	 * @param transactionAmount - Amount of the transaction.
	 *        Integer input must be larger than 0.
	 *        
	 * @param transactionNumber - Number/ID of the transaction.
	 *        Integer input must be larger than 0.
	 * 
	 * @param requestPrintout - Whether the terminal should request printout or not.
	 * 		[0x30] -> Printout not requested
	 *      [0x31] -> Printout requested
	 *      
	 * @param multibaxMode - The mode to start the Multibax EFT unit in, used for iCT250 terminals.
	 * 
	 * @throws IllegalAmountException is thrown if the transaction amount is under 0.
	 * @throws UnknownModeException is thrown if the selected mode is unknown.
	 * @throws TerminalInBankModeException is thrown if MultiBax has been initiated in bank host mode
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws UnknownTransactionCodeException is thrown if the transaction code is unknown.
	 */
	public void startTransaction(byte transactionCode,int transactionAmount,int transactionNumber,byte requestPrintout, int multibaxMode)throws UnknownTransactionCodeException, TerminalInBankModeException, NoListenerRegisteredException, IllegalAmountException, ComNotInitialisedException, UnknownModeException;
	/**
	 * Starts transaction process.
	 * Also works in offline mode.
	 * 
	 * @param transactionCode - Code of transaction to be made
	 *       valid codes are:
	 *       <ul>
	 *       <li>Open End:
	 *       <ul>
	 *       <li><code>'U'</code> Credit purchase
	 *       <li><code>'G'</code> Load/Request
	 *       <li><code>'W'</code> Withdraw
	 *       <li><code>'C'</code> Credit response
	 *       <li><code>'D'</code> Debit
	 *       <li><code>'S'</code> Gift card sale
	 *       <li><code>'O'</code> Giftcard deposit
	 *       </ul>
	 *       <li>Closed End:
	 *       <ul>
	 *       <li><code>'R'</code> Giftcard redemption
	 *       <li><code>'r'</code> Credit deposit adjustment or deposit (return)
	 *       <li><code>'d'</code> Debit adjustment or withdraw
	 *       <li><code>'s'</code> Giftcard return
	 *       <li><code>'o'</code> Giftcard sale adjustment
	 *       </ul>
	 *       <li>Revert:
	 *       <ul>
	 *       <li><code>'V'</code> Revert
	 *       </ul>
	 *       <li>Repeat:
	 *       <ul>
	 *       <li><code>'N'</code> Repeat
	 *       </ul>
	 *       </ul>
	 *       
	 * @param transactionAmount - Amount of the transaction.
	 *        Integer input must be larger than 0.
	 *        
	 * @param transactionNumber - Number/ID of the transaction.
	 *        Integer input must be larger than 0.
	 * 
	 * @param requestPrintout - Whether the terminal should request printout or not.
	 * 		[0x30] -> Printout not requested
	 *      [0x31] -> Printout requested
	 *        
	 * @throws IllegalAmountException is thrown if the transaction amount is under 0.
	 * @throws UnknownModeException is thrown if the selected mode is unknown.
	 * @throws TerminalInBankModeException is thrown if MultiBax has been initiated in bank host mode
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws UnknownTransactionCodeException is thrown if the transaction code is unknown.
	 */
	public void startTransaction(byte transactionCode,int transactionAmount,int transactionNumber,byte requestPrintout)throws UnknownTransactionCodeException, TerminalInBankModeException, NoListenerRegisteredException, IllegalAmountException, ComNotInitialisedException, UnknownModeException;
	
	/**
	 * Creates a tokenization request that is used by startTransaction to
	 * tokenize the card data.
	 * Use together with setTransactionData to verify that the card is correct.
	 * If setTransactionData verifies correctly, you can use createToken
	 * with the card data to generate the token.
	 * 
	 * @param baxNumber The BAX number to use to generate the token.
	 * @param expireDate MMyy formatted string containing the
	 * 		  expiry date of the card to be tokenized.
	 * @param merchantId The merchant number to use to generate the token.
	 * @param sequenceNumber The Card Sequence Number (CSN) is a special
	 * 		  number used by VISA and MasterCard to distinguish 
	 * 		  different cards that are assigned to the same card
	 *        account number.
	 * @return The tokenization request.<br/>
	 *         <ul>
	 *         <li>SE: OK</li>
	 *         <li>ND: OK</li>
	 *         <li>FI: OK</li>
	 *         <li>DK: OK</li>
	 *         </ul> 
	 */
	public String createTokenRequest(String baxNumber, String expireDate,
			String merchantId, String sequenceNumber);

	/**
	 * Creates a tokenization string that consists of a tokenized card number.
	 * Used together with createTokenRequest and setTransactionData to read,
	 * verify and tokenize card numbers. Remember to call setTransactionData
	 * with the <return></return> xml field from createTokenRequest as the parameter.
	 * @param baxNumber The BAX number to use to generate the token.
	 * @param expireDate MMyy formatted string containing the
	 * 		  expiry date of the card to be tokenized.
	 * @param merchantId The merchant number to use to generate the token.
	 * @param authorization The response from the payment host.<br/>
	 *        <ul>
	 *        <li>SE: OK</li>
	 *        <li>ND: OK (must contain the trans_timedate field)</li>
	 *        <li>FI: OK (must contain the trans_timedate field)</li>
	 *        <li>DK: OK (must contain the trans_timedate field)</li>
	 *        </ul> 
	 * @param sequenceNumber The Card Sequence Number (CSN) is a special
	 *        number used by VISA and MasterCard to distinguish 
	 *        different cards that are assigned to the same card
	 *        account number.<br/>
	 *        <ul>
	 *        <li>SE: OK</li>
	 *        <li>ND: OK</li>
	 *        <li>FI: Should be set to "" if not available</li>
	 *        <li>DK: OK</li>
	 *        </ul> 
	 * @param formatType The format type used for tokenization.<br/>
	 *        <ul>
	 *        <li>SE: OK</li>
	 *        <li>ND: OK</li>
	 *        <li>FI: OK (default value)</li>
	 *        <li>DK: OK</li>
	 *        </ul> 
	 * @param extraformat Additional format information for tokenization.
	 * @return A string on the form
	 *         <code>MsgCst.TOKEN_FORMAT_TYPE_TAG < withParams
	 *         variables={TokenFormatType.FORMAT_TYPE_TAG =
	 *         <i>formatType</i> },
	 *         TokenFormatType.TOKEN_TAG=<i>tokenizedCardNumber</i>/>
	 *         </code><br/>
	 *         <ul> <li><code>RC:<i>tokenizedCardNumber</i></code>
	 *         if tokenization success<br/> </li> <li>
	 *         <code>RC:<i>-1</i></code> if authorization
	 *         response is not correctly formatted<br/> </li>
	 *         <li> <code>RC:<i>-1</i></code> if
	 *         timeDate is not found in authorization
	 *         response<br/> </li> <li>
	 *         <code>RC:<i>-1</i></code> if unmanaged
	 *         exception occurs when tokenization<br/> </li> </ul>
	 */
	public String createToken(String baxNumber, String expireDate,
			String merchantId, String sequenceNumber, String authorization,
			String formatType, String extraformat);

	/**
	 * Sets the id of the MultiBAX-terminal. Must be called before open(), as
	 * the id is a parameter of open().
	 * 
	 * @param baxNumber The BAX number to set.
	 */
	public void setMultiBaxNumber(String baxNumber);
	
	/**
	 * Sets the OPT configuration to be used
	 * 
	 * @param configuration The configuration to set.
	 * @throws ComAlreadyInitialisedException if a connection to the EFT unit is already configured
	 * @throws OperationNotSupportedException if the implementation does not support OPT configuration
	 */
	public void setOptConfig(long configuration) throws ComAlreadyInitialisedException, OperationNotSupportedException;

	/**
	 * Command to start a VAS payment.
	 * 
	 * @param vasProvider The VAS provider.
	 * @param vasData The VAS data to send.
	 * @param vasAmount The amount of the VAS payment.
	 * @param transactionId The transaction ID.
	 * @param multibaxMode The mode to start the Multibax EFT unit in.
	 * @param lastUser Data identifying the last user.
	 * @throws ComNotInitialisedException is thrown if a connection to the EFT unit has not been created yet.
	 * @throws NoListenerRegisteredException is thrown if no listener is attached to the PayPoint instance.
	 * @throws TerminalInBankModeException is thrown if MultiBax is in bank host mode.
	 * @throws IllegalInputFormatException is thrown if the input data is illegal.
	 */
	public void startVAS(String vasProvider, String vasData, int vasAmount,
			int transactionId, int multibaxMode, byte[] lastUser)
			throws ComNotInitialisedException, NoListenerRegisteredException,
			TerminalInBankModeException, IllegalInputFormatException;

}
