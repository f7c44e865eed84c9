package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * This class holds definitions for error codes used by the ClientScore Library.
 * 
 */
public class ClientScoreSDKErrorCodes {
	/**
	 * software internal error.
	 */
	public final static int INTERNAL_ERROR = -5050;
	
	/**
	 * platform criteria group object is null.
	 */
	public final static int PLATFORM_CRITERIA_GROUP_NULL = -5051;
	
	/**
	 * platform criteria list is null.
	 */
	public final static int PLATFORM_CRITERIAS_LIST_NULL = -5052;
	
	/**
	 * Invalid platform criteria group threshold value (out of range).
	 */
	public final static int PLATFORM_THRESHOLD_INVALID = -5053;
	
	/**
	 * platform criteria object is null.
	 */
	public final static int PLATFORM_CRITERIA_NULL = -5054;
	
	/**
	 * Invalid weight of platform criteria.
	 */
	public final static int PLATFORM_CRITERIA_WEIGHT_INVALID = -5055;
	
	/**
	 * user criteria group object is null.
	 */
	public final static int USER_CRITERIA_GROUP_NULL = -5056;
	
	/**
	 * user criteria list is null.
	 */
	public final static int USER_CRITERIAS_LIST_NULL = -5057;
	
	/**
	 * Invalid user criteria group threshold value (out of range).
	 */
	public final static int USER_THRESHOLD_INVALID = -5058;
	
	/**
	 * user criteria object in list is null.
	 */
	public final static int USER_CRITERIA_NULL = -5059;
	
	/**
	 * Invalid weight of user criteria.
	 */
	public final static int USER_CRITERIA_WEIGHT_INVALID = -5060;
	
	/**
	 * context criteria group object is null.
	 */
	public final static int CONTEXT_CRITERIA_GROUP_NULL = -5061;
	
	/**
	 * context criteria list is null.
	 */
	public final static int CONTEXT_CRITERIAS_LIST_NULL = -5062;
	
	/**
	 * Invalid context criteria group threshold value (out of range).
	 */
	public final static int CONTEXT_THRESHOLD_INVALID = -5063;

	/**
	 * context criteria object in list is null.
	 */
	public final static int CONTEXT_CRITERIA_NULL = -5064;
	
	/**
	 * Invalid weight of context criteria.
	 */
	public final static int CONTEXT_CRITERIA_WEIGHT_INVALID = -5065;
}
