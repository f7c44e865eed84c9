package com.cyvevex.digipass.managers.excxeption;

/**
 * The Class VDS_Exception. Implementation of the Exception class
 */
public class VDS_Exception extends Exception {

	/** The error code. */
	private int errorCode;

	/**
	 * Instantiates a new VDS exception.
	 *
	 * @param errCode
	 *            the error code
	 */
	public VDS_Exception(int errCode) {
		super();
		this.setErrorCode(errCode);
	}

	/**
	 * Instantiates a new VDS exception.
	 */
	public VDS_Exception() {
		super();
	}

	/**
	 * Gets the error code
	 *
	 * @return the int describing error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

    /**
     * Sets the error code.
     *
     * @param errorCode
     *            the error code
     */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new VDS exception.
	 *
	 * @param message
	 *            the message describing error
	 */
	public VDS_Exception(String message) {
		super(message);
	}
}
