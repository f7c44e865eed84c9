/*
 * Tests ClientScoreSDK.generateClientScore with three CriteriaGroup arguments in a fixed order:
 * platform, user, context. A group sets its bit only when the weights of its true criteria add up
 * to more than its threshold; the platform bit is 4, user is 2 and context is 1. Each invalid
 * group throws ClientScoreSDKException, whose code depends on both the group's position and its
 * defect.
 */
package com.cyvevex.digipass.sdk.utils.clientscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ClientScoreSDKTest {

	private static CriteriaGroup group(float threshold, EvaluationCriteria... criteria) {
		// CriteriaGroup takes a Vector. A null varargs element stays in the Vector as null, which
		// the null-criteria case relies on.
		return new CriteriaGroup(new Vector<>(Arrays.asList(criteria)), threshold);
	}

	private static EvaluationCriteria c(boolean value, float weight) {
		return new EvaluationCriteria(value, weight);
	}

	private static void assertCode(int code, CriteriaGroup p, CriteriaGroup u, CriteriaGroup x) {
		try {
			ClientScoreSDK.generateClientScore(p, u, x);
			fail("expected " + code);
		} catch (ClientScoreSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void scorePacksPlatformUserContextBits() throws Exception {
		// platform: true weights 0.4 + 0.5 = 0.9 > 0.8; the false 0.3 does not count
		CriteriaGroup platform = group(0.8f, c(true, 0.4f), c(false, 0.3f), c(true, 0.5f));
		// An empty group sums to 0, which is not above its threshold of 0, so its bit stays clear.
		CriteriaGroup user = group(0f);
		CriteriaGroup context = group(0.5f, c(true, 0.6f));
		// Worked example: platform 0.9 > 0.8 sets 4, user sets nothing, and context 0.6 > 0.5 sets
		// 1, giving 5. In the next call the context group is in the user slot, which gives 2.
		assertEquals(5, ClientScoreSDK.generateClientScore(platform, user, context));
		// a sum equal to the threshold does not set the bit
		assertEquals(2, ClientScoreSDK.generateClientScore(group(0.9f, c(true, 0.9f)), context, user));
	}

	@Test
	public void eachGroupIsCheckedInTurn() {
		CriteriaGroup ok = group(0.5f, c(true, 0.6f));
		CriteriaGroup nullList = new CriteriaGroup(null, 0.5f);
		CriteriaGroup badThreshold = group(1.5f);
		CriteriaGroup nullCriteria = group(0.5f, (EvaluationCriteria) null);
		CriteriaGroup badWeight = group(0.5f, c(true, -0.1f));
		// Defects in order of index: null group, null list, threshold 1.5, null criterion and
		// negative weight. Each maps to the slot's base code minus its index. For example,
		// nullList in the user slot gives USER_CRITERIA_GROUP_NULL - 1. The other two groups stay
		// valid, so the code points at one slot.
		CriteriaGroup[] bad = { null, nullList, badThreshold, nullCriteria, badWeight };
		for (int i = 0; i < bad.length; i++) {
			assertCode(ClientScoreSDKErrorCodes.PLATFORM_CRITERIA_GROUP_NULL - i, bad[i], ok, ok);
			assertCode(ClientScoreSDKErrorCodes.USER_CRITERIA_GROUP_NULL - i, ok, bad[i], ok);
			assertCode(ClientScoreSDKErrorCodes.CONTEXT_CRITERIA_GROUP_NULL - i, ok, ok, bad[i]);
		}
	}

	@Test
	public void otherElementIsInternalError() {
		Vector<Object> list = new Vector<>();
		// An element that is not an EvaluationCriteria gives INTERNAL_ERROR rather than a
		// slot-specific code.
		list.add("not a criteria");
		CriteriaGroup ok = group(0.5f);
		assertCode(ClientScoreSDKErrorCodes.INTERNAL_ERROR, new CriteriaGroup(list, 0.5f), ok, ok);
	}
}
