package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * This is the class where details of criteria are specified.
 */
public class EvaluationCriteria {
	/**
	 * Only a true value lets this criterion's weight count toward its group's threshold.
	 */
	private boolean value;
	/**
	 * Not range-checked here. Scoring rejects weights outside [0, 1].
	 */
	private float weight;

	/**
	 * Creates a new instance of {@code EvaluationCriteria} class.
	 * 
	 * @param value
	 *            Boolean value of criteria.
	 * @param weight
	 *            Weight of the criteria.
	 */
	public EvaluationCriteria(final boolean value, final float weight) {
		this.value = value;
		this.weight = weight;
	}

	/**
	 * Returns value of given criteria.
	 * 
	 * @return value of given criteria.
	 */
	public boolean isValue() {
		return value;
	}

	/**
	 * Returns weight value of given criteria.
	 * 
	 * @return weight value of given criteria.
	 */
	public float getWeight() {
		return weight;
	}

}
