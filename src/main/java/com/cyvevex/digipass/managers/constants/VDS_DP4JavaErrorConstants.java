/*
 * Negative int error codes in three bands, -35 to -51, -205 to -212 and -2000; none of these
 * values is also used by VDS_ErrorConstants, so a code can be looked up in both classes without
 * ambiguity.
 */
package com.cyvevex.digipass.managers.constants;

public class VDS_DP4JavaErrorConstants {
    public static final int DV_NULL = -35;
    public static final int DVKEY_NULL = -36;
    public static final int WRONG_ACODE_LENGTH = -37;
    public static final int INVALID_RESPONSE_LENGTH_WITH_DPALGO = -46;
    public static final int INVALID_HOST_CODE_LENGTH_WITH_DPALGO = -47;
    public static final int RESPONSE_TOO_LONG = -48;
    public static final int RESPONSE_TOO_SMALL = -49;
    public static final int NULL_RESPONSE = -51;
    public static final int RESPONSE_CHARACTER_NOT_DECIMAL = -205;
    public static final int RESPONSE_CHARACTER_NOT_HEXADECIMAL = -206;
    public static final int RESPONSE_CHARACTER_SET_NOT_SPECIFIED = -207;
    public static final int OUT_OF_SEARCH_TIME_WINDOW = -208;
    public static final int PWD_NOT_FOUND_WITH_VERIFYPWD = -209;
    public static final int DFIELDS_NUMBER_INCORRECT = -210;
    public static final int ATTEMPT_REPLAY = -211;
    public static final int CODEWORD_NOT_SUPPORTED = -212;
    /**
     * Far below the other bands here, yet still above the -4001 to -4999 codes of
     * DigipassSDKReturnCodes.
     */
    public static final int API_ERROR = -2000;
}
