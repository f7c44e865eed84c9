package com.cyvevex.digipass.sdk.utils.clientscore;

import java.util.Vector;

/**
 * This is the class for Criteria group.
 */
public class CriteriaGroup {
	/**
	 * Raw Vector, which may be null or hold nulls and other types. The scoring entry point checks
	 * for null lists and null elements and rejects each with its own error code.
	 */
	private Vector evaluationCriteria;
	private float threshold;

	/**
	 * Creates a new instance of {@code CriteriaGroup} class.
	 * 
	 * @param evaluationCriteria List of {@link com.cyvevex.digipass.sdk.utils.clientscore.EvaluationCriteria}
	 * @param threshold Threshold is the sum of a factor-set
	 */
	public CriteriaGroup(final Vector evaluationCriteria, final float threshold) {
		// The vector is stored by reference, so later changes made by the caller are seen during
		// scoring.
		this.evaluationCriteria = evaluationCriteria;
		// Not range-checked here. Scoring rejects values outside [0, 1].
		this.threshold = threshold;
	}

	/**
	 * Returns evaluation criteria of given group.
	 * 
	 * @return evaluation criteria of given group.
	 */
	public Vector getEvaluationCriteria() {
		return evaluationCriteria;
	}

	/**
	 * Returns threshold value of given group.
	 * 
	 * @return threshold value of given group.
	 */
	public float getThreshold() {
		return threshold;
	}
}
