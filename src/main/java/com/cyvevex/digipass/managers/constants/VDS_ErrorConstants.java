/*
 * Int result codes, with 0 for success and negative values for failures, grouped by magnitude: -17
 * to -65 for codes mostly named IN_SV, -90 to -95 for FAD_MGR checks, -101 to -114 for PIN,
 * reactivation and challenge codes, -199 for CRYPTO_ERROR and -1 to -9 for the specific errors.
 * Every value here is distinct.
 */
package com.cyvevex.digipass.managers.constants;

public class VDS_ErrorConstants {
	
	/**
	 * The only non-negative value; a VDS_Exception built without an error code also returns 0 from
	 * getErrorCode, so it reads as this value.
	 */
	public static final int SUCCESS = 0;

	public static final int FAD_MGR_ERROR_ALEA_CHS_TOO_LONG = -17;
	public static final int FAD_MGR_ERROR_ALEA_LENGTH = -18;
    public static final int FAD_MGR_ERROR_XFAD_ALEA_HEXA_FORMAT = -19;
	public static final int UNKOWN_FAD_LENGTH_FROM_SV = -20;
	public static final int WRONG_SV_LENGTH_IN_SV = -22;
	public static final int WRONG_FAD_LENGTH_IN_SV = -23;
	public static final int WRONG_PIN_CHECK_IN_SV = -24;
	public static final int PIN_MIN_LENGTH_OUT_OF_BOUNDS_IN_SV = -25;
	public static final int WRONG_PIN_CHANGE_ALLOWED_IN_SV = -26;
	public static final int WRONG_PIN_FATAL_VALUE_IN_SV = -27;
	public static final int WRONG_PIN_WAIT_VALUE_IN_SV = -28;
	public static final int WRONG_PIN_TIMEOUT_VALUE_IN_SV = -29;
	public static final int WRONG_ITERATION_NUMBER_IN_SV = -30;
	public static final int WRONG_APPLICATION_PENALTY_IN_SV = -31;
	public static final int SHORT_PIN = -32;
	public static final int WRONG_WAIT_TIME_IN_SV = -33;
	public static final int SV_NULL = -34;
	
	/**
	 * -38, -39, -41 and -42 are unused in both error classes, while -35 to -37, -46 to -49 and -51
	 * belong to VDS_DP4JavaErrorConstants, so a new code in this area must avoid those.
	 */
	public static final int WRONG_APP1_RSP_LNG_IN_SV = -40;
	public static final int APP1_RSP_RHC_TOO_LONG_IN_SV = -43;
	public static final int WRONG_APP1_CHECK_DIGIT_IN_SV = -44;
	public static final int WRONG_APP1_RHC_LNG_IN_SV = -45;
	
	/**
	 * APP2 codes sit ten below their APP1 counterparts: -40/-50, -43/-53, -44/-54 and -45/-55.
	 */
	public static final int WRONG_APP2_RSP_LNG_IN_SV = -50;
	public static final int WRONG_APP2_RSP_RHC_LENGTH_IN_SV = -53;
	public static final int WRONG_APP2_CHECK_DIGIT_IN_SV = -54;
	public static final int WRONG_APP2_RHC_LNG_IN_SV = -55;
	public static final int WRONG_APP2_TDS_FLAG_IN_SV = -56;
	public static final int WRONG_DTF_NUMBER_IN_SV = -57;
	public static final int WRONG_APP2_TYPE_IN_SV = -58;
	public static final int WRONG_REACTIVATION_FATAL_IN_SV = -59;
	public static final int WRONG_ERC_IN_SV = -60;
	public static final int WRONG_ONLINE_BANKING_PROFILE_IN_SV = -61;
	public static final int WRONG_ONLINE_BANKING_ACCESS_IN_SV = -62;
	public static final int WRONG_ONLINE_SIGNATURE_PROFILE_IN_SV = -63;
	public static final int WRONG_ONLINE_SIGNATURE_ACCESS_IN_SV = -64;
	public static final int WRONG_ONLINE_SERVER_ACTIVATION_IN_SV = -65;
	
	public static final int FAD_MGR_ERROR_WRONG_FAD_LENGTH = -90;
	public static final int FAD_MGR_ERROR_FAD_SERIAL_NUMBER_INTEGRITY = -91;
	public static final int FAD_MGR_ERROR_SV_IN_FAD_INTEGRITY = -92;
	public static final int FAD_MGR_BASIC_ACTIVATION_INTEGRITY = -93;
	public static final int FAD_MGR_ERROR_HIGH_ACTIVATION_INTEGRITY = -94;
	public static final int FAD_MGR_ERROR_WRONG_FAD_FORMAT = -95;
	
	public static final int WRONG_PIN = -101;
	public static final int WEAK_PIN = -102;
	public static final int PIN_LOCK = -105;
	/**
	 * Same name as a DigipassSDKReturnCodes constant but a different value (-106 against -4024),
	 * as with CHALLENGE_CHARACTER_INVALID (-108 against -4044), so comparing one with the other is
	 * always false.
	 */
	public static final int REACTIVATION_LOCK = -106;
    public static final int CHALLENGE_CHARACTER_INVALID = -108;
	public static final int CHALLENGE_TOO_LONG = -109;
	public static final int CHALLENGE_MANDATORY = -110;
	
	public static final int INCORRECT_PIN_LENGTH = -114;
	
	public static final int CRYPTO_ERROR = -199;
	
	// Specific Error
	public static final int ERROR_INVALID_ACTIVATION_CODE_PART1 = -1;
	/**
	 * Every other failure code in this class is -17 or lower, so the test code < 0 && code > -10
	 * selects exactly these nine specific errors.
	 */
	public static final int ERROR_INVALID_ACTIVATION_CODE_PART2 = -2;
	public static final int ERROR_SERIAL_NUMBER = -3;
	public static final int ERROR_INCORRECT_PIN_DATA = -4;
	public static final int ERROR_INVALID_CHANGE_PIN = -5;
	public static final int ERROR_INVALID_CHANGE_DV_KEY = -6;
	
	public static final int ERROR_INVALID_REACTIVATION_CODE_PART1 = -7;
	public static final int ERROR_INVALID_REACTIVATION_CODE_PART2 = -8;
	public static final int ERROR_INVALID_ERC = -9;
}
