/*
 * String key constants, 25 in all and each with a distinct value, so no two constants refer to the
 * same key; they fall into activation keys, PIN, serial, codeword, counter and version keys, and
 * reactivation keys.
 */
package com.cyvevex.digipass.managers.constants;

/**
 * Constants that will be used for interacting with the API
 */
public class VDS_ManagerConstants {
	
	//#######################################################
	//#                 API 	                            #
	//#######################################################
	
	// Authentication and Activation
	public static final String ALEA_KEY = "alea";
	public static final String CHS_KEY = "chs";
	public static final String XFAD_KEY = "xfad";
	public static final String SNS_KEY = "sns";
	public static final String ALEA_KEY_BYTE = "alea_byte";
	
	/**
	 * Suffixes don't follow one pattern: for alea the plain key is "alea" and ALEA_KEY_BYTE adds
	 * "_byte", while SV_KEY_BYTE is the plain "sv" and SV_KEY_STRING adds "_string".
	 */
	public static final String SV_KEY_BYTE = "sv";
	public static final String SV_KEY_STRING = "sv_string";

    /**
     * Dynamic vector
     */
    public static final String DV_KEY_BYTE = "dv";
    public static final String USERID_KEY = "userID";
    public static final String ID_KEY = "ID";
    public static final String CS_SHIFT_KEY_STRING = "cs_shift";
	
	/**
	 * The DEC2 in these names doesn't appear in their values, unlike ERC_DEC2_KEY, whose value is
	 * "erc_dec2".
	 */
	public static final String AC1_DEC2_KEY = "acode1";
	public static final String AC2_DEC2_KEY = "acode2";
	public static final String PIN_KEY = "PIN";
	public static final String OLD_PIN_KEY = "oldPIN";
	public static final String SERIAL_KEY = "serial";
	
	public static final String APP1_CODEWORD_KEY = "codeword1";
	public static final String APP2_CODEWORD_KEY = "codeword2";
	public static final String DEVICE_TIME_KEY = "device_time";
	public static final String APP1_COUNTER_KEY = "app1_counter";
	public static final String APP2_COUNTER_KEY = "app2_counter";
	public static final String VERSION_KEY = "version";
	
	// Reactivation
	public static final String ERC_DEC2_KEY = "erc_dec2";
	public static final String ERC_HEX_KEY = "erc_hex";
	public static final String XERC_KEY = "xerc";

}
