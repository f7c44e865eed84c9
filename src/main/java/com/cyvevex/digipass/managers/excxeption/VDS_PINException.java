package com.cyvevex.digipass.managers.excxeption;

/**
 * The Class VDS_PINException. Implementation for the VDS_PINException
 */
public class VDS_PINException extends VDS_Exception {

	/**
	 * The number of attempts left user has to enter the correct pin.
	 */
	private int attemptsLeft;

	/**
	 * Instantiates a new VDS_PIN  exception
	 *
	 * @param errCode
	 *            the error code
	 */
	public VDS_PINException(int errCode) {
		super(errCode);
	}

	/**
	 * Instantiates a new VDS_PIN  exception, also set the amount of
	 * attempts left.
	 *
	 * @param errCode
	 *            the error code
	 * @param attemptsLeft
	 *            the attempts left
	 */
	public VDS_PINException(int errCode, int attemptsLeft) {
		// Sets the error code through the one-argument constructor first, then records how many
		// tries remain.
		this(errCode);
		this.attemptsLeft = attemptsLeft;
	}

	/**
	 * Instantiates a new VDS_PIN  exception.
	 */
	public VDS_PINException() {
		super();
	}

	/**
	 * Gets the message describing the exception
	 * 
	 * @return the message
	 */
	@Override
	public String getMessage() {
		return super.getMessage();
	}

	/**
	 * Instantiates a new VDS_PIN  exception
	 * 
	 * @param message
	 *            the message describing error
	 */
	public VDS_PINException(String message) {
		super(message);
	}

	/**
	 * Gets the number of attempts the user has left to enter the PIN.
	 * 
	 * @return the attempts left
	 */
	public int getAttemptsLeft() {
		return attemptsLeft;
	}
}
