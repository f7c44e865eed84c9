/*
 * Defines the shared constants of the Digipass code: data-type codes, activation and algorithm
 * flags, byte offsets into the static vector (sv) and dynamic vector (dv), field lengths, status
 * values, bit masks and negative error codes. Many values are built from others, so changing a
 * base such as LNG_SNS, FAD_LENGTH_INDEX or SV_SHIFT moves every offset derived from it. The
 * application manager reads sv and dv bytes through several of these offsets and compares them
 * with the flag and status values defined here.
 */
package com.cyvevex.digipass.api;

public class VDS_Constant {
    /**
     DEBUG_ON
     Description :
     This boolean is used to enable / disable the trace.
     Values :
     true / false
     */
    public static final boolean DEBUG_ON = false;

    /**
     DEBUG_LVL
     Description :
     This constant is used to set the debug level of the VDS.
     */
    public static final short DEBUG_LVL = 2;

    /**
     APP_IDENTIFICATION
     Description :
     This constant is used to identify the type of application.
     */
    public static final byte APP_IDENTIFICATION = 1;

    /**
     APP_SIGNATURE
     Description :
     This constant identifies the signature application.
     */
    public static final byte APP_SIGNATURE = 2;

    /****************
     *
     * Boolean values
     *
     ****************/
    public static final int VDS_TRUE = 1;
    /**
     * VDS_TRUE is also compared directly with sv bytes, such as the first application's enabled
     * flag. It is the base that HIGH_SECURITY_SCHEME and BASIC_SECURITY_SCHEME shift.
     */
    public static final int VDS_FALSE = 0;


    /*************************
     * Data Type Constants
     *************************/
    public static final byte HEX = 0x00;
    /**
     * The application-type codes use their own numbering: the HEX type is 1 and the DEC_1 type is
     * 0 (the value of HEX). They therefore do not line up with the plain data-type codes beside
     * them.
     */
    public static final byte APPLICATION_TYPE_HEX = 1;
    public static final byte DEC_1 = 1;
    public static final byte APPLICATION_TYPE_DEC_1 = HEX;//0
    public static final byte DEC_2 = 2;
    public static final byte APPLICATION_TYPE_DEC_2 = DEC_2;//2
    public static final byte DEC_3 = 3;
    public static final byte BASE64 = 4;

    /************************************************************************
     BASIC_ACTIVATION
     Description :
     Flag indicating Basic Activation.
     ************************************************************************/
    public static final byte BASIC_ACTIVATION = 0x10;

    /************************************************************************
     HIGH_ACTIVATION
     Description :
     Flag indicating High Security Activation.
     ************************************************************************/
    public static final byte HIGH_ACTIVATION = (byte) 0x20;

    /**
     ALGO
     Description :
     AESALGO flags the AES algorithm
     OATHALGO flags the OATH algorithm
     */
    public static final long AESALGO = 0x0800000L;
    /**
     * AESALGO is bit 23 (0x0800000) and OATHALGO is bit 26 (0x4000000); as distinct single bits
     * they can be tested with a mask and combined with OR.
     */
    public static final long OATHALGO = 0x4000000L;

    /*FAD constants */
    /**
     SNs_IN_FAD / SV_IN_FAD
     Description :
     Indicate whether the FAD holds the SNs or the SV.
     */
    public static final byte SNs_IN_FAD = (byte) 0x40;
    /**
     * SNs_IN_FAD (0x40) and SV_IN_FAD (0x80) are separate high bits, and neither overlaps
     * BASIC_ACTIVATION (0x10) or HIGH_ACTIVATION (0x20).
     */
    public static final byte SV_IN_FAD = (byte) 0x80;


    /**
     Security Data constants FAD
     LNG_SNS
     LNG_FAD_STD_BASIC_DEC_2
     LNG_FAD_STD_BASIC_HEX
     LNG_FAD_STD_HIGH_DEC_2
     LNG_FAD_STD_HIGH_HEX
     */
    public static final short LNG_SNS = 7;
    /**
     * A value's hex form is twice its byte length: 7 SNs bytes give 14 hex characters, and the
     * 56-byte SV gives LNG_HEXA_SV = 112.
     */
    public static final short LNG_HEXA_SNS = LNG_SNS * 2;
    public static final short LNG_FAD_STD_BASIC_DEC_2 = 34;
    public static final short LNG_FAD_STD_HIGH_DEC_2 = 54;
    public static final short LNG_FAD_STD_BASIC_HEX = 30;
    public static final short LNG_FAD_STD_HIGH_HEX = 46;
    public static final short LNG_HEXA_SV = 56 * 2;
    /**
     * LNG_BYTE_SV is 56, the size of the dv_tmp and new sv arrays the application manager
     * allocates during activation.
     */
    public static final short LNG_BYTE_SV = 56;
    /**
     * Each custom FAD is its standard FAD plus 112 characters in both encodings: 34 + 112 = 146
     * and 54 + 112 = 166 for DEC_2, and 30 + 112 = 142 and 46 + 112 = 158 for hex.
     */
    public static final short LNG_FAD_CUST_BASIC_DEC_2 = 146;
    public static final short LNG_FAD_CUST_HIGH_DEC_2 = 166;
    public static final short LNG_FAD_CUST_BASIC_HEX = LNG_FAD_STD_BASIC_HEX + LNG_HEXA_SV;
    //142
    public static final short LNG_FAD_CUST_HIGH_HEX = LNG_FAD_STD_HIGH_HEX + LNG_HEXA_SV;
    //158
    public static final int XFAD_IDX_ACODE1 = 126;


    /**
         Variable constants
         ALEA_LNG
         ALEA_CHS_MAX_LNG
         MIN_PIN_LNG
         SNP_LNG
         SNS_LNG
         ACODE_LNG
         RESP_LNG
         MIN_RESP_LNG
         MIN_DPALGO_OTP_LNG
         MAX_DPALGO_RHC_LNG
         DPJPHONEV1_HIGH_FAD_LENGTH
         FAD_CUSTOM_HIGH_HEXA
         FAD_STANDARD_HIGH_HEXA
         HIGH_SECURITY_SCHEME
         BASIC_SECURITY_SCHEME
    */
    public static final short ALEA_LNG = 64;
    /**
     * ALEA_CHS_MAX_LNG is 64 * 8 = 512.
     */
    public static final short ALEA_CHS_MAX_LNG = ALEA_LNG * 8;
    //512;
    public static final short MIN_PIN_LNG = 4;
    /**
     * SNP_LNG of 3 matches the SV layout: the SNP starts at SV_IDX_SNP = 2, so its bytes 2 to 4
     * end just before SV_IDX_SERIAL_CODE = 5.
     */
    public static final int SNP_LNG = 3;
    public static final int SNS_LNG = LNG_SNS;
    public static final int ACODE_LNG_DEC2 = 20;
    /**
     * Activation codes and responses are 16 characters in hex and 20 in DEC_2.
     */
    public static final int ACODE_LNG_HEXA = 16;
    public static final int RESP_LNG_DEC2 = 20;
    public static final int RESP_LNG = 16;
    public static final int MIN_RESP_LNG = 4;
    public static final int MIN_DPALGO_OTP_LNG = 6;
    public static final int MAX_DPALGO_RHC_LNG = 8;
    /**
     * DEF_RHC_AND_OTP_LNG is 6 + 8 = 14, the minimum OTP length plus the maximum RHC length.
     */
    public static final int DEF_RHC_AND_OTP_LNG = MIN_DPALGO_OTP_LNG + MAX_DPALGO_RHC_LNG;
    public static final int DPJPHONEV1_HIGH_FAD_LENGTH = 47;
    public static final int FAD_CUSTOM_HIGH_HEXA = LNG_FAD_CUST_HIGH_HEX;
    //158;
    public static final int FAD_STANDARD_HIGH_HEXA = LNG_FAD_STD_HIGH_HEX;
    //46;
    public static final int FAD_CUSTOM_HIGH_DEC2 = LNG_FAD_CUST_HIGH_DEC_2;
    //166;
    public static final int FAD_STANDARD_HIGH_DEC2 = LNG_FAD_STD_HIGH_DEC_2;
    //54;
    public static final int FAD_LENGTH_INDEX = LNG_SNS * 3;
    //21

    public static final int HIGH_SECURITY_SCHEME = VDS_TRUE << 5;
    /**
     * HIGH_SECURITY_SCHEME is 1 << 5 = 0x20 and BASIC_SECURITY_SCHEME is 1 << 4 = 0x10, the same
     * values as HIGH_ACTIVATION and BASIC_ACTIVATION.
     */
    public static final int BASIC_SECURITY_SCHEME = VDS_TRUE << 4;

    /**************************************** Security Data Fields constants **********************************************/

    public static final int SV_IDX_SNP = 2;
    public static final int SV_IDX_SERIAL_CODE = 5;
    /**
     * The SV offsets from 21 to 30 are each FAD_LENGTH_INDEX (7 * 3 = 21) plus a step, so changing
     * LNG_SNS shifts the whole block.
     */
    public static final int SV_IDX_FAD_LENGTH = FAD_LENGTH_INDEX;
    //21
    public static final int SV_IDX_FAD_TYPE = SV_IDX_FAD_LENGTH + 1;
    //22
    public static final byte SEC_LVL_NO_CHECK = 0;
    public static final int SV_IDX_PIN_CHK_LVL = SV_IDX_FAD_LENGTH + 2;
    //23
    public static final byte SEC_LVL_CHECKSUM = 1;
    public static final byte SEC_LVL_HASH = 2;
    /**
     * SEC_LVL_NONE is 15, the same value as LSB_MASK and DISABLED.
     */
    public static final byte SEC_LVL_NONE = 15;
    /**
     * Offset 24. The application manager reads it through this constant in getPINMinLength.
     */
    public static final int SV_IDX_PIN_MIN_LNG = SV_IDX_FAD_LENGTH + 3;
    //24
    public static final int SV_IDX_PIN_CHNG = SV_IDX_FAD_LENGTH + 4;
    //25
    public static final byte WEAK_PIN_CONTROL_ON = 2;
    public static final int SV_IDX_PIN_FATAL = SV_IDX_FAD_LENGTH + 5;
    //26
    public static final int SV_IDX_PIN_WAIT = SV_IDX_FAD_LENGTH + 6;
    //27
    public static final int SV_IDX_TIMEOUT = SV_IDX_FAD_LENGTH + 7;
    //28
    public static final int SV_IDX_PIN_WAIT_TIME = SV_IDX_FAD_LENGTH + 8;
    //29
    public static final int SV_IDX_ITERATION_NB = SV_IDX_FAD_LENGTH + 8;
    //29
    public static final int SV_IDX_APP_PENALTY = SV_IDX_FAD_LENGTH + 9;
    //30
    public static final int APP_PENALTY_RESET = 0;
    public static final int APP_PENALTY_GEN_INVALID = 1;
    /**
     * SV_SHIFT is the stride between per-application blocks. The second application's copy of an
     * SV_IDX_APPi_* field lies 9 bytes later, so its enabled flag is at 38 + 9 = 47, which is
     * where the application manager reads it.
     */
    public static final int SV_SHIFT = 9;
    //9
    public static final int SV_IDX_APPi_CODEWORD = (SV_IDX_APP_PENALTY + 1);
    //31
    public static final int SV_IDX_APPi_DES = SV_IDX_APP_PENALTY + 5;
    //35
    public static final int SV_IDX_APPi_RHC_LNG = SV_IDX_APP_PENALTY + 6;
    //36
    public static final int SV_IDX_APPi_LNG = SV_IDX_APP_PENALTY + 6;
    //36
    public static final int SV_IDX_APPi_CHK_DIGIT = SV_IDX_APP_PENALTY + 7;
    //37
    public static final int SV_IDX_APPi_ENABLED = SV_IDX_APP_PENALTY + 8;
    //38
    public static final int SV_IDX_APP1_TYPE = SV_IDX_APPi_ENABLED + 1;
    //39
    public static final int SV_IDX_DF_NB = SV_IDX_APPi_ENABLED + 1 + SV_SHIFT;
    //48
    public static final int SV_IDX_APP2_TYPE = SV_IDX_APPi_ENABLED + 1 + SV_SHIFT + 1;
    //49
    public static final int SV_IDX_REACTIVATION_FATAL = SV_IDX_APPi_ENABLED + 1 + SV_SHIFT + 2;
    //50
    public static final int SV_IDX_EBANKING_DEF = 51; // EBanking parameters
    /**
     * SIGNATURE_ENABLED, TDS_ENABLED and ERC_ENABLED are separate bits (1, 2 and 0x10) and can be
     * combined in one flag byte.
     */
    public static final int SIGNATURE_ENABLED = 1;
    public static final int TDS_ENABLED = 2;
    public static final int ERC_ENABLED = 0x10;

    /**
     * The EBANKING_* and MSIGNATURE_* bit sets have identical values (1, 2, 4, 0x10, 0x20), so a
     * bit test written for one works the same for the other.
     */
    public static final int EBANKING_ENABLED = 1;
    public static final int EBANKING_ID_INCLUDES_USERID = 2;
    public static final int EBANKING_ENCRYPTED = 4;
    public static final int EBANKING_MENU_ITEM_ON = 0x10;
    public static final int EBANKING_SHOW_OTP_1ST = 0x20;

    public static final int SV_IDX_MSIGNATURE_DEF = 52;
    public static final int MSIGNATURE_ENABLED = 1;
    public static final int MSIGNATURE_ID_INCLUDES_USERID = 2;
    public static final int MSIGNATURE_ENCRYPTED = 4;
    public static final int MSIGNATURE_MENU_ITEM_ON = 0x10;
    public static final int MSIGNATURE_SHOW_OTP_1ST = 0x20;

    public static final int SV_IDX_ONLINE_SERVER_ACTIVATION = 53;
    public static final int ONLINE_SERVER_ACTIVATION_ENABLED = 1;

    /**************************************** END OF Security Data Fields constants **********************************************/

    /* Dynamic Variables Index */
    public static final int DV_IDX_STATUS = 1;
    /**
     * The STATUS_* values 0 to 6 are compared by the application manager with the byte at
     * DV_IDX_STATUS (dv[1]): 0 means not activated, 1 means activated, and 5 means
     * generate-invalid-OTP.
     */
    public static final int STATUS_NOT_ACTIVATED = 0;
    public static final int STATUS_ACTIVATED = 1;
    public static final int STATUS_LOCKED = 2;
    public static final int STATUS_LOCKED_WAIT = 3;
    public static final int STATUS_LOCKED_UNL_CHAL = 4;
    public static final int STATUS_GEN_INVALID_OTP = 5;
    public static final int STATUS_REACTIVATION_LOCK = 6;
    /**
     * The SNs take LNG_SNS = 7 bytes from offset 2, ending at 8, just before
     * DV_IDX_REACTIVATION_FATAL_COUNTER = 9.
     */
    public static final int DV_IDX_SNS = 2;
    public static final int DV_IDX_REACTIVATION_FATAL_COUNTER = 9;
    /**
     * The fields at 10 and 18 are 8 bytes each (10 to 17 and 18 to 25). The time and event fields
     * take 4 bytes each (26 to 29 and 30 to 33).
     */
    public static final int DV_IDX_DES1KEY = 10;
    public static final int DV_IDX_DES2KEY = 18;
    public static final int DV_IDX_LAST_TIME_USED = 26;
    public static final int DV_IDX_LAST_EVENT_USED = 30;
    /**
     * DV_SHIFT is SNS_LNG + 1 = 8, so the IV area starting at 34 spans 16 bytes (IVLEFT at 34,
     * IVRIGHT at 38), and the PIN secret lands at 34 + 16 = 50.
     */
    public static final int DV_SHIFT = SNS_LNG + 1;
    public static final int DV_IDX_APPi_IVLEFT = (DV_IDX_LAST_EVENT_USED + 4);
    public static final int DV_IDX_APPi_IVRIGHT = (DV_IDX_APPi_IVLEFT + 4);
    public static final int DV_IDX_PIN_SECRET = (DV_IDX_APPi_IVLEFT + DV_SHIFT * 2);
    /**
     * The PIN secret takes 4 bytes (50 to 53), the same 4 bytes the application manager saves and
     * restores during activation. The fatal counter at 54 and the wait counter at 55 then end
     * inside a 56-byte DV.
     */
    public static final int DV_IDX_PIN_FATAL_COUNTER = (DV_IDX_PIN_SECRET + 4);
    public static final int DV_IDX_PIN_WAIT_COUNTER = (DV_IDX_PIN_SECRET + 5);

    /***************** Masks ***********************************/
    public static final int MSB_MASK = 0xF0;
    /**
     * MSB_MASK and LSB_MASK select the high and low nibble of a byte value; for example, 0xA5 &
     * 0xF0 = 0xA0 and 0xA5 & 0x0F = 0x05.
     */
    public static final int LSB_MASK = 0x0F;
    public static final int DISABLED = LSB_MASK;

    /*****************ACTIVATION SPECIFIC ERROR CODES ********************************/
    /****************************************************************************************************
     ERROR_INVALID_ACTIVATION_CODE_PART1
     Description :
     Invalid activation code part1
     ****************************************************************************************************/
    public static final int ERROR_INVALID_ACTIVATION_CODE_PART1 = -1;
    /****************************************************************************************************

     ERROR_INVALID_ACTIVATION_CODE_PART2
     Description :
     Invalid activation code part2
     ****************************************************************************************************/
    public static final int ERROR_INVALID_ACTIVATION_CODE_PART2 = -2;
    /****************************************************************************************************

     ERROR_SERIAL_NUMBER
     Description :
     Invalid serial number
     ****************************************************************************************************/
    public static final int ERROR_SERIAL_NUMBER = -3;
    /****************************************************************************************************

     ERROR_INCORRECT_PIN_DATA
     Description :
     The PIN does not meet the criterias
     ****************************************************************************************************/
    public static final int ERROR_INCORRECT_PIN_DATA = -4;

    /****************************************************************************************************

     ERROR_INVALID_CHANGE_PIN
     Description :
     Invalid PIN change
     ****************************************************************************************************/
    public static final int ERROR_INVALID_CHANGE_PIN = -5;
    /****************************************************************************************************

     ERROR_INVALID_CHANGE_DV_KEY
     Description :
     Invalid DV key change
     ****************************************************************************************************/
    public static final int ERROR_INVALID_CHANGE_DV_KEY = -6;

    /****************************************************************************************************

     ERROR_INVALID_REACTIVATION_CODE_PART1
     Description :
     Invalid reactivate code part 1
     ****************************************************************************************************/
    public static final int ERROR_INVALID_REACTIVATION_CODE_PART1 = -7;


    /****************************************************************************************************

     ERROR_INVALID_REACTIVATION_CODE_PART2
     Description :
     Invalid reactivate code part 2
     ****************************************************************************************************/
    public static final int ERROR_INVALID_REACTIVATION_CODE_PART2 = -8;


/********************************* X_DP_ALGO *************************/

    public static final long LT_TI_USED = 0x00008000L;
    /**
     * The application manager tests COUNT_INCR (0x2000) and LT_TI_USED (0x8000) as (codeword &
     * mask) == mask on the codeword of each application.
     */
    public static final long COUNT_INCR = 0x00002000L;    //true if counter is increased else false
    public static final long CHAL1_USED = 0x00020000L;
    public static final long CHAL2_USED = 0x00010000L;
    /**
     * INPUT_TYPE covers bits 18 and 19, while INPUT_FILL2 covers bits 16 to 19, so INPUT_FILL2
     * also includes CHAL1_USED (0x20000) and CHAL2_USED (0x10000).
     */
    public static final long INPUT_TYPE = 0x000C0000L;
    public static final long INPUT_FILL = 0x000000F0L;
    public static final long INPUT_FILL2 = 0x000f0000L;
    public static final long AUTH32_EXOR = 0x00000800L;
    public static final long DP_ALGO = 0x00000200L;
    public static final long REPEAT_DES = 0x00000100L;
    /**
     * TIMER_UNIT is the low nibble of the codeword, and INPUT_FILL is the nibble above it (0xF0).
     */
    public static final long TIMER_UNIT = 0x0000000FL;
    /**
     * DP_HH_SYNC has the same value as LT_TI_USED, 0x8000, so a test on either mask reads the same
     * bit.
     */
    public static final long DP_HH_SYNC = 0x00008000L;
    public static final long IV_R_USED = 0x00001000L;
    public static final long IV_L_USED = 0x00004000L;

    /**
     * These sync-digit masks are int rather than long and select bit 30 and bit 27.
     */
    public static final int EVENT_SYNC_DIGIT_MASK = 0x40000000;
    public static final int TIME_SYNC_DIGIT_MASK = 0x08000000;

    public static final long CONCATENATED = 0x00400000L;

    public static final int SEARCH_TIME_WINDOW = (60 * 60); // 1 hour
    public static final int TIME_STEP = 36;
    public static final int DEFAULT_T_RESCALE = 36;
    public static final int DEFAULT_STEP_SIZE = 100;

    public static final int DP_HH_SYNC_T_RESCALE = (60 * 60);
    public static final int DP_HH_SYNC_STEP_SIZE = 24;

    public static final int WRONG_MP_TIME = -20000;

    /**
     * WRONG_MP_TIME and WRONG_SEARCH_INDEX are negative, like the activation error codes above;
     * WRONG_SEARCH_INDEX (-9) comes right after the last of those, -8.
     */
    public static final int WRONG_SEARCH_INDEX = -9;
}
