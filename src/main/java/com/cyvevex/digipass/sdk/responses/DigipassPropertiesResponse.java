package com.cyvevex.digipass.sdk.responses;

/**
 * Properties of the <b>DIGIPASS</b>.
 * <p>
 * <b>NOTE:</b> This class does not contain the properties of the virtual
 * <b>DIGIPASS</b>.</p>
 * <ul>
 * <li><code>Boolean</code> fields are set to <code>true</code> if the condition
 * is satisfied. For example, <code>isPasswordMandatory() == false</code> if no
 * password is mandatory.</li>
 * <li>Fields of type <code>byte</code> /<code>byte[]</code> require some
 * processing to be usable.</li>
 * <li><code>long utcTime</code> is set to 0 if the <b>DIGIPASS</b> has not been
 * initialized with the current time.</li>
 * </ul>
 *
 */
public class DigipassPropertiesResponse extends DigipassResponse {
	/** DPX version */
	private byte version;
	/** DIGIPASS status */
	private byte status;
	/** DIGIPASS serial Number */
	private String serialNumber;
	/** Whether a password is mandatory. */
	private boolean passwordMandatory;
	/** Whether a password is required to use the DIGIPASS. */
	private boolean passwordProtected;
	/** Minimal length of a password */
	private int passwordMinLength;
	/** Maximal length of a password */
	private int passwordMaxLength;

	/** Indicates if the weak password checking is activated. */
	private boolean weakPasswordControl;
	/**
	 * 2 bits Control of the length and character strength of the
	 * <code>password</code>. <br/>
	 * | b1 | b2 | |----|----| Control of length | | | 0 | 0 | No check | | | 0 |
	 * 1 | Fixed length | | | 1 | 0 | Minimum length | | | 1 | 1 | Minimum and
	 * maximum length | Control of character strength | 0 | No check | 1
	 * Activated |
	 */
	private byte passwordCheckLevel;
	/**
	 * Specifies that, when the PIN exhaustion is reached, if the Fatal mode has
	 * to be reached or not.<br/>
	 * When <code>true</code>, the <b>DIGIPASS</b> is at exhaustion, nothing can
	 * be done.
	 */
	private boolean penaltyResetAction;
	/** Activation code mode - PIN protection. */
	private byte passwordFatal;
	/**
	 * Specifies the value of the Activation code.
	 */
	private byte passwordFatalCounter;
	/**
	 * Activation code mode - DIGIPASS reactivation
	 */
	private byte reactivationFatal;

	/**
	 * Specifies the maximal number of times the <code>reactivationFatal</code>
	 * can be set.
	 */
	private byte reactivationFatalCounter;
	/**
	 * Specifies if token derivation is supported (
	 * <code>true == supported</code>).
	 */
	private boolean tokenDerivationSupported;
	/** Specifies if the <b>DIGIPASS</b> is in high security mode. */
	private boolean highSecurity;

	/**
	 * Specifies if the <b>DP Plus</b> is in high security mode (
	 * <code>true == supported</code>). <br/>
	 * <b>NOTE:</b> this value has no meaning for a <b>DP Series 4</b> or
	 * <b>DPX</b>.
	 */
	private boolean dpPlusHighSecurity;
	/**
	 * Activation code format:
	 * <ul>
	 * <li><code>true</code> = hexadecimal,</li>
	 * <li><code>false</code> = decimal</li>
	 * </ul>
	 *
	 */
	private boolean activationCodeFormatHexa;

	/**
	 * Specifies if the <b>DIGIPASS</b> has been personalized with a checksum or
	 * not. The activation code can be :
	 * <ul>
	 * <li>8 hexadecimal digits without CRC</li>
	 * <li>9 hexadecimal digits with CRC</li>
	 * <li>8 decimal digits without CRC</li>
	 * <li>9 decimal digits with CRC</li>
	 * </ul>
	 *
	 */
	private boolean useChecksumForActivationCode;
	/** List of application in the <b>DIGIPASS</b>. */
	private Application[] applications;

	/** UTC Time, computed from midnight January 1 1970, in seconds. */
	private long utcTime;
	/** DIGIPASS custom key to encrypt internal data */
	private byte[] masterKey;
	/** Number of iteration to derive secrets, set on batch personalization */
	private int iterationNumber;
	/** Cost of iteration for client device */
	private byte iterationPower;
	/** Whether secrets are derived based on static vector */
	private boolean useSecretDerivation;
	/**
	 * Storage version - Represents the version of the DIGIPASS storage
	 * system.
	 */
	private byte storageVersion;
	/**
	 * DIGIPASS PIN version - Represents the version of the password's
	 * encryption method.
	 */
	private byte pinVersion;
	/** Creation version */
	private byte creationVersion;
	/** Returns true if token derivation is activated. */
	private boolean tokenDerivationActivated;

	/** Return true if password derivation is activated. */
	private boolean passwordDerivationActivated;

	/**
	 * Read and written only through isMultiDeviceActivationEnabled and
	 * setMultiDeviceActivationEnabled; false until set.
	 */
	private boolean multiDeviceActivationEnabled;
	
	/** Application used for activation in standalone mode */
	private Application activationCryptoApplication;

	/**
	 * Per its getter's doc, the number of bits taken from the server activation device ID. Stored
	 * as a signed byte.
	 */
	private byte deviceIdBitsNumber;
	
	/**
	 * Holds whatever byte the producer sets; this class gives the value no meaning and does not
	 * check it.
	 */
	private byte deviceType;
	/**
	 * Plain stored byte with no range check; it is 0 until setSequenceNumber is called.
	 */
	private byte sequenceNumber;
	/**
	 * Plain stored byte with no range check; it is 0 until setPayloadKeyType is called.
	 */
	private byte payloadKeyType;
	/**
	 * false until setSecureChannelEnabled is called; nothing in this class derives it from other
	 * fields.
	 */
	private boolean secureChannelEnabled;
	/**
	 * Creates an instance of <code>DigipassPropertiesResponse</code>.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 */
	public DigipassPropertiesResponse(int returnCode) {
		// Only the return code is set. Every property keeps its Java default (0, false or null)
		// until its setter runs.
		super(returnCode);
	}

	/**
	 * Creates an instance of <code>DigipassPropertiesResponse</code> with an
	 * internal cause.
	 *
	 * @param returnCode
	 *            Result of the operation.
	 * @param cause
	 *            Internal cause of the error.
	 */
	public DigipassPropertiesResponse(int returnCode, Throwable cause) {
		// Failure path: the cause is kept and all properties stay at their defaults, so callers
		// should check the return code before reading them.
		super(returnCode, cause);
	}

	/**
	 * Gets the DIGIPASS status.
	 *
	 * @return The DIGIPASS status.
	 */
	public byte getStatus() {
		// This is a byte, whereas GenericResponse.getStatus returns an int. Values at or above
		// 0x80 come back negative unless masked with 0xFF.
		return status;
	}

	/**
	 * Sets the DIGIPASS status
	 *
	 * @param status
	 *            The DIGIPASS status.
	 */
	public void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * Gets the DIGIPASS serial number.
	 *
	 * @return The DIGIPASS serial number.
	 */
	public String getSerialNumber() {
		// null if setSerialNumber was never called, for example on an error response.
		return serialNumber;
	}

	/**
	 * Sets the DIGIPASS serial number
	 *
	 * @param serialNumber
	 *            The DIGIPASS serial number.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Check if the PIN is enabled.
	 *
	 * @return True if the PIN is enabled.
	 */
	public boolean isPasswordEnabled() {
		// Returns the same field as isPasswordMandatory.
		return passwordMandatory;
	}

	/**
	 * Is a password mandatory.
	 *
	 * @return true if the password is mandatory, false otherwise.
	 */
	public boolean isPasswordMandatory() {
		// Backed by passwordMandatory, which is also what isPasswordEnabled returns.
		return passwordMandatory;
	}

	/**
	 * Sets if the password is mandatory.
	 *
	 * @param passwordMandatory
	 *            indicates if the password is mandatory.
	 */
	public void setPasswordMandatory(boolean passwordMandatory) {
		// This also changes the value reported by isPasswordEnabled, since both read this field.
		this.passwordMandatory = passwordMandatory;
	}

	/**
	 * Is a password required to use the DIGIPASS.
	 *
	 * @return true if the password is required, false otherwise.
	 */
	public boolean isPasswordProtected() {
		// Independent of passwordMandatory; the two flags are set separately.
		return passwordProtected;
	}

	/**
	 * Sets if the password is required to use the DIGIPASS.
	 *
	 * @param passwordProtected
	 *            indicates if the password is required.
	 */
	public void setPasswordProtected(boolean passwordProtected) {
		// Stored as given, with no consistency check against passwordMandatory.
		this.passwordProtected = passwordProtected;
	}

	/**
	 * Gets the minimal length of the password.
	 *
	 * @return The minimal length of the password.
	 */
	public int getPasswordMinLength() {
		// Plain int with no check against passwordMaxLength; the two values are set independently.
		return passwordMinLength;
	}

	/**
	 * Sets the minimal length of the password.
	 *
	 * @param passwordMinLength
	 *            the minimal length of the password.
	 */
	public void setPasswordMinLength(int passwordMinLength) {
		// Stored without validation; nothing here enforces min <= max.
		this.passwordMinLength = passwordMinLength;
	}

	/**
	 * To retrieve the password check level.
	 *
	 * The control of the length and character strength of the password has 2
	 * bits :
	 * <table border="1">
	 * <tr>
	 * <td></td>
	 * <td>
	 * <table border="1">
	 * <tr>
	 * <td> b1 </td>
	 * <td> b2 </td>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>0</td>
	 * <td>No check</td>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>1</td>
	 * <td>Fix length</td>
	 * </tr>
	 * <tr>
	 * <td>1</td>
	 * <td>0</td>
	 * <td>Minimal length</td>
	 * </tr>
	 * <tr>
	 * <td>1</td>
	 * <td>1</td>
	 * <td>Minimal and maximal length</td>
	 * </tr>
	 * </table>
	 * </td>
	 * </tr>
	 * <tr>
	 * <td>
	 * <table border="1">
	 * <tr>
	 * <td> b3 </td>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * </tr>
	 * <tr>
	 * <td>1</td>
	 * </tr>
	 * </table>
	 * </td>
	 * <td>Control of the character strength
	 * <table border="1">
	 * <tr>
	 * <td>No check</td>
	 * </tr>
	 * <tr>
	 * <td>Activated</td>
	 * </tr>
	 * </table>
	 * </td>
	 * </tr>
	 *
	 * @return the password check level
	 */
	public byte getPasswordCheckLevel() {
		// The bits are packed in a byte. Callers must mask out b1/b2 (length control) and b3
		// (strength control) themselves, as described in the table above.
		return passwordCheckLevel;
	}

	/**
	 * Sets the password check level.
	 *
	 * @param passwordCheckLevel
	 *            the password check level
	 * @see #getPasswordCheckLevel()
	 */
	public void setPasswordCheckLevel(byte passwordCheckLevel) {
		// Stored as a raw byte; no bit pattern is validated here.
		this.passwordCheckLevel = passwordCheckLevel;
	}

	/**
	 * Specifies that, when the PIN exhaustion is reached, if the Fatal mode has
	 * to be reached or not. When <code>true</code>, the <b>DIGIPASS</b> is at
	 * exhaustion, nothing can be done.
	 *
	 * @return if the Fatal mode has to be reached
	 */
	public boolean isPenaltyResetAction() {
		// Default false when the response was built without setting it.
		return penaltyResetAction;
	}

	/**
	 * Sets if the Fatal mode has to be reached.
	 *
	 * @param penaltyResetAction
	 *            if the Fatal mode has to be reached
	 */
	public void setPenaltyResetAction(boolean penaltyResetAction) {
		// Stored as given.
		this.penaltyResetAction = penaltyResetAction;
	}

	/**
	 * Checks if the weak password checking is activated.
	 *
	 * @return if the weak password checking is activated
	 */
	public boolean isWeakPasswordControl() {
		// Separate from bit b3 of passwordCheckLevel; both are set independently, and this class
		// does not keep them in sync.
		return weakPasswordControl;
	}

	/**
	 * Sets if the weak password checking is activated.
	 *
	 * @param weakPasswordControl
	 *            is the weak password checking is activated
	 */
	public void setWeakPasswordControl(boolean weakPasswordControl) {
		// Stored as given, with no link to passwordCheckLevel.
		this.weakPasswordControl = weakPasswordControl;
	}

	/**
	 * Gets the password mode.
	 *
	 * @return the password mode
	 */
	public byte getPasswordFatal() {
		// Raw mode byte; its meaning is not decoded here.
		return passwordFatal;
	}

	/**
	 * Sets the password mode
	 *
	 * @param passwordFatal
	 *            the password mode
	 */
	public void setPasswordFatal(byte passwordFatal) {
		// Stored as given.
		this.passwordFatal = passwordFatal;
	}

	/**
	 * Gets the password value.
	 *
	 * @return the password value
	 */
	public byte getPasswordFatalCounter() {
		// Signed byte: counters above 127 read as negative unless masked with 0xFF.
		return passwordFatalCounter;
	}

	/**
	 * Sets the password value.
	 *
	 * @param passwordFatalCounter
	 *            the password value
	 */
	public void setPasswordFatalCounter(byte passwordFatalCounter) {
		// Stored without a range check.
		this.passwordFatalCounter = passwordFatalCounter;
	}

	/**
	 * Gets the reactivation mode.
	 *
	 * @return the reactivation mode
	 */
	public byte getReactivationFatal() {
		// Raw mode byte; pairs with reactivationFatalCounter.
		return reactivationFatal;
	}

	/**
	 * Sets the reactivation mode.
	 *
	 * @param reactivationFatal
	 *            the reactivation mode.
	 */
	public void setReactivationFatal(byte reactivationFatal) {
		// Stored as given.
		this.reactivationFatal = reactivationFatal;
	}

	/**
	 * Gets the reactivation value. This amount of time a <b>DIGIPASS</b> could
	 * have been reactivated with <code>reactivationFatal</code> set.
	 *
	 * @return the reactivation value.
	 */
	public byte getReactivationFatalCounter() {
		// Signed byte: mask with 0xFF for values above 127.
		return reactivationFatalCounter;
	}

	/**
	 * Sets the reactivation value.
	 *
	 * @param reactivationFatalCounter
	 *            the reactivation value.
	 */
	public void setReactivationFatalCounter(byte reactivationFatalCounter) {
		// Stored without a range check.
		this.reactivationFatalCounter = reactivationFatalCounter;
	}

	/**
	 * Determines if token derivation is supported.
	 *
	 * @return <code>false</code> if token derivation is not supported.
	 */
	public boolean isTokenDerivationSupported() {
		// Supported is separate from activated; see isTokenDerivationActivated.
		return tokenDerivationSupported;
	}

	/**
	 * Sets if token derivation is supported.
	 *
	 * @param tokenDerivationSupported
	 *            indicates if token derivation is supported.
	 */
	public void setTokenDerivationSupported(boolean tokenDerivationSupported) {
		// Stored as given, independent of tokenDerivationActivated.
		this.tokenDerivationSupported = tokenDerivationSupported;
	}

	/**
	 * Checks if the <b>DIGIPASS</b> is in high security mode.
	 *
	 * @return <code>true</code> if the <b>DIGIPASS</b> is in high security
	 *         mode.
	 */
	public boolean isHighSecurity() {
		// Separate from dpPlusHighSecurity, which has its own field.
		return highSecurity;
	}

	/**
	 * Sets if the <b>DIGIPASS</b> is in high security mode.
	 *
	 * @param highSecurity
	 *            indicates if the <b>DIGIPASS</b> is in high security mode.
	 */
	public void setHighSecurity(boolean highSecurity) {
		// Stored as given.
		this.highSecurity = highSecurity;
	}

	/**
	 * Gets the application list.
	 *
	 * @return the application list.
	 */
	public Application[] getApplications() {
		// Returns the stored array itself: changes to its elements affect this response. null if
		// never set.
		return applications;
	}

	/**
	 * Sets the application list.
	 *
	 * @param applications
	 *            the application list.
	 */
	public void setApplications(Application[] applications) {
		// The caller's array reference is stored as given, with no copy and no null check.
		this.applications = applications;
	}

	/**
	 * Gets the current <b>DIGIPASS</b> time.
	 *
	 * @return the current DIGIPASS time.
	 */
	public long getUtcTime() {
		// 0 means the device was not initialized with a time, per the class doc. Otherwise the
		// value is seconds since the 1970 epoch, not milliseconds.
		return utcTime;
	}

    /**
     * Sets the current <b>DIGIPASS</b> time.
     *
     * @param utcTime the current DIGIPASS time, in <b>seconds</b>
     */
	public void setUtcTime(long utcTime) {
		// Expects seconds. Passing System.currentTimeMillis() unchanged would be 1000 times too
		// large.
		this.utcTime = utcTime;
	}

	/**
	 * DPX Version.
	 */
	public byte getVersion() {
		// Signed byte; mask with 0xFF for versions above 127.
		return version;
	}

    /**
     * Sets the DPX Version.
     *
     * @param version the DPX version
     */
	public void setVersion(byte version) {
		// Stored as given.
		this.version = version;
	}

    /**
     * Gets the maximal length of the password.
     *
     * @return the maximal length of the password.
     */
	public int getPasswordMaxLength() {
		// Paired with passwordMinLength, with no cross-check here.
		return passwordMaxLength;
	}

    /**
     * Sets the maximal length of the password.
     *
     * @param passwordMaxLength the maximal length of the password.
     */
	public void setPasswordMaxLength(int passwordMaxLength) {
		// Stored without validation.
		this.passwordMaxLength = passwordMaxLength;
	}

	/**
	 * Checks if dpPlus High security is enabled.
	 * 
	 * @return <code>true</code> if dpPlus high security is enabled
	 */
	public boolean isDpPlusHighSecurity() {
		// Meaningful only for DP Plus, per the field doc. It is false by default for other kinds.
		return dpPlusHighSecurity;
	}

    /**
     * Sets if the dpPlus High security is enabled.
     *
     * @param dpPlusHighSecurity new high security state
     */
	public void setDpPlusHighSecurity(boolean dpPlusHighSecurity) {
		// Stored as given.
		this.dpPlusHighSecurity = dpPlusHighSecurity;
	}

	/**
	 * Gets the values of the Activation Code in hexa or decimal format
	 * <ul>
	 * <li>true = hexa
	 * <li>false = decimal
	 */
	public boolean isActivationCodeFormatHexa() {
		// true means hexadecimal, false means decimal. Together with useChecksumForActivationCode,
		// this fixes the code length: 8 digits, or 9 with a CRC.
		return activationCodeFormatHexa;
	}

    /**
     * Same as {@link #isActivationCodeFormatHexa()}
     *
     * @param activationCodeFormatHexa whether the activation code is in hexa format
     */
	public void setActivationCodeFormatHexa(boolean activationCodeFormatHexa) {
		// Stored as given.
		this.activationCodeFormatHexa = activationCodeFormatHexa;
	}

	/**
	 * Checks if a checksum is used for the activation code.
	 */
	public boolean isUseChecksumForActivationCode() {
		// true means the activation code carries one extra CRC digit, for example 9 digits instead
		// of 8.
		return useChecksumForActivationCode;
	}

	/**
	 * Sets the activation code check usage.
	 *
	 * @param useChecksumForActivationCode
	 *            if enabled or not.
	 */
	public void setUseChecksumForActivationCode(
			boolean useChecksumForActivationCode) {
		// Stored as given.
		this.useChecksumForActivationCode = useChecksumForActivationCode;
	}

	/**
	 * Master key.
	 * 
	 * @return master key.
	 */
	public byte[] getMasterKey() {
		// Returns the stored reference directly, with no copyBytes step; callers can change the
		// array held here.
		return masterKey;
	}

	/**
	 * Same as {@link #getMasterKey()}
	 */
	public void setMasterKey(byte[] masterKey) {
		// Stores the caller's reference as given.
		this.masterKey = masterKey;
	}

	/**
	 * Iteration number.
	 */
	public int getIterationNumber() {
		// Set at batch personalization, per the field doc; 0 if never set.
		return iterationNumber;
	}

	/**
	 * Same as {@link #getIterationNumber()}
	 * 
	 * @param iterationNumber
	 *            the new iteration number.
	 */
	public void setIterationNumber(int iterationNumber) {
		// Stored without a range check.
		this.iterationNumber = iterationNumber;
	}

	/**
	 * Iteration power.
	 */
	public byte getIterationPower() {
		// Signed byte; mask with 0xFF for values above 127.
		return iterationPower;
	}

	/**
	 * Same as {@link #getIterationPower()}
	 * 
	 * @param iterationPower
	 *            the new iteration power
	 */
	public void setIterationPower(byte iterationPower) {
		// Stored as given.
		this.iterationPower = iterationPower;
	}

	/**
	 * Get if secrets are derived in crypto operations (ie. static vector is
	 * used as a seed).
	 */
	public boolean isUseSecretDerivation() {
		// When true, per the field doc, secrets are derived using the static vector.
		return useSecretDerivation;
	}

	/**
	 * Same as {@link #isUseSecretDerivation()}
	 * 
	 * @param useSecretDerivation
	 *            whether secrets are derived.
	 * @see #isUseSecretDerivation()
	 */
	public void setUseSecretDerivation(boolean useSecretDerivation) {
		// Stored as given.
		this.useSecretDerivation = useSecretDerivation;
	}

	/**
	 * Gets the version of the PIN encryption method.
	 */
	public byte getPinVersion() {
		// Signed byte describing the password encryption method version.
		return pinVersion;
	}

	/**
	 * Sets the PIN version.
	 * 
	 * @param pinVersion
	 *            the PIN version.
	 * @see #getPinVersion()
	 */
	public void setPinVersion(byte pinVersion) {
		// Stored as given.
		this.pinVersion = pinVersion;
	}

	/**
	 * Gets the version of the storage system.
	 */
	public byte getStorageVersion() {
		// Signed byte describing the storage system version.
		return storageVersion;
	}

	/**
	 * Sets the storage version.
	 * 
	 * @param storageVersion
	 *            the storage version.
	 * @see #getStorageVersion()
	 */
	public void setStorageVersion(byte storageVersion) {
		// Stored as given.
		this.storageVersion = storageVersion;
	}

	/**
	 * Creation version.
	 */
	public byte getCreationVersion() {
		// Signed byte; no meaning is assigned to it in this class.
		return creationVersion;
	}

	/**
	 * Sets the creation version.
	 * 
	 * @param creationVersion
	 *            the new creation version.
	 * @see #getCreationVersion()
	 */
	public void setCreationVersion(byte creationVersion) {
		// Stored as given.
		this.creationVersion = creationVersion;
	}

	/**
	 * True if token derivation is activated.
	 */
	public boolean isTokenDerivationActivated() {
		// Separate from isTokenDerivationSupported; this class does not require supported to be
		// true when activated is true.
		return tokenDerivationActivated;
	}

	/**
	 * Sets if the token derivation is activated.
	 * 
	 * @param tokenDerivationActivated
	 *            if the token derivation is activated
	 * @see #isTokenDerivationActivated()
	 */
	public void setTokenDerivationActivated(boolean tokenDerivationActivated) {
		// Stored as given.
		this.tokenDerivationActivated = tokenDerivationActivated;
	}

	/**
	 * True if password derivation is activated.
	 */
	public boolean isPasswordDerivationActivated() {
		// false by default.
		return passwordDerivationActivated;
	}

	/**
	 * Sets if password derivation is activated.
	 */
	public void setPasswordDerivationActivated(
			boolean passwordDerivationActivated) {
		// Stored as given.
		this.passwordDerivationActivated = passwordDerivationActivated;
	}
	
	/**
	 * Gets multi device activation state.
	 */
	public boolean isMultiDeviceActivationEnabled() {
		// false by default.
		return multiDeviceActivationEnabled;
	}

	/**
	 * Sets state of multi device activation.
	 * 
	 * @param multiDeviceActivationEnabled
	 *            whether multi device activation is enabled.
	 */
	public void setMultiDeviceActivationEnabled(
			boolean multiDeviceActivationEnabled) {
		// Stored as given.
		this.multiDeviceActivationEnabled = multiDeviceActivationEnabled;
	}

	/**
	 * Gets the application used for activation in standalone mode
	 */
	public Application getActivationCryptoApplication() {
		// null if no application was set for standalone activation.
		return activationCryptoApplication;
	}

	/**
	 * Sets the application used for activation in standalone mode
	 */
	public void setActivationCryptoApplication(
			Application activationCryptoApplication) {
		// Stores the reference; the same object may also appear in getApplications.
		this.activationCryptoApplication = activationCryptoApplication;
	}

	/**
	 * Gets the number of bits to take in the server activation device ID
	 */
	public byte getDeviceIdBitsNumber() {
		// Signed byte; mask with 0xFF if values above 127 are possible.
		return deviceIdBitsNumber;
	}

	/**
	 * Sets the number of bits to take in the server activation device ID
	 */
	public void setDeviceIdBitsNumber(byte deviceIdBitsNumber) {
		// Stored as given.
		this.deviceIdBitsNumber = deviceIdBitsNumber;
	}

	/**
	 * Raw byte, 0 until set.
	 */
	public byte getDeviceType() {
		return deviceType;
	}

	/**
	 * Stored without validation.
	 */
	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Raw byte, 0 until set.
	 */
	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Stored without validation.
	 */
	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Raw byte, 0 until set.
	 */
	public byte getPayloadKeyType() {
		return payloadKeyType;
	}

	/**
	 * Stored without validation.
	 */
	public void setPayloadKeyType(byte payloadKeyType) {
		this.payloadKeyType = payloadKeyType;
	}

	/**
	 * false until set.
	 */
	public boolean isSecureChannelEnabled() {
		return secureChannelEnabled;
	}

	/**
	 * Stored as given.
	 */
	public void setSecureChannelEnabled(boolean secureChannelEnabled) {
		this.secureChannelEnabled = secureChannelEnabled;
	}
	
	/**
	 * Generic application data. Not all application definitions are available
	 * for a given <b>DIGIPASS</b> type.
	 *
	 */
	public static class Application {
		/**
		 * Defaults to 0 when not set.
		 */
		private byte index;
		/**
		 * Applies only to DP Plus, per the getter doc; null otherwise.
		 */
		private String name;
		/**
		 * false until setEnabled is called.
		 */
		private boolean enabled;
		/**
		 * Tells a DP Plus in event mode apart from a DPX counter application.
		 */
		private boolean dpPlus;
		/**
		 * Number of response digits; whether a check digit is included depends on checkDigit.
		 */
		private int responseLength;
		/**
		 * Host code length; the value 0 gets no special meaning in this class.
		 */
		private int hostCodeLength;
		/**
		 * Tells whether a checksum digit applies to the response.
		 */
		private boolean checkDigit;
		/**
		 * Expected to match the length of the min and max arrays below, but this class does not
		 * check that.
		 */
		private byte dataFieldNumber;
		/**
		 * One entry per data field. Per the docs, each is 0-4 for decimal or 0-8 for DP Plus hexa.
		 */
		private byte[] dataFieldsMinLength;
		/**
		 * Parallel to dataFieldsMinLength, index by index.
		 */
		private byte[] dataFieldsMaxLength;
		/**
		 * A long, so counter values above Integer.MAX_VALUE fit.
		 */
		private long eventCounter;
		/**
		 * Seconds since the 1970 epoch.
		 */
		private long lastTimeUsed;
		/**
		 * Independent of eventBased; both flags can be set.
		 */
		private boolean timeBased;
		/**
		 * Independent of timeBased.
		 */
		private boolean eventBased;
		/**
		 * Raw byte whose meaning is not decoded here.
		 */
		private byte outputType;
		/**
		 * Per the getter doc, b1-b8 are lock flags and b9 is the CRC.
		 */
		private byte[] codeword;
		/**
		 * 0 means the global application time step applies.
		 */
		private int timeStep;
		/**
		 * null until set.
		 */
		private String authenticationMode;
		/**
		 * false until set.
		 */
		private boolean scoreCapable;

		/**
		 * Sees if the application is enabled.
		 *
		 * @return if the application is enabled.
		 */
		public boolean isEnabled() {
			// false by default.
			return enabled;
		}

		/**
		 * Same as {@link #isEnabled()}
		 *
		 * @param enabled
		 *            if the application is enabled.
		 */
		public void setEnabled(boolean enabled) {
			// Stored as given.
			this.enabled = enabled;
		}

		/**
		 * Number of digits of the response.
		 * 
		 * @return response length.
		 */
		public int getResponseLength() {
			// 0 if never set.
			return responseLength;
		}

		/**
		 * Same as {@link #getResponseLength()}.
		 * 
		 * @param responseLength
		 *            the response length.
		 * @see #getResponseLength()
		 */
		public void setResponseLength(int responseLength) {
			// Stored without a range check.
			this.responseLength = responseLength;
		}

		/**
		 * Host code length.
		 * 
		 * @return the host code length.
		 */
		public int getHostCodeLength() {
			// 0 if never set.
			return hostCodeLength;
		}

		/**
		 * Same as {@link #getHostCodeLength()}
		 * 
		 * @param hostCodeLength
		 *            the host code length.
		 */
		public void setHostCodeLength(int hostCodeLength) {
			// Stored without a range check.
			this.hostCodeLength = hostCodeLength;
		}

		/**
		 * Checks the behavior of the checksum.
		 * <ul>
		 * <li>If the checksum is part of the response length.</li>
		 * <li>If the checksum is additional to the response length.</li>
		 * </ul>
		 *
		 * @return if the checksum should be used.
		 */
		public boolean isCheckDigit() {
			// Whether the check digit counts inside responseLength or adds to it is not decided in
			// this class.
			return checkDigit;
		}

		/**
		 * Same as {@link #isCheckDigit()}
		 *
		 * @param checkDigit
		 *            if the checksum should be used.
		 */
		public void setCheckDigit(boolean checkDigit) {
			// Stored as given.
			this.checkDigit = checkDigit;
		}

		/**
		 * Gets the number of data fields the application supports.
		 *
		 * @return the number of data fields.
		 */
		public byte getDataFieldNumber() {
			// Signed byte.
			return dataFieldNumber;
		}

		/**
		 * Sets the number of data fields the application supports.
		 *
		 * @param dataFieldNumber
		 *            the number of data fields.
		 */
		public void setDataFieldNumber(byte dataFieldNumber) {
			// Not checked against the array lengths.
			this.dataFieldNumber = dataFieldNumber;
		}

		/**
		 * Gets the minimal length for each datafield. Datafields range between
		 * 0-4 digits decimal, 0-8 hexa for DP Plus.
		 *
		 * @return minimal length for each datafield.
		 */
		public byte[] getDataFieldsMinLength() {
			// Returns the stored reference directly, without copying.
			return dataFieldsMinLength;
		}

		/**
		 * Sets the minimal length for each datafield. Datafields range between
		 * 0-4 digits decimal, 0-8 hexa for DP Plus.
		 *
		 * @param dataFieldsMinLength
		 *            minimal length for each datafield.
		 */
		public void setDataFieldsMinLength(byte[] dataFieldsMinLength) {
			// Stores the caller's reference as given.
			this.dataFieldsMinLength = dataFieldsMinLength;
		}

		/**
		 * Gets the maximal length for each datafield. Datafields range between
		 * 0-4 digits decimal, 0-8 hexa for DP Plus.
		 *
		 * @return maximal length for each datafield.
		 */
		public byte[] getDataFieldsMaxLength() {
			// Returns the stored reference directly.
			return dataFieldsMaxLength;
		}

		/**
		 * Sets the maximal length for each datafield. Datafields range between
		 * 0-4 digits decimal, 0-8 hexa for DP Plus.
		 *
		 * @param dataFieldsMaxLength
		 *            maximal length for each datafield.
		 */
		public void setDataFieldsMaxLength(byte[] dataFieldsMaxLength) {
			// Stores the caller's reference as given.
			this.dataFieldsMaxLength = dataFieldsMaxLength;
		}

		/**
		 * Gets the application counter synchronization.
		 *
		 * @return the application counter
		 */
		public long getEventCounter() {
			// A long, so a full 32-bit unsigned counter fits.
			return eventCounter;
		}

		/**
		 * Same as {@link #getEventCounter()}
		 *
		 * @param eventCounter
		 *            the application counter
		 */
		public void setEventCounter(long eventCounter) {
			// Stored without validation.
			this.eventCounter = eventCounter;
		}

		/**
		 * Gets the index for the application.
		 *
		 * @return the index of the application (0 by default)
		 */
		public byte getIndex() {
			// 0 means the default index.
			return index;
		}

		/**
		 * Specifies the index of the application.
		 *
		 * @param index
		 *            the index of the application
		 */
		public void setIndex(byte index) {
			// Signed byte.
			this.index = index;
		}

		/**
		 * Gets the name of the application. Applies only for DP Plus.
		 *
		 * @return the name of the applications.
		 */
		public String getName() {
			// null for non-DP Plus applications.
			return name;
		}

		/**
		 * Specifies the name of the application. Applies only for DP Plus.
		 *
		 * @param name
		 *            the name of the applications.
		 */
		public void setName(String name) {
			// Stored as given.
			this.name = name;
		}

		/**
		 * Specifies that a <b>DIGIPASS</b> has been detected and the
		 * initialization scheme used. Useful to differentiate between a
		 * <b>DPX</b> counter application and a <b>DP Plus</b> in event counter
		 * mode.
		 *
		 * @return if the <b>DIGIPASS</b> is a <b>DP Plus</b>.
		 */
		public boolean isDpPlus() {
			// false by default.
			return dpPlus;
		}

		/**
		 * Stored as given.
		 */
		public void setDpPlus(boolean dpPlus) {
			this.dpPlus = dpPlus;
		}

		/**
		 * Gets the last time the application was used.
		 *
		 * @return the timestamp as number of seconds since January 1st 1970.
		 */
		public long getLastTimeUsed() {
			// Seconds since the 1970 epoch, not milliseconds.
			return lastTimeUsed;
		}

		/**
		 * Sets the last time the application was used.
		 *
		 * @param lastTimeUsed
		 *            the timestamp as number of seconds since January 1st 1970.
		 */
		public void setLastTimeUsed(long lastTimeUsed) {
			// Expects seconds.
			this.lastTimeUsed = lastTimeUsed;
		}

		/**
		 * Checks if the application is time based.
		 *
		 * @return if the application is time based.
		 */
		public boolean isTimeBased() {
			// false by default.
			return timeBased;
		}

		/**
		 * Sets if the application is time based.
		 *
		 * @param timeBased
		 *            if the application is time based.
		 */
		public void setTimeBased(boolean timeBased) {
			// Stored as given.
			this.timeBased = timeBased;
		}

		/**
		 * Checks if the application is event based.
		 *
		 * @return if the application is event based.
		 */
		public boolean isEventBased() {
			// false by default.
			return eventBased;
		}

		/**
		 * Sets if the application is event based.
		 *
		 * @param eventBased
		 *            if the application is event based.
		 */
		public void setEventBased(boolean eventBased) {
			// Stored as given.
			this.eventBased = eventBased;
		}

		/**
		 * Gets the output of the response.
		 *
		 * @return the output of the response.
		 */
		public byte getOutputType() {
			// Raw byte.
			return outputType;
		}

		/**
		 * Sets the output of the response.
		 *
		 * @param outputType
		 *            the output of the response.
		 * @see #getOutputType()
		 */
		public void setOutputType(byte outputType) {
			// Stored as given.
			this.outputType = outputType;
		}

		/**
		 * Gets the full codeword of the <b>DIGIPASS</b> :
		 * <ul>
		 * <li>b1-b8 : lock flags</li>
		 * <li>b9 : CRC</li>
		 * </ul>
		 *
		 * @return the codeword.
		 */
		public byte[] getCodeword() {
			// Returns the stored reference directly; nine entries per the doc.
			return codeword;
		}

		/**
		 * Sets the full codeword of the <b>DIGIPASS</b>.
		 *
		 * @param codeword
		 *            the codeword.
		 */
		public void setCodeword(byte[] codeword) {
			// Stores the caller's reference; its length is not checked.
			this.codeword = codeword;
		}

		/**
		 * Gets the time step of the <b>DIGIPASS</b> application. If it is zero,
		 * it means that the time step is not specified and the global
		 * application time step should be used.
		 *
		 * @return the time step of the <b>DIGIPASS</b> application.
		 */
		public int getTimeStep() {
			// 0 means the global time step should be used.
			return timeStep;
		}

		/**
		 * Sets the time step of the <b>DIGIPASS</b> application.
		 *
		 * @param timeStep
		 *            the time step of the <b>DIGIPASS</b> application.
		 * @see #getTimeStep()
		 */
		public void setTimeStep(int timeStep) {
			// 0 is kept as the marker for "use the global step".
			this.timeStep = timeStep;
		}

		/**
		 * Gets the authentication mode.
		 *
		 * @return the current authentication mode
		 */
		public String getAuthenticationMode() {
			// null until set.
			return authenticationMode;
		}

		/**
		 * Sets the authentication mode.
		 *
		 * @param authenticationMode
		 *            the authentication mode
		 * @see #getAuthenticationMode()
		 */
		public void setAuthenticationMode(String authenticationMode) {
			// Stored as given.
			this.authenticationMode = authenticationMode;
		}

		/**
		 * Checks if a score can be computed by the <b>DIGIPASS</b>.
		 * 
		 * @return if a score can be computed.
		 */
		public boolean isScoreCapable() {
			// false by default.
			return this.scoreCapable;
		}

		/**
		 * Sets if a score can be computed by the <b>DIGIPASS</b>.
		 * 
		 * @param scoreCapable
		 *            if a score can be computed.
		 */
		public void setScoreCapable(boolean scoreCapable) {
			// Stored as given.
			this.scoreCapable = scoreCapable;
		}
	}

}
