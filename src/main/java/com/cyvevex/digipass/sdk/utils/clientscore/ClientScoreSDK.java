/*
 * Turns three criteria groups (platform, user, context) into a score from 0 to 7, one bit per
 * group. generateClientScore first validates all three groups in order and throws the code of the
 * first failure it finds. Each group must be non-null, must have a non-null list and a threshold
 * in [0,1], and every element must be non-null with a weight in [0,1]. Only after all three groups
 * pass does it call calculateBit on each group and pack the bits.
 */
package com.cyvevex.digipass.sdk.utils.clientscore;

import java.util.Vector;

/**
 * This class provides library to generate a Client Score.
 */
public class ClientScoreSDK {
	/**
	 * Client Score SDK version.
	 */
	public final static String VERSION = "4.15.4";

	/**
	 * Method to generate client score.
	 * 
	 * @param platformCriteriaGroup
	 *            Criteria group object of platform type.
	 * @param userCriteriaGroup
	 *            Criteria group object of user type.
	 * @param contextCriteriaGroup
	 *            Criteria group object of context type.
	 * @return byte Generated client score value.
	 * @throws ClientScoreSDKException
	 *             Exception with error code when occurs.
	 */

	public static byte generateClientScore(
			final CriteriaGroup platformCriteriaGroup,
			final CriteriaGroup userCriteriaGroup,
			final CriteriaGroup contextCriteriaGroup)
			throws ClientScoreSDKException {
		// Anything other than a ClientScoreSDKException thrown in this block is wrapped as
		// INTERNAL_ERROR. One example is the ClassCastException that occurs when a list element is
		// not an EvaluationCriteria.
		try {
			// validating platform input
			if (platformCriteriaGroup == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.PLATFORM_CRITERIA_GROUP_NULL);
			
			Vector<?> platformEvalutionCriteriaList = platformCriteriaGroup
					.getEvaluationCriteria();

			if (platformEvalutionCriteriaList == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.PLATFORM_CRITERIAS_LIST_NULL);
			
			float platformThreshold = platformCriteriaGroup.getThreshold();

			if (platformThreshold < 0 || platformThreshold > 1)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.PLATFORM_THRESHOLD_INVALID);

			// An empty list passes validation, and calculateBit then gives that group a bit of 0
			// because a sum of 0 never exceeds a threshold of 0 or more.
			for (int m = 0; m < platformEvalutionCriteriaList.size(); m++) {
				EvaluationCriteria platformCriteria = (EvaluationCriteria) platformEvalutionCriteriaList
						.elementAt(m);
				
				if (platformCriteria == null)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.PLATFORM_CRITERIA_NULL);

				float weight = platformCriteria.getWeight();

				if (weight < 0 || weight > 1)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.PLATFORM_CRITERIA_WEIGHT_INVALID);
			}

			// validating user input
			if (userCriteriaGroup == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.USER_CRITERIA_GROUP_NULL);
			
			Vector<?> userEvalutionCriteriaList = userCriteriaGroup
					.getEvaluationCriteria();

			if (userEvalutionCriteriaList == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.USER_CRITERIAS_LIST_NULL);
			
			float userThreshold = userCriteriaGroup.getThreshold();

			if (userThreshold < 0 || userThreshold > 1)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.USER_THRESHOLD_INVALID);

			for (int m = 0; m < userEvalutionCriteriaList.size(); m++) {
				EvaluationCriteria userCriteria = (EvaluationCriteria) userEvalutionCriteriaList
						.elementAt(m);
				
				if (userCriteria == null)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.USER_CRITERIA_NULL);
				
				float weight = userCriteria.getWeight();

				if (weight < 0 || weight > 1)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.USER_CRITERIA_WEIGHT_INVALID);
			}

			// validating context input
			if (contextCriteriaGroup == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.CONTEXT_CRITERIA_GROUP_NULL);
			
			Vector<?> contextEvalutionCriteriaList = contextCriteriaGroup
					.getEvaluationCriteria();

			if (contextEvalutionCriteriaList == null)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.CONTEXT_CRITERIAS_LIST_NULL);
			
			float contextThreshold = contextCriteriaGroup.getThreshold();

			if (contextThreshold < 0 || contextThreshold > 1)
				throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.CONTEXT_THRESHOLD_INVALID);

			for (int m = 0; m < contextEvalutionCriteriaList.size(); m++) {
				EvaluationCriteria contextCriteria = (EvaluationCriteria) contextEvalutionCriteriaList
						.elementAt(m);
				
				if (contextCriteria == null)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.CONTEXT_CRITERIA_NULL);
				
				float weight = contextCriteria.getWeight();

				if (weight < 0 || weight > 1)
					throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.CONTEXT_CRITERIA_WEIGHT_INVALID);
			}

			// These calls come after all validation, because calculateBit does no null checks of
			// its own and relies on every list and element already being checked.
			byte platformScore = calculateBit(platformCriteriaGroup);
			byte userScore = calculateBit(userCriteriaGroup);
			byte contextScore = calculateBit(contextCriteriaGroup);

			// Platform takes bit 2, user bit 1 and context bit 0. For example, platform 1, user 0
			// and context 1 gives 4 + 0 + 1 = 5, so the result always fits in a byte.
			int finalScore = (platformScore << 2) + (userScore << 1)
					+ contextScore;

			// cast to byte
			return (byte) finalScore;
		} catch (ClientScoreSDKException e) {
			// Rethrowing here keeps the specific validation code, so the generic handler below
			// does not turn it into INTERNAL_ERROR.
			throw e;
		} catch (Exception e) {
			throw new ClientScoreSDKException(ClientScoreSDKErrorCodes.INTERNAL_ERROR, e);
		}
	}

	/**
	 * Method to process client score bit of received criteria.
	 * 
	 * @param criteriaGroup criteria group to calculate score on.
	 * @return byte score bit value
	 */
	private static byte calculateBit(final CriteriaGroup criteriaGroup) {

		// Only criteria whose value is true add their weight to the sum. False criteria contribute
		// nothing, whatever their weight.
		float matchedWeightSum = 0;
		Vector<?> evalutionCriteriaList = criteriaGroup.getEvaluationCriteria();

		for (int m = 0; m < evalutionCriteriaList.size(); m++) {
			EvaluationCriteria evaluationCriteria = (EvaluationCriteria) evalutionCriteriaList
					.elementAt(m);
			if (!evaluationCriteria.isValue()) // false
				continue;
			// true
			else
				matchedWeightSum += evaluationCriteria.getWeight();
		}
		// The comparison is strict, so a sum equal to the threshold yields 0. For example, true
		// weights 0.4 and 0.3 with threshold 0.5 sum to 0.7, which exceeds 0.5, so the result is
		// 1.
		if (matchedWeightSum > criteriaGroup.getThreshold())
			return 0x01;
		else
			return 0x00;
	}

}
