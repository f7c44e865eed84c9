package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * [SDK API] (v4.x) The WBCSDK class contains all the white-box cryptography methods used by DIGIPASS.
 */

public class WBCSDK {

    /**
     * Version of the WBCSDK.
     */
    public static final String VERSION = "4.21.1";

    /**
     * This method encrypts data using white-box cryptography (WBC).
     *
     * @param cryptoMechanism
     *             The {@link UtilitiesSDKConstants} value indicating the crypto mechanism to use for encryption.
     * @param cryptoMode
     *             The {@link UtilitiesSDKConstants} value indicating the crypto mode to use for encryption.
     * @param wbcsdkTables
     *             The {@link WBCSDKTables} instance containing the WBC tables.
     * @param initializationVector
     *             The initialization vector. Its length must be equal to the current crypto mechanism block size.
     *             Set this parameter to {@code null} or a byte[] of length 0 if the current crypto mode doesn't make
     *             use of it.
     * @param dataIn
     *             The data to be encrypted.
     * @throws WBCSDKException
     *             When the method cannot be executed successfully, and always with one of the following values in the
     *             exception code:
     *             - {@link WBCSDKErrorCodes#CRYPTO_MECHANISM_INVALID}
     *             - {@link WBCSDKErrorCodes#CRYPTO_MODE_INVALID}
     *             - {@link WBCSDKErrorCodes#WBCSDK_TABLES_INVALID}
     *             - {@link WBCSDKErrorCodes#INITIAL_VECTOR_NULL}
     *             - {@link WBCSDKErrorCodes#INITIAL_VECTOR_INCORRECT_LENGTH}
     *             - {@link WBCSDKErrorCodes#INPUT_DATA_NULL}
     *             - {@link WBCSDKErrorCodes#INPUT_DATA_INCORRECT_LENGTH}
     *             - {@link WBCSDKErrorCodes#INTERNAL_ERROR}
     * @return The encrypted data.
     */
    public static byte[] encrypt (final byte cryptoMechanism, final byte cryptoMode, final WBCSDKTables wbcsdkTables,
                                  final byte[] initializationVector, final byte[] dataIn) throws WBCSDKException {
        // Any exception other than WBCSDKException, including one thrown by UtilitiesSDK itself,
        // is turned into INTERNAL_ERROR by the outer catch, so callers only ever see a
        // WBCSDKException carrying one of the listed codes.
        try {
            if (wbcsdkTables == null) {
                throw new WBCSDKException (WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
            } else {
                // Retrieve the white-box cryptography tables from the WBCSDKTables instance
                final MzdMatrix initialEncoding;
                final byte[][][][] typeIA_input_sbox;
                final byte[][][][] typeIAs;
                final byte[][][][][] typeIV_IAs;
                final byte[][][][][] typeIIs;
                final byte[][][][][][] typeIV_IIs;
                final byte[][][][][] typeIIIs;
                final byte[][][][][][] typeIV_IIIs;
                final byte[][][][] typeIBs;
                final byte[][][][][] typeIV_IBs;
                final MzdMatrix finalDecoding;
                final byte[][][][] typeIB_output_sbox_inv;
                // The tables are read under a lock on WBCSDK.class, so two threads using this
                // method never run the getters at the same time; the crypto call below runs
                // outside the lock and may overlap with other calls.
                synchronized (WBCSDK.class) {
                    try {
                        initialEncoding = wbcsdkTables.getInitialEncoding();
                        typeIA_input_sbox = wbcsdkTables.getTypeIA_input_sbox();
                        typeIAs = wbcsdkTables.getTypeIAs();
                        typeIV_IAs = wbcsdkTables.getTypeIV_IAs();
                        typeIIs = wbcsdkTables.getTypeIIs();
                        typeIV_IIs = wbcsdkTables.getTypeIV_IIs();
                        typeIIIs = wbcsdkTables.getTypeIIIs();
                        typeIV_IIIs = wbcsdkTables.getTypeIV_IIIs();
                        typeIBs = wbcsdkTables.getTypeIBs();
                        typeIV_IBs = wbcsdkTables.getTypeIV_IBs();
                        finalDecoding = wbcsdkTables.getFinalDecoding();
                        typeIB_output_sbox_inv = wbcsdkTables.getTypeIB_output_sbox_inv();
                    } catch (Exception e) {
                        // Any failure while reading a table, such as a getter throwing, is
                        // reported as invalid tables rather than as an internal error; the
                        // original exception is not attached as the cause.
                        throw new WBCSDKException (WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
                    }
                }

                // Call the encryption method and map the UtilitiesSDK return codes to WBCSDK error codes
                final UtilitiesSDKCryptoResponse utilitiesSDKCryptoResponse = UtilitiesSDK.encrypt (
                        cryptoMechanism, cryptoMode, initialEncoding, typeIA_input_sbox, typeIAs, typeIV_IAs, typeIIs,
                        typeIV_IIs, typeIIIs, typeIV_IIIs, typeIBs, typeIV_IBs, finalDecoding, typeIB_output_sbox_inv,
                        initializationVector, dataIn);
                // Each UtilitiesSDK return code maps to exactly one WBCSDK code; any code not
                // listed here, even a negative one, falls through to INTERNAL_ERROR.
                if (utilitiesSDKCryptoResponse.getReturnCode () == 0) {
                    return utilitiesSDKCryptoResponse.getOutputData ();
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4201) {
                    throw new WBCSDKException (WBCSDKErrorCodes.CRYPTO_MECHANISM_INVALID);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4202) {
                    throw new WBCSDKException (WBCSDKErrorCodes.CRYPTO_MODE_INVALID);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4207) {
                    throw new WBCSDKException (WBCSDKErrorCodes.INITIAL_VECTOR_INCORRECT_LENGTH);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4232) {
                    throw new WBCSDKException (WBCSDKErrorCodes.INITIAL_VECTOR_NULL);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4206) {
                    throw new WBCSDKException (WBCSDKErrorCodes.INPUT_DATA_INCORRECT_LENGTH);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4205) {
                    throw new WBCSDKException (WBCSDKErrorCodes.INPUT_DATA_NULL);
                } else if (utilitiesSDKCryptoResponse.getReturnCode () == -4231) {
                    // UtilitiesSDK can also reject the table contents after they were read without
                    // error, which gives the same code as a null tables object.
                    throw new WBCSDKException (WBCSDKErrorCodes.WBCSDK_TABLES_INVALID);
                } else {
                    throw new WBCSDKException (WBCSDKErrorCodes.INTERNAL_ERROR);
                }
            }
        } catch (WBCSDKException e) {
            // WBCSDKException is rethrown unchanged so its specific code is not overwritten by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new WBCSDKException (WBCSDKErrorCodes.INTERNAL_ERROR);
        }
    }

    /**
     * This method decrypts data using white-box cryptography (WBC).
     *
     * @param cryptoMechanism
     *             The {@link UtilitiesSDKConstants} value indicating the crypto mechanism to use for encryption.
     * @param cryptoMode
     *             The {@link UtilitiesSDKConstants} value indicating the crypto mode to use for encryption.
     * @param wbcsdkTables
     *             The {@link WBCSDKTables} instance containing the WBC tables.
     * @param initializationVector
     *             The initialization vector. Its length must be equal to the current crypto mechanism block size.
     *             Set this parameter to {@code null} or a byte[] of length 0 if the current crypto mode doesn't make
     *             use of it.
     * @param dataIn
     *             The data to be decrypted.
     * @throws WBCSDKException
     *             When the method cannot be executed successfully, and always with one of the following values in the
     *             exception code:
     *             - {@link WBCSDKErrorCodes#CRYPTO_MECHANISM_INVALID}
     *             - {@link WBCSDKErrorCodes#CRYPTO_MODE_INVALID}
     *             - {@link WBCSDKErrorCodes#WBCSDK_TABLES_INVALID}
     *             - {@link WBCSDKErrorCodes#INITIAL_VECTOR_NULL}
     *             - {@link WBCSDKErrorCodes#INITIAL_VECTOR_INCORRECT_LENGTH}
     *             - {@link WBCSDKErrorCodes#INPUT_DATA_NULL}
     *             - {@link WBCSDKErrorCodes#INPUT_DATA_INCORRECT_LENGTH}
     *             - {@link WBCSDKErrorCodes#INTERNAL_ERROR}
     * @return The decrypted data.
     */
    public static byte[] decrypt (final byte cryptoMechanism, final byte cryptoMode, final WBCSDKTables wbcsdkTables,
                                  final byte[] initializationVector, final byte[] dataIn) throws WBCSDKException {
        // Decryption reuses the encrypt path with the same tables and arguments. Which direction
        // is applied therefore depends only on the tables and the mechanism and mode passed in.
        return encrypt (cryptoMechanism, cryptoMode, wbcsdkTables, initializationVector, dataIn);
    }

}
