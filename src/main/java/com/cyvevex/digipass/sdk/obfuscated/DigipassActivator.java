/*
 * Activates a software token and reports its stored properties. A DigipassActivator instance holds
 * the parameters parsed from a static vector, the mutable state that is written back as a dynamic
 * vector, and up to eight code applications. AccountLoader builds each instance from the vectors,
 * and the static methods change it and return a response that carries the re-serialized dynamic
 * vector. Activation runs from activate or activateFromMessage into activateSecure, which calls
 * loadDigipass, deriveKey, validateActivationInput, validateActivationContext and
 * generateKeysFromSecret in that order. activateSecure clears the key buffers before each of its
 * returns. Helpers compute check digits, classify token types, derive device-bound secrets and
 * convert secure channel messages.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.crypto.params.DESParameters;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.AccountLoader;
import com.cyvevex.digipass.sdk.models.CodeFormat;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.models.DigipassParams;
import com.cyvevex.digipass.sdk.models.DigipassState;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.DigipassSDKReturnCodes;

/*
     * Holds all the Digipass data.
     */
public final class DigipassActivator implements DigipassSDKConstants, DigipassModel {

    /**
     * Values read from the static vector, such as version, serial number, master key and policy
     * flags. validateActivationContext can overwrite masterKey in place, and loadDigipass rewrites
     * serialNumber.
     */
    public DigipassParams digipassParams;
    /**
     * State that changes during use, such as status, fatal counters, encrypted keys and version
     * markers. AccountLoader.toDynamicVector serializes it into the dynamic vector that responses
     * return.
     */
    public DigipassState stateData;
    /**
     * Fixed array of eight slots. Only the first applicationCount entries are read: every loop
     * here stops at applicationCount, so later slots may stay null.
     */
    private CodeFormat[] applications; // Max 8 applications
    /**
     * Separate from the applications array. It is returned for code 100 and reported as the
     * activation crypto application.
     */
    public CodeFormat defaultApplication; // the Crypto Application
    /**
     * Number of filled slots at the start of applications. Every loop and the range check in
     * setApplicationEnabled use it as the upper bound.
     */
    public int applicationCount;

    /**
     * Creates empty containers. The eight application slots start as null, so any slot below
     * applicationCount must be filled before a loop dereferences it.
     */
    public DigipassActivator() {
        digipassParams = new DigipassParams();
        stateData = new DigipassState();
        applications = new CodeFormat[8];
        defaultApplication = new CodeFormat();
    }

    /**
     * Wipes the stored keys and the master key.
     */
    public final void wipeSecrets() {
        // Each key array is cleared in place through resetBytesArray, so the references stay valid
        // but their contents are gone. Any response that needs these keys must be built before
        // this call, as activateSecure does.
        UtilitiesSDK.resetBytesArray(stateData.auxiliaryKeys);
        UtilitiesSDK.resetBytesArray(stateData.encryptedOtpKeys);
        UtilitiesSDK.resetBytesArray(stateData.auxiliaryDpPlusKeys);
        UtilitiesSDK.resetBytesArray(stateData.encryptedDpPlusOtpKeys);
        // The master key lives in digipassParams, not in stateData. For version 7 and below,
        // validateActivationContext may have replaced it in place with its decrypted form, and
        // this call clears that copy too.
        UtilitiesSDK.resetBytesArray(digipassParams.masterKey);
        UtilitiesSDK.resetBytesArray(stateData.payloadKey);
        UtilitiesSDK.resetBytesArray(stateData.payloadIntegrityKey);
        UtilitiesSDK.resetBytesArray(stateData.secureChannelKey);
        UtilitiesSDK.resetBytesArray(stateData.secureChannelIntegrityKey);
    }

    public final boolean isActivated() {
        // STATUS_GENERATE_INVALID_OTP also counts as activated. validateVector sets that status
        // when reactivation penalties run out and penaltyResetMode is nonzero, so such a token
        // still passes the check in setApplicationEnabled.
        return stateData.status == STATUS_ACTIVATED || stateData.status == STATUS_GENERATE_INVALID_OTP;
    }

    private boolean hasPendingApplication() {
        // Checks the pending flag on the first applicationCount entries. generateKeysFromSecret
        // calls this to decide whether to compute the second, DP+ half of the key block.
        for (int i = 0; i < applicationCount; i++)
            if (applications[i].pending)
                return true;

        return false;
    }

    /**
     * Gets the application having index code.
     *
     * @param code the application index, or 100 for the crypto application
     * @return the application, or null if none has this index
     */
    public final CodeFormat getApplicationByCode(int code) {
        // if application code is 100 then return the crypto application
        if (code == 100) return defaultApplication;

        // Matches on each application's index field, not on its array position, and the first
        // match wins. The result is null when no filled slot carries the code.
        for (int i = 0; i < applicationCount; i++) {
            if (applications[i].index == code) {
                return applications[i];
            }
        }

        return null;
    }

    public final CodeFormat[] getApplications() {
        // Returns the internal array itself, including slots past applicationCount, so callers
        // must bound their loops by applicationCount.
        return applications;
    }

    /**
     * @param staticVector
     * @param dynamicVector
     * @param index
     * @param enable
     * @return the sdkMessage response.
     */
    public static ManageApplicationResponse setApplicationEnabled(byte[] staticVector,
                                                                  byte[] dynamicVector, int index, boolean enable) {
        // Loads the token, flips one application's enabled flag and returns the new dynamic
        // vector. The stored vectors are never changed here; the caller must persist the returned
        // dynamic vector.
        DigipassActivator digipass;

        try {
            // Both vectors are needed, because the status checked next comes from the dynamic
            // state.
            digipass = AccountLoader.loadFromVectors(staticVector, dynamicVector);
            // Error responses from here still carry a freshly serialized dynamic vector, so the
            // caller always gets a vector, even unchanged.
            if (!digipass.isActivated())
                return new ManageApplicationResponse(DigipassSDKReturnCodes.STATUS_INVALID,
                        AccountLoader.toDynamicVector(digipass));

            // Accepts only 1 to applicationCount. Code 100, which getApplicationByCode maps to the
            // crypto application, fails this check, so the crypto application cannot be toggled
            // here.
            if (index <= 0 || index > digipass.applicationCount)
                return new ManageApplicationResponse(DigipassSDKReturnCodes.CRYPTO_APPLICATION_INDEX_INVALID,
                        AccountLoader.toDynamicVector(digipass));

            // The lookup uses the index field, so the range check above does not guarantee a
            // match. A null result throws here, and the generic catch reports it as UNKNOWN_ERROR.
            digipass.getApplicationByCode(index).enabled = enable;

        } catch (DigipassException e) {
            // A DigipassException from loading gives an error code only, with no dynamic vector.
            return new ManageApplicationResponse(e.getErrorCode());
        } catch (Exception e) {
            return new ManageApplicationResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
        }

        // Return code 0 together with the dynamic vector serialized after the change.
        return new ManageApplicationResponse(0,
                AccountLoader.toDynamicVector(digipass));
    }

    /**
     * @param staticVector
     * @param dynamicVector
     * @param activationCode
     * @return the sdkMessage response.
     */
    public static DigipassPropertiesResponse getDigipassProperties(byte[] staticVector,
                                                                   byte[] dynamicVector, String activationCode) {
        // Builds a properties report from one of three sources: the header of an activation code,
        // a static vector alone, or both vectors.
        DigipassActivator digipass;

        try {
            // When both vectors are null, the activation code is the only source. State fields
            // then hold whatever the loader sets from the header alone.
            if (staticVector == null && dynamicVector == null) {
                // Validating first makes sure extractHeader gets a hexadecimal string long enough
                // for its fixed-position reads.
                int returnCode = validateActivationCode(activationCode);
                if (returnCode != 0)
                    throw new DigipassException(returnCode);

                // Extract the header containing the digipass info
                // and convert the info into a digipass object
                byte[] header = extractHeader(activationCode);
                // The extracted header bytes have the same layout as a static vector, so the same
                // loader parses them.
                digipass = AccountLoader.loadFromStaticVector(header);
            } else {
                // With only a static vector, no dynamic state is loaded. Status and counters then
                // report the loader's defaults for a fresh token.
                if (dynamicVector == null) digipass = AccountLoader.loadFromStaticVector(staticVector);
                else digipass = AccountLoader.loadFromVectors(staticVector, dynamicVector);
            }

            // Return code 0. The setters below copy parameters and state field by field.
            DigipassPropertiesResponse response = new DigipassPropertiesResponse(
                    0);
            response.setVersion(digipass.digipassParams.version);
            response.setStatus(digipass.stateData.status);
            response.setSerialNumber(digipass.digipassParams.serialNumber);
            response.setPasswordMandatory(digipass.digipassParams.passwordMandatory);
            response.setPasswordProtected(digipass.stateData.passwordProtected);
            response.setPasswordMinLength(digipass.digipassParams.passwordMinLength);
            response.setPasswordMaxLength(digipass.digipassParams.passwordMaxLength);
            response.setWeakPasswordControl(digipass.digipassParams.weakPasswordControl);
            response.setPasswordCheckLevel(digipass.digipassParams.passwordCheckLevel);
            // The flag is true exactly when penaltyResetMode is 0. That is the mode in which
            // validateVector locks the token once the reactivation counter reaches zero.
            response
                    .setPenaltyResetAction(digipass.digipassParams.penaltyResetMode == 0 ? true
                            : false);
            response.setPasswordFatal(digipass.digipassParams.passwordFatal);
            response.setPasswordFatalCounter(digipass.stateData.passwordFatalCounter);
            response.setReactivationFatal(digipass.digipassParams.reactivationFatal);
            response.setReactivationFatalCounter(digipass.stateData.reactivationFatalCounter);
            // Passing false makes isDerivationSupported consider only non-DP+ applications.
            response.setTokenDerivationSupported(isDerivationSupported(digipass,false));
            response.setHighSecurity(digipass.digipassParams.highSecurity);
            response.setDpPlusHighSecurity(digipass.digipassParams.dpPlusHighSecurity);
            response.setActivationCodeFormatHexa(digipass.digipassParams.activationCodeFormatHexa);
            response.setUseChecksumForActivationCode(digipass.digipassParams.useChecksumForActivationCode);
            // The current UTC time in whole seconds, truncated from milliseconds.
            response.setUtcTime(System.currentTimeMillis() / 1000);
            response.setMasterKey(digipass.digipassParams.masterKey);
            response.setIterationNumber(digipass.digipassParams.iterationNumber);
            response.setIterationPower(digipass.digipassParams.iterationPower);
            response.setUseSecretDerivation(digipass.digipassParams.useSecretDerivation);
            response.setStorageVersion(digipass.stateData.storageVersion);
            response.setCreationVersion(digipass.stateData.creationVersion);
            response.setTokenDerivationActivated(digipass.stateData.tokenDerivationActivated);
            response.setPasswordDerivationActivated(digipass.stateData.passwordDerivationActivated);
            response
                    .setMultiDeviceActivationEnabled(digipass.digipassParams.multiDeviceActivationEnabled);
            // The crypto application goes through the same conversion as the listed applications.
            response.setActivationCryptoApplication(toApplicationInfo(digipass.defaultApplication));
            response.setDeviceIdBitsNumber(digipass.digipassParams.deviceIdBitsNumber);
            response.setDeviceType(digipass.stateData.deviceType);
            response.setSequenceNumber(digipass.stateData.sequenceNumber);
            response.setPayloadKeyType(digipass.stateData.payloadKeyType);
            response.setSecureChannelEnabled(digipass.stateData.secureChannelEnabled);


            // The array is sized by applicationCount, so the report never includes the unused
            // slots.
            DigipassPropertiesResponse.Application[] applications = new DigipassPropertiesResponse.Application[digipass.applicationCount];
            CodeFormat[] codeFormat = digipass.applications;
            for (int i = 0; i < digipass.applicationCount; i++)
                applications[i] = toApplicationInfo(codeFormat[i]);
            response.setApplications(applications);

            return response;

        } catch (DigipassException e) {
            // Exceptions become a response holding only a return code. An unexpected exception
            // also keeps its cause.
            return new DigipassPropertiesResponse(e.getErrorCode());

        } catch (Exception e) {
            return new DigipassPropertiesResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);

        }
    }

    /**
     * Converts one application into its report form. A null input gives an Application with
     * default field values.
     */
    private static DigipassPropertiesResponse.Application toApplicationInfo(CodeFormat sdkApp) {
        DigipassPropertiesResponse.Application applicationInfo = new DigipassPropertiesResponse.Application();
        if (sdkApp != null) {
            applicationInfo.setIndex(sdkApp.index);
            applicationInfo.setName(sdkApp.name);
            applicationInfo.setEnabled(sdkApp.enabled);
            applicationInfo.setDpPlus(sdkApp.dpPlus);
            applicationInfo.setResponseLength(sdkApp.responseLength);
            applicationInfo.setHostCodeLength(sdkApp.hostCodeLength);
            applicationInfo.setCheckDigit(sdkApp.checkDigit);
            applicationInfo.setDataFieldNumber(sdkApp.dataFieldNumber);
            applicationInfo.setDataFieldsMinLength(sdkApp.dataFieldsMinLength);
            applicationInfo.setDataFieldsMaxLength(sdkApp.dataFieldsMaxLength);
            applicationInfo.setEventCounter(sdkApp.eventCounter);
            applicationInfo.setLastTimeUsed(sdkApp.lastTimeUsed);
            applicationInfo.setTimeBased(sdkApp.algorithm.timeBased);
            applicationInfo.setEventBased(sdkApp.algorithm.eventBased);
            applicationInfo.setOutputType(sdkApp.outputType);
            applicationInfo.setCodeword(sdkApp.algorithm.codeword);
            // The time step is derived from timeStepShift. Normally it is 8 shifted left by the
            // shift: a shift of 2 gives 32 and a shift of 3 gives 64.
            long shiftvalue = sdkApp.algorithm.timeStepShift;
            int timestep = 8 << (int) shiftvalue;
            // With extendedTimeStep and a shift above 7, the base becomes 15 and the shift is
            // taken modulo 8. For example, a shift of 9 gives 15 << 1 = 30.
            if (sdkApp.algorithm.extendedTimeStep && (shiftvalue > 7))
                timestep = 15 << (int) (shiftvalue % 8);
            applicationInfo.setTimeStep(timestep);
            // Modes 1 to 4 each map to a label decoded at run time by
            // UtilitiesSDK.decodeHiddenString. Any other mode leaves the authentication mode
            // unset.
            switch (sdkApp.authenticationMode) {
                case 1:
                    applicationInfo.setAuthenticationMode(UtilitiesSDK.decodeHiddenString("3F99"));
                    break;
                case 2:
                    applicationInfo.setAuthenticationMode(UtilitiesSDK.decodeHiddenString("2E84"));
                    break;
                case 3:
                    applicationInfo.setAuthenticationMode(UtilitiesSDK.decodeHiddenString("3E91"));
                    break;
                case 4:
                    applicationInfo.setAuthenticationMode(UtilitiesSDK.decodeHiddenString("209B"));
                default:
                    break;
            }
            // Set after the switch, so it applies in every mode case.
            applicationInfo.setScoreCapable(sdkApp.algorithm.scoreCapable);
        }
        return applicationInfo;
    }

    /**
     * Returns the string associated with a return code.
     *
     * @param errorCode
     * @return the string associated with the return code.
     */
    public static java.lang.String getReturnCodeString(int errorCode) {
        // Each known return code maps to a message decoded at run time from a fixed encoded
        // string. 0 has its own message, and every code without a case falls to the default
        // message.
        switch (errorCode) {
            case -4999:
                return UtilitiesSDK.decodeHiddenString("38B8237B6B0A220C9751D7BF0EAB3769C0CF7E3593AD92CDDCFA1C745BA7331691D9A98E98849BE82BE16A89F7822F1E65B9D6453141EE195C9EF4");
            case -4085:
                return UtilitiesSDK.decodeHiddenString("39BE2D35740F23589740D1B913FF3772DADC6E6789FEC5CBD6E01C6640F736178ECCA28B");
            case -4084:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F589AD7B5829E95DFA13DB96082E49934036EFACB");
            case -4083:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5890DDA9888B89DFA13DB96082E49934036EFACB");
            case -4082:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5895CBE7818A8D93E821EB2989EA863208");
            case -4081:
                return UtilitiesSDK.decodeHiddenString("39BE2D35771E235E9703D3B110E47226CED97833C0EF8085DBF1486250E22858CC98A6819BC1C8");
            case -4080:
                return UtilitiesSDK.decodeHiddenString("39BE2D35471125499C5785831FFE656383CA6E2694F897C099FD4F3551EE35199ED4A28B");
            case -4079:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2E93AD81CCCAF55E7950E366119298B3879AC1BB8109D059ADD4A566026EEDCB5F7F54FC");
            case -4078:
                return UtilitiesSDK.decodeHiddenString("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661D92D9A5839A85DFA120B97D84E2D602384CD0EF774260AF034A8FE4E3A8BF23");
            case -4077:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A728178898A38A9B889CA93AFC6DCCF399660563FC9F556441FD15418FB0CE8F9F19022745D8");
            case -4076:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CFD7E65C6C27822C0E49685D0FA5F7A47F5231B88");
            case -4075:
                return UtilitiesSDK.decodeHiddenString("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661C95CBA68D93849BE827F72998EF93663542DEF6665060DC505C9EE4FEAFB63721");
            case -4074:
                return UtilitiesSDK.decodeHiddenString("39BE2D3574112D58944CD7BD5CF07472CADA6A3389E28B85D2F145355CF4661192CEA6839685DFAA2BFA6899F49366187FB9DC577F5DE0040F99F5AAB0B93C3B0277FFDBE097AD158C855DA10225DF0BC24C4DED69FA0FE458E6");
            case -4073:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C68288EF984CCD7F158355CE9660C94DDE79C9A828ABA2BB96A84E698281467B9D2536240EE174ADBF9F9E6B63F264673FACBE5DBEC0682CC47BA1325D911D44C5EF763EF0DF348EFFA13F2E60438CA5FE1E900823D");
            case -4072:
                return UtilitiesSDK.decodeHiddenString("39BE2D356E1C25409051C0B117B16472C2D87E34C0E49685D0FA4A7459EE22");
            case -4071:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577142B429357D0A219B1786083D86322C0FE80C6CCE6593556EF271692DDABCF92848CBB2FFE6CCCEE85661865EFDE5A7857");
            case -4070:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C614CF7235895CBE786918290BA3CFC6A98");
            case -4069:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7950E9210C9498AE9CDF8891AB21EB7B89E482");
            case -4068:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C735AF52B198898AE9CDF8891AB21EB7B89E482");
            case -4067:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A7280D90D4");
            case -4066:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CF86426CDC37F6790EC96D6CEFB4E7115F7341788DDA49B9A85");
            case -4065:
                return UtilitiesSDK.decodeHiddenString("39BE2D35601C384DD245CCB510F56426C2DE6E678EE29185DAFB52615CE0331789CB");
            case -4064:
                return UtilitiesSDK.decodeHiddenString("39BE2D3574112D58944CD7BD5CF77E68C4C9793792E48BD199FD4F355BE8325898DDA18691849B");
            case -4063:
                return UtilitiesSDK.decodeHiddenString("39BE2D35701227499C03C1B50EF86167D7C56429C0E49685D7FB483546F2360893CAB38A9B");
            case -4059:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D1325589B42C9F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4056:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D133C598603C1B108F0376AC6C26C3388AD8CD699FD52765AF5341D9FCC");
            case -4055:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D133C598603C1B108F0376FD08C65328CE1");
            case -4054:
                return UtilitiesSDK.decodeHiddenString("39BE2D356F18350C9E46CBB708F9376FD08C622983E297D7DCF748");
            case -4053:
                return UtilitiesSDK.decodeHiddenString("39BE2D356F18350C9B5085BE09FD7B");
            case -4052:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85BD13F57226CADF2B2E8EFB84C9D0F0");
            case -4051:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85BD19F27F67CDC5782AC0E49685D0FA4A7459EE22");
            case -4045:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E5A975185A009F37B6FC08C602299AD89C0D7F3487D15EE355895D6A4808D939AAB3A");
            case -4044:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661B93D6B38E968F8CE827F77F8DEB9F225168F1DE447050FB155D88");
            case -4039:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661499D6A09B97C196BB6EF0678FE884341468ED");
            case -4038:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E966118F98A99A938D");
            case -4037:
                return UtilitiesSDK.decodeHiddenString("39BE2D356A08214E975185BF1AB17367D7CD2B2189E889C1CAB4487A15F42F1F9298AE9CDF8891BE2FF56088");
            case -4036:
                return UtilitiesSDK.decodeHiddenString("39BE2D35601C384DD245CCB510F56426C2DE792699AD8CD699FA497959");
            case -4035:
                return UtilitiesSDK.decodeHiddenString("39BE2D3567152D409E46CBB719B17B63CDCB7F2FC0E49685D0FA5F7A47F5231B88");
            case -4034:
                return UtilitiesSDK.decodeHiddenString("39BE2D3567152D409E46CBB719B17E7583C27E2B8C");
            case -4033:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCCAB4587C46E6241499DC");
            case -4032:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCD7F0596D15EE355895D6B18E93889B");
            case -4031:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CE26367D7D9786789FEC5CCD7E25D795CE3665092D7B3CF9E828BA138F87D89E3D629032BF5D0557A56EB59");
            case -4030:
                return UtilitiesSDK.decodeHiddenString("39BE2D35650D3C409B40C4A415FE7926CADF2B2B8FEE8EC0DDB45D7341E2345888D7A8CF928091B16EED7B85E285660662EDD7167013F8024095F7AAB6B923211179F9DA");
            case -4029:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF27668CDC37F6782E8C5D3D8F8557154F3231C");
            case -4028:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D4C96A2C");
            case -4027:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D7C364678CE28BC2");
            case -4026:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D7C3646793E58AD7CD");
            case -4025:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426CDD9672B");
            case -4024:
                return UtilitiesSDK.decodeHiddenString("39BE2D35650D3C409B40C4A415FE7926CBCD786782E880CB99F853765EE2225895D6E78EDF939AA92DED609AE6822F1E65B9DC576256");
            case -4023:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CCD7E25D795CE3");
            case -4022:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670821599E42D1B90AF43775CAD66E678FEBC5D1D1F11C7456F32F0E9DCCAE8091C18FA93DEA7E83F592661065FD9F427956AF1E4095F3EFE6B123721279E49EECDEAB1ACDC45FBB1B6CC24591591FB72CFB1DE348F8F3");
            case -4021:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C381E6FD245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
            case -4020:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C381E6FD24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
            case -4019:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
            case -4018:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
            case -4017:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D24AD6F012E47B6A");
            case -4016:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F566118F98AE81898093A12A");
            case -4015:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661E93CAAA8E8BC196BB6EF0678FE884341468ED");
            case -4014:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661499D6A09B97C196BB6EF0678FE884341468ED");
            case -4013:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6786E297C8D8E01C7C46A72F169FD7B59D9A828B");
            case -4012:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E678CE88BC2CDFC1C7C46A72F169FD7B59D9A828B");
            case -4011:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CBCCF850");
            case -4010:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E45934F85BE09FC7563D18C783286EB8CDD99F8597B52F32E5895CBE786918290BA3CFC6A98");
            case -4009:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E45934F85BE09FC7563D18C783286EB8CDD99FD4F355BF22A14");
            case -4008:
                return UtilitiesSDK.decodeHiddenString("39BE2D3561132F5E8B53D1B913FF376DC6D52B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4007:
                return UtilitiesSDK.decodeHiddenString("39BE2D3561132F5E8B53D1B913FF376DC6D52B2E93AD8BD0D5F8");
            case -4006:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B218FFF88C4CDB4556615EE281B93CAB58A9C95DF");
            case -4005:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4004:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B2E93AD8BD0D5F8");
            case -4003:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C6D2892E084D199FD4F355CE925178ECAA28C8B");
            case -4002:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C67228EEA91CD99FD4F355CE925178ECAA28C8B");
            case -4001:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C6234C0E390C9D5");
            case 0:
                return UtilitiesSDK.decodeHiddenString("22A62D67650925439C03D6A51FF27275D0CA7E2B");
            default:
                return UtilitiesSDK.decodeHiddenString("38B8237B6B0A220C9751D7BF0EB17469C7C9");
        }
    }

    /**
     * Returns the number of seconds from now until the given UTC time in seconds.
     *
     * @param serverTimeInSeconds
     * @return the seconds left until the given time
     */
    public static long remainingSeconds(long serverTimeInSeconds) {
        // Subtracts the current time, truncated to whole seconds. For example, a server time of
        // 1000 at a current time of 900 gives 100, and the result is negative once that time has
        // passed.
        return serverTimeInSeconds - System.currentTimeMillis() / 1000;
    }

    /**
     * Check if the key is null or has a length differing from 16 bytes.
     *
     * @param key
     * @return
     */
    public static int validateKeyLength(byte[] key) {
        // Returns -4007 for a null key and -4008 for any length other than LENGTH_ENCRYPTION_KEY.
        // deriveKey uses this before copying the raw key.
        if (key == null)
            return -4007;
        if (key.length != LENGTH_ENCRYPTION_KEY)
            return -4008;
        return 0;
    }

    /**
     * @param activationCode
     * @return
     */
    private static int validateActivationCode(String activationCode) {
        // The checks run in order: null gives -4017, non-hexadecimal gives -4019, and 4 characters
        // or fewer gives -4018. The length check must come before charAt(3).
        if (activationCode == null)
            return -4017;

        if (!UtilitiesSDK.isHexaDecimal(activationCode))
            return -4019;

        if (activationCode.length() <= 4)
            return -4018;
        // Character 3 minus '0' is the version digit. Any hexadecimal letter there yields a value
        // above 7, so it takes the longer-format branch.
        byte dpVersion = (byte) (activationCode.charAt(3) - 48);
        if (dpVersion <= 7) {
            // Version 7 and below allows only four total lengths. With the 112-character header
            // and a 14-character interleaved serial suffix, 142 leaves a 16-character password,
            // and 158 and 166 leave 32 and 40.
            if ((activationCode.length() != 146) &&
                    (activationCode.length() != 142) &&
                    (activationCode.length() != 166) &&
                    (activationCode.length() != 158))
                return -4018;
        } else {
            // Version 8 and above has a variable-length header, so only a range of 205 to 1964
            // characters is enforced.
            if (activationCode.length() < 205
                    || activationCode.length() > 1964)
                return -4018;
        }
        return 0;
    }

    /**
     * @param activationCode
     * @return
     */
    private static byte[] extractHeader(String activationCode) throws DigipassException {
        // Returns the header bytes at the start of the activation code. Callers run
        // validateActivationCode first, which guarantees at least eight hexadecimal characters for
        // the version 8 branch.
        int headerLength = 0;
        byte staticVectorCode = (byte) (activationCode.charAt(3) - 48);
        // Versions below 8 have a fixed 56-byte header, which is 112 hexadecimal characters.
        if (staticVectorCode < 0x8)
            headerLength = 56;
        else {
            byte[] activationData = UtilitiesSDK.hexaToBytes(activationCode.substring(0, 4 * 2));
            // For later versions, bytes 2 and 3 hold a big-endian length, and 4 is added for the
            // bytes that carry it. For example, 00 5A gives 90 + 4 = 94 bytes, which is 188
            // characters.
            headerLength = ((((int) activationData[2] & 0xFF) << 8) + ((int) activationData[3] & 0xFF)) + 4;
        }
        // Throws XFAD_INCORRECT_LENGTH when the code is shorter than the header it declares.
        if (activationCode.length() < headerLength * 2)
            throw new DigipassException(DigipassSDKReturnCodes.XFAD_INCORRECT_LENGTH);

        return UtilitiesSDK.hexaToBytes(activationCode.substring(0, headerLength * 2));
    }

    /**
     * @param numbers
     * @param length
     * @param isdec
     * @return
     */
    public static byte computeCheckDigit(byte[] numbers, int length, boolean isdec) {
        // Computes a check character from the first length ASCII digits using the modulus pair m
        // and m+1, where m is 10 for decimal and 16 for hexadecimal. It returns -1 when the input
        // is null, shorter than length, or holds a character that is not a hex digit.
        if (numbers == null || numbers.length < length)
            return -1;

        byte modulus = (byte) (isdec ? 10 : 16);

        byte modulusPlusOne = (byte) (modulus + 1);

        // The running value starts at m. Each step adds the digit, reduces by m if the sum exceeds
        // m, doubles the result and reduces by m+1. The intermediate values stay well within byte
        // range.
        byte runningValue = modulus;

        byte currentNumber;
        byte currentSum;
        for (int i = 0; i < length; i++) {
            // hexNibbleValue turns an ASCII character into its value, and a negative result
            // rejects the whole input.
            if ((currentNumber = OtpGenerator.CodecUtils.hexNibbleValue(numbers[i])) < 0)
                return -1;

            if ((currentSum = (byte) (runningValue + currentNumber)) > modulus)
                currentSum -= modulus;

            runningValue = (byte) (currentSum << 1);
            if (runningValue > modulusPlusOne)
                runningValue -= modulusPlusOne;
        }

        // Decimal "1": 10+1=11, reduced to 1, doubled to 2, and 11-2=9, so the result is '9'.
        // Decimal "12": the running value becomes 2, then 2+2=4 is doubled to 8, and 11-8=3 gives
        // '3'.
        byte checkSum = (byte) (modulusPlusOne - runningValue);
        // A raw check value equal to m is written as 0.
        if (checkSum == modulus)
            checkSum = 0;

        // Values 0 to 9 become '0' to '9', and 10 to 15 become 'A' to 'F'. The result is an ASCII
        // code, which checkChecksum compares with a character.
        return (checkSum < 0xa) ? (byte) (checkSum + 0x30) : (byte) (checkSum + 0x41 - 0xa);
    }


    /**
     * Gets the algorithm type of an application.
     *
     * @param sdkApp
     * @return
     */
    public static byte getAlgorithmType(CodeFormat sdkApp) {

        // Classifies by data fields alone. No fields gives 1. Exactly one fixed-length field, or
        // forceChallengeResponse, gives 2. A first field with minimum length 0 and no challenge
        // flags gives 4. Anything else gives 3.
        byte tokenType;
        // The zero-field case is tested first, so the later branches only read
        // dataFieldsMinLength[0] when at least one field exists.
        if (sdkApp.dataFieldNumber == 0)
            tokenType = 1;
        else if ((sdkApp.dataFieldNumber == 1 && sdkApp.dataFieldsMinLength[0] == sdkApp.dataFieldsMaxLength[0]) || sdkApp.algorithm.forceChallengeResponse)
            tokenType = 2;
        else if ((sdkApp.dataFieldNumber > 0 && sdkApp.dataFieldsMinLength[0] == 0x00)
                && sdkApp.algorithm.challengeFlags == 0x00)
            tokenType = 4;
        else
            tokenType = 3;
        return tokenType;
    }

    /**
     * @param sdkApp
     * @return
     */
    public static byte getTokenType(CodeFormat sdkApp) {

        // Returns 5 when tokenTypeOverride is set. Otherwise it matches the codeword against fixed
        // values for types 1 to 3 and falls back to getAlgorithmType.
        byte tokenType;

        if (sdkApp.algorithm.tokenTypeOverride) {
            tokenType = 5;
        } else {
            // The codeword is read as a long with bit 0x2000000 cleared, so two codewords that
            // differ only in that bit get the same type. For example, 255 with that bit set still
            // gives type 2.
            long ruleAndType = OtpGenerator.CodecUtils.bytesToLong(sdkApp.algorithm.codeword) & ~0x2000000L;
            if (ruleAndType == 20992L || ruleAndType == 59393L) {
                tokenType = 1;
            } else if (ruleAndType == 255L
                    || ruleAndType == 721104L) {
                tokenType = 2;
            } else if (ruleAndType == 1037056L
                    || ruleAndType == 458752L
                    || ruleAndType == 479232L
                    || ruleAndType == 196608L
                    || ruleAndType == 217088L
                    || ruleAndType == 5439488L
                    || ruleAndType == 6311936L) {
                tokenType = 3;
            } else {
                // A codeword that matches no listed value is classified by its data-field layout.
                tokenType = getAlgorithmType(sdkApp);
            }
        }
        return tokenType;
    }

    // ##################################################################
    // ##################### TOKEN DERIVATION ###########################
    // ##################################################################

    public static boolean isDerivationSupported(DigipassActivator main, boolean isDpPlusMode) {
        // Derivation needs the tokenDerivationAllowed parameter. When it is set, every application
        // in the requested mode (DP+ or not) must pass the checks below.
        if (!main.digipassParams.tokenDerivationAllowed) {
            return false;
        }
        boolean isSupported = false;
        CodeFormat[] applications = main.applications;
        for (int i = 0; i < main.applicationCount; i++) {
            CodeFormat sdkApp = applications[i];
            // Only applications whose dpPlus flag matches the requested mode are checked. If none
            // match, isSupported stays false and the method returns false.
            if ((isDpPlusMode && sdkApp.dpPlus) || (!isDpPlusMode && !sdkApp.dpPlus)) {
                byte tokenType = getTokenType(sdkApp);
                // Types 1 to 4 qualify. Type 5 from tokenTypeOverride does not, so such an
                // application makes the whole token unsupported.
                isSupported = (tokenType == 1 | tokenType == 2 | tokenType == 4 | tokenType == 3);
                // The non-short-circuit | evaluates every flag. A failed type check, noDerivation,
                // extendedTimeStep or a missing derivationCompatible flag stops the loop with
                // false.
                if (!isSupported | sdkApp.algorithm.noDerivation | sdkApp.algorithm.extendedTimeStep | !sdkApp.algorithm.derivationCompatible) {
                    return false;
                }
            }
        }
        return isSupported;
    }

    /**
     * Returns a device-bound value derived from data, or null when data is empty or neither
     * multi-device activation nor token derivation applies. forceDerivation skips the check on
     * activated state and support.
     */
    public static byte[] deriveTokenSecret(DigipassActivator main, CodeFormat application, String data, boolean forceDerivation) {
        byte[] result = null;
        boolean isDerivationSupported = isDerivationSupported(main, application.dpPlus);
        boolean useTokenDerivation = forceDerivation || (main.stateData.tokenDerivationActivated && isDerivationSupported);
        if (!UtilitiesSDK.isNullOrEmpty(data) && (main.digipassParams.multiDeviceActivationEnabled || useTokenDerivation)) {
            // The algorithm id 3 is passed to UtilitiesSDK.hash over the default-charset bytes of
            // data, and only the first four bytes of the digest are used.
            byte[] hash3 = UtilitiesSDK.hash((byte) 3, data.getBytes()).getOutputData();
            long derivationHash = OtpGenerator.CodecUtils.bytesToLong(OtpGenerator.CodecUtils.subBytes(hash3, 0, 4));
            if (main.digipassParams.deviceIdDigitsNumber == 0) {
                // In bit mode, when deviceIdDigitsNumber is 0, a right shift keeps
                // deviceIdBitsNumber bits, minus 5 more when multi-device is on. For example, 20
                // bits gives a shift of 12, or 17 with multi-device, which leaves 15 bits.
                derivationHash = derivationHash >> (32 - main.digipassParams.deviceIdBitsNumber + (main.digipassParams.multiDeviceActivationEnabled ? 5 : 0));
            }
            if (main.digipassParams.multiDeviceActivationEnabled) {
                // Multi-device mode shifts the hash left by 5 and adds deviceType. In the 20-bit
                // example, 15 hash bits plus the 5-bit slot give 20 bits again.
                derivationHash = main.stateData.deviceType + (derivationHash << 5);
            }
            if (main.digipassParams.deviceIdDigitsNumber != 0) {
                // Digit mode keeps the value modulo 10 to the power of deviceIdDigitsNumber, for
                // example 1,000,000 for 6 digits. This runs after deviceType has been added.
                long modulo = 1L;
                for (int i = 0; i < main.digipassParams.deviceIdDigitsNumber; i++) {
                    modulo *= 10L;
                }
                derivationHash = derivationHash % modulo;
            }
            result = OtpGenerator.CodecUtils.longToBytes(derivationHash);
        }
        return result;
    }

    /**
     * Parses a secure channel message.
     *
     * @param encodedMessage The message to parse.
     * @return A SecureChannelParse response that contains either a secure channel message OR an error code.
     */
    public static SecureChannelParseResponse parseSecureChannel(String encodedMessage) {
        // Converts the utilities-level parse result into the SDK message type field by field. On
        // failure, three known codes map to SDK return codes and any other code becomes
        // UNKNOWN_ERROR with its cause.
        UtilitiesSDKSecureChannelParseResponse parsedMessage = UtilitiesSDK.parseSecureChannelMessage(encodedMessage);

        // Parsing succeded
        if ( parsedMessage.getReturnCode() == 0 ) {
            UtilitiesSDKSecureChannelMessage traceMessage = parsedMessage.getMessage();
            SecureChannelMessage finalMessage = new SecureChannelMessage();
            finalMessage.authenticationTag = traceMessage.authenticationTag;
            finalMessage.body = traceMessage.body;
            finalMessage.encrypted = traceMessage.encrypted;
            finalMessage.messageType = traceMessage.messageType;
            finalMessage.nonce = traceMessage.nonce;
            finalMessage.protectionType = traceMessage.protectionType;
            finalMessage.protocolVersion = traceMessage.protocolVersion;
            finalMessage.rawData = traceMessage.rawData;
            finalMessage.serialNumber = traceMessage.serialNumber;
            return new SecureChannelParseResponse(0, finalMessage);
        } else {
            // -4215, -4214 and -4213 map to the incorrect-length, incorrect-format and
            // null-message codes. The success test above uses 0.
            switch ( parsedMessage.getReturnCode() ) {
                case -4215 :
                    return new SecureChannelParseResponse(DigipassSDKReturnCodes.SECURE_CHANNEL_MESSAGE_INCORRECT_LENGTH);
                case -4214 :
                    return new SecureChannelParseResponse(DigipassSDKReturnCodes.SECURE_CHANNEL_MESSAGE_INCORRECT_FORMAT);
                case -4213 :
                    return new SecureChannelParseResponse(DigipassSDKReturnCodes.SECURE_CHANNEL_MESSAGE_NULL);
                default :
                    return new SecureChannelParseResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, parsedMessage.getCause());
            }
        }
    }

    /**
     * Tries to activate a digipass with its activation code.
     *
     * @param staticVector     the static vector, in hexadecimal
     * @param serialNumber     the serial number suffix (7 characters)
     * @param activationCode   the activation code
     * @param dataA            optional data, checked against its check digit
     * @param dataB            optional data used to derive the key protecting the activation secrets
     * @param authentication   optional message from which the protection key is obtained
     * @param key              the protection key, used when isRawKey is true
     * @param isRawKey         true if key is used directly instead of authentication
     * @param isDerivedKey     true to use the DP+ settings and keys
     * @param applicationLabel passed on when the protection key is obtained from the message
     * @param dynamicVector    the stored dynamic vector, or null for a first activation
     * @return The response of the activation
     */
    public static ActivationResponse activate(String staticVector, String serialNumber, String activationCode, String dataA,
                                              String dataB, String authentication, byte[] key,
                                              boolean isRawKey, boolean isDerivedKey, String applicationLabel,
                                              byte[] dynamicVector) {

        // Checks the inputs, decodes the hexadecimal static vector and hands everything to
        // activateSecure. The activation code becomes its pin argument and dataC is null.
        // DigipassException gives its code, and any other exception gives UNKNOWN_ERROR with its
        // cause.
        ActivationResponse activationResponse;
        try {

            int returnCode;

            // check the static vector
            if (staticVector == null) {
                // A null vector is reported before any length check, and a vector of 4 characters
                // or fewer before charAt(3) is read.
                returnCode = DigipassSDKReturnCodes.STATIC_VECTOR_NULL;
            } else if (staticVector.length() <= 4) {
                returnCode = DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH;
            } else {
                returnCode = 0;
                // Character 3 is the version digit, as in validateActivationCode.
                byte dpVersion = (byte) (staticVector.charAt(3) - 48);
                if (dpVersion <= 7) {
                    // Version 7 and below requires exactly 112 hexadecimal characters, which is 56
                    // bytes, and a 56-byte dynamic vector when one is given.
                    if (staticVector.length() != 112)
                        returnCode = DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH;
                    else if (dynamicVector != null && dynamicVector.length != 56) {
                        returnCode = DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH;
                    }
                } else {
                    // Later versions allow 182 to 1916 characters for the static vector and 80 to
                    // 300 bytes for the dynamic vector.
                    if (staticVector.length() < 182
                            || staticVector.length() > 1916)
                        returnCode = DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_LENGTH;
                    else {
                        if (dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 300))
                            returnCode = DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH;
                    }

                }

                // Only reached after the length checks pass. The first failing check sets the
                // code: hex format, then serial null (-4009), then serial length other than 7
                // (-4010), then a null activation code, then dataB over 512 characters.
                if (returnCode == 0) {
                    if (!UtilitiesSDK.isHexaDecimal(staticVector))
                        returnCode = DigipassSDKReturnCodes.STATIC_VECTOR_INCORRECT_FORMAT;
                    // check the serial number
                    else if (serialNumber == null)
                        returnCode = -4009;
                    else if (serialNumber.length() != 7)
                        returnCode = -4010;
                    // check the activationCode
                    else if (activationCode == null)
                        returnCode = DigipassSDKReturnCodes.ACTIVATION_CODE_NULL;
                    // check the dataB length
                    else if ((UtilitiesSDK.isNullOrEmpty(dataB) ? 0 : dataB.length()) > 512)
                        returnCode = DigipassSDKReturnCodes.SHARED_SECRET_TOO_LONG;
                }
            }

            // Parse the static vector
            DataResult parsedStaticVector;
            // The DataResult carries either the error code or the decoded static vector bytes to
            // the single return check below.
            if (returnCode != 0) {
                parsedStaticVector = new DataResult(returnCode);
            } else {
                byte[] activationCodeData = UtilitiesSDK.hexaToBytes(staticVector);
                parsedStaticVector = new DataResult(0, activationCodeData);
            }

            // returns an error if parsing is not valid
            if (parsedStaticVector.returnCode != 0) {
                return errorResponse(parsedStaticVector.returnCode);
            }

            // The decoded static vector goes in as activationCodeData and becomes the static
            // vector returned on success.
            activationResponse = activateSecure(serialNumber, activationCode, dataA, dataB, null, authentication, key, isRawKey, isDerivedKey, applicationLabel, parsedStaticVector.data, dynamicVector);
        } catch (DigipassException e) {
            return errorResponse(e.getErrorCode());
        } catch (Exception e) {
            return exceptionResponse(e);
        }
        return activationResponse;
    }

    /**
     * Tries to activate a digipass with his activation code.
     *
     * @param serialNumber
     * @param pin
     * @param dataA
     * @param dataB
     * @param dataC
     * @param authentication
     * @param key
     * @param isRawKey
     * @param isDerivedKey
     * @param applicationLabel
     * @param activationCodeData
     * @param dynamicVector
     * @return The response of the activation.
     */
    private static ActivationResponse activateSecure(String serialNumber,
                                                     String pin, String dataA, String dataB, String dataC,
                                                     String authentication, byte[] key, boolean isRawKey, boolean isDerivedKey,
                                                     String applicationLabel, byte[] activationCodeData, byte[] dynamicVector) {
        // Runs the activation once the inputs have passed their first checks. Every return after
        // loading clears the token's secrets first, and the protection key too once it has been
        // obtained.
        int returnCode;
        DigipassActivator digipass;

        // parses the activation code into a digipass object
        digipass = loadDigipass(activationCodeData, dynamicVector, serialNumber);

        // Tokens set up for multi-device activation are refused here before any key is obtained.
        if (digipass.digipassParams.multiDeviceActivationEnabled == true) {
            digipass.wipeSecrets();
            return errorResponse(DigipassSDKReturnCodes.MULTI_DEVICE_ACTIVATION_ENABLED);
        }

        // gets the key protecting the activation secrets
        OtpEngine.DataResponse encryptedPassword = deriveKey(digipass, authentication, key, isRawKey, applicationLabel);

        // stops if the key could not be obtained
        if (encryptedPassword.getReturnCode() != 0) {
            digipass.wipeSecrets();
            return errorResponse(encryptedPassword.getReturnCode());
        }
        byte[] password = encryptedPassword.data;

        // controls input data
        boolean isDataInputExist = !UtilitiesSDK.isNullOrEmpty(dataB) || !UtilitiesSDK.isNullOrEmpty(dataC);
        // Validation runs on the password and dataA while they still carry their check digits.
        returnCode = validateActivationInput(digipass, serialNumber, pin, dataA, isDataInputExist, isDerivedKey);

        // stops if the input is not valid
        if (returnCode != 0) {
            digipass.wipeSecrets();
            UtilitiesSDK.resetBytesArray(password);
            return errorResponse(returnCode);
        }

        // removes the check digits and packs decimal input
        pin = removeCheckDigit(digipass, pin);
        // For version 8 and above, dataA's check digit is removed before packing. For version 7
        // and below, it is removed after packing, at the step further down.
        if (!UtilitiesSDK.isNullOrEmpty(dataA) && digipass.digipassParams.version >= 8)
            dataA = dataA.substring(0, dataA.length() - 1); // remove the checksum
        // Decimal activation codes are packed with packDigits, so the later steps receive the
        // packed form.
        if (!digipass.digipassParams.activationCodeFormatHexa) {
            pin = OtpGenerator.CodecUtils.packDigits(pin);
            if (!UtilitiesSDK.isNullOrEmpty(dataA))
                dataA = OtpGenerator.CodecUtils.packDigits(dataA);
        }
        if (!UtilitiesSDK.isNullOrEmpty(dataA) && digipass.digipassParams.version <= 7)
            dataA = dataA.substring(0, dataA.length() - 1); // remove the checksum after having packed dataA

        // decrypts the password and decodes the counters part

        CodePair activationRawData = new CodePair(pin, dataA);
        // Decrypts with the shared secret when one is given. Otherwise the password and dataA pass
        // through unchanged.
        DerivedKeys derivedKeys = validateActivationContext(activationRawData, dataB, dataC, digipass, isDerivedKey);

        // stops if the decoding failed
        if (derivedKeys.returnCode != 0) {
            digipass.wipeSecrets();
            UtilitiesSDK.resetBytesArray(password);
            activationRawData.firstPart = null;
            activationRawData.secondPart = null;
            return errorResponse(derivedKeys.returnCode);
        }

        // encrypts the otp keys
        ActivationResponse result = null;
        // Activating with an authentication message marks the token as password protected in
        // generateKeysFromSecret.
        boolean hasAA1 = !UtilitiesSDK.isNullOrEmpty(authentication);
        result = generateKeysFromSecret(digipass, isDerivedKey, password, isDataInputExist, hasAA1, derivedKeys);
        if (result.getReturnCode() == 0) {
            // The static vector is attached only on success, and it is the same decoded byte array
            // the caller supplied.
            result.setStaticVector(activationCodeData);
        }
        // The result already holds the serialized dynamic vector, so wiping the in-memory secrets
        // here no longer affects what is returned.
        digipass.wipeSecrets();
        UtilitiesSDK.resetBytesArray(password);
        activationRawData.firstPart = null;
        activationRawData.secondPart = null;
        derivedKeys.primary = null;
        derivedKeys.secondary = null;
        return result;
    }

    /**
     * With no dynamic vector, this is a first activation: the token is loaded from the static
     * vector, storageVersion is set to 5, and creationVersion is set to 0 for version 7 and below
     * or 5 otherwise.
     */
    static DigipassActivator loadDigipass(byte[] activationCodeData, byte[] dynamicVector, String serialNumber) {
        DigipassActivator digipass;
        if (dynamicVector == null) {
            digipass = AccountLoader.loadFromStaticVector(activationCodeData);
            digipass.stateData.storageVersion = 5;
            if (digipass.digipassParams.version <= 7)
                digipass.stateData.creationVersion = 0;
            else
                digipass.stateData.creationVersion = 5;
        } else
            digipass = AccountLoader.loadFromVectors(activationCodeData, dynamicVector);

        // inserts the serial number suffix
        digipass.digipassParams.serialNumber = digipass.digipassParams.serialNumber.substring(0, 3) + serialNumber;

        return digipass;
    }

    /**
     * Obtains the key protecting the activation secrets: either the given raw key (16 bytes)
     * or the key obtained from the authentication message.
     *
     * @param digipass
     * @param password
     * @param key
     * @param isRawKey
     * @param platformFingerprint
     * @return the response.
     */
    static OtpEngine.DataResponse deriveKey(DigipassActivator digipass, String password, byte[] key, boolean isRawKey, String platformFingerprint) {
        // Returns the key that protects the activation secrets. A raw key is copied into a new
        // array after its length is checked; otherwise the key comes from
        // OtpEngine.generateResponse on the authentication message.
        byte[] receivedOTPKey;
        if (isRawKey) {
            int returnCode;
            if ((returnCode = validateKeyLength(key)) != 0) {
                return new OtpEngine.DataResponse(returnCode, null);
            }
            // Only LENGTH_ENCRYPTION_KEY bytes are copied, into a fresh array, so activateSecure
            // can clear its copy without touching the caller's array.
            receivedOTPKey = new byte[LENGTH_ENCRYPTION_KEY];
            System.arraycopy(key, 0, receivedOTPKey, 0, LENGTH_ENCRYPTION_KEY);

            OtpEngine.advanceSession(digipass, null, null, key, null);
        } else {
            // A failed response from OtpEngine.generateResponse is passed back unchanged, with its
            // own return code.
            OtpEngine.DataResponse messageResponse = OtpEngine.generateResponse(password, digipass, platformFingerprint);

            if (messageResponse.getReturnCode() != 0)
                return messageResponse;

            receivedOTPKey = messageResponse.data;
        }
        return new OtpEngine.DataResponse(0, receivedOTPKey);
    }


    /**
     * Checks the control digit of the data. Returns true if the checkDigit is correct, false otherwise.
     *
     * @param data
     * @param hexaCheckDigit specifies whether the hexa or the decimal control digit should be checked
     * @return true if the checkDigit is correct, false otherwise
     */
    private static boolean checkChecksum(String data, boolean hexaCheckDigit) {
        // The last character is the check digit, and the rest is recomputed with computeData's
        // scheme. For example, decimal "123" passes because "12" yields '3'. The input must not be
        // empty.
        String content = data.substring(0, data.length() - 1);
        // The flag is inverted: hexaCheckDigit false asks computeCheckDigit for the decimal
        // modulus.
        byte computedDigit = computeCheckDigit(content.getBytes(), content.length(), !hexaCheckDigit);
        return (data.charAt(data.length() - 1) == (char) computedDigit);
    }

    private static String decryptSegment(String password, byte[] key, byte mode, int startIndex, int length) {
        // Decodes the hexadecimal substring from startIndex for length characters, then decrypts
        // it with CIPHER_MECHANISM_DES3 in the given mode with no initial vector. For example, 16
        // characters give one 8-byte block.
        byte[] passwordHalf = UtilitiesSDK.hexaToBytes(password.substring(startIndex, startIndex + length));
        byte[] decryptedPasswordHalf = UtilitiesSDK.decrypt(CIPHER_MECHANISM_DES3, mode, key, null, passwordHalf).getOutputData();
        String decryptedPassword = UtilitiesSDK.bytesToHexa(decryptedPasswordHalf);
        // The byte buffers are cleared once the hexadecimal string has been produced.
        UtilitiesSDK.resetBytesArray(passwordHalf);
        UtilitiesSDK.resetBytesArray(decryptedPasswordHalf);
        return decryptedPassword;
    }

    /**
     * Decodes a token part in hex format, using a secret key, and sends it back as a string.
     * If dpPlusSession == true, considers a single length digit, else one per enabled event based application.
     *
     * @param digipass
     * @param encodedData
     * @param key
     * @param dpPlusSession
     * @return the response
     */
    private static StringResult decodeTokenPart(DigipassActivator digipass, String encodedData, byte[] key, boolean dpPlusSession) {
        // An empty counters part is not an error: it gives success with null text, and
        // updateEventCounters then changes nothing.
        if (UtilitiesSDK.isNullOrEmpty(encodedData))
            return new StringResult(0, null);

        byte nbApplications = 0;
        // In a DP+ session the data starts with one length digit. Otherwise it starts with one
        // hexadecimal length digit for each enabled, non-DP+, event-based application.
        if (dpPlusSession) {
            nbApplications = 1; // length
        } else {
            CodeFormat[] applications = digipass.getApplications();
            for (int i = 0; i < digipass.applicationCount; i++) {
                if (applications[i].enabled && !applications[i].dpPlus
                        && applications[i].algorithm.eventBased) {
                    nbApplications++;
                }
            }
        }

        // Data shorter than its length digits gives the default StringResult, which is
        // XERC_INCORRECT_LENGTH.
        if (encodedData.length() < nbApplications)
            return new StringResult();

        String keyNumberList = encodedData.substring(0, nbApplications);
        String dataPart = encodedData.substring(nbApplications);

        // An odd number of characters is padded with "0" so it decodes to whole bytes, and one
        // character is trimmed from the decrypted text below.
        boolean isOddLength = dataPart.length() % 2 != 0;
        if (isOddLength) {
            dataPart = dataPart + "0";
        }

        byte[] dataToDecode = UtilitiesSDK.hexaToBytes(dataPart);

        // Version 7 and below requires exactly 32 bytes of encrypted data, which is 64 hexadecimal
        // characters after the length digits.
        if ((digipass.digipassParams.version <= 7) && (dataToDecode.length != 32)) {
            UtilitiesSDK.resetBytesArray(dataToDecode);
            return new StringResult();
        }

        // Version 7 and below decrypts in CBC mode; later versions use CFB.
        byte mode = digipass.digipassParams.version <= 7 ? CIPHER_MODE_CBC : CIPHER_MODE_CFB;
        byte[] target = UtilitiesSDK.decrypt(CIPHER_MECHANISM_DES3, mode, key, null, dataToDecode).getOutputData();
        String decryptedData = UtilitiesSDK.bytesToHexa(target);
        if (isOddLength) {
            decryptedData = decryptedData.substring(0, decryptedData.length() - 1);
        }

        // The output keeps the length digits as a prefix, followed by the decrypted segments. For
        // example, the digits "46" and the text "ABCD123456..." give "46ABCD123456".
        StringBuffer decoded = new StringBuffer(keyNumberList);
        // cuts the decrypted data following the length of each part
        int cursorPosition = 0;
        for (int i = 0; i < nbApplications; i++) {
            int otpDataLen = Integer.parseInt(keyNumberList.charAt(i) + "", 16);
            // Each length digit consumes that many decrypted characters. Any characters left over
            // after the last segment are dropped.
            if (cursorPosition + otpDataLen <= decryptedData.length()) {
                String decryptPart = decryptedData.substring(cursorPosition, cursorPosition
                        + otpDataLen);
                cursorPosition += otpDataLen;
                decoded.append(decryptPart);
            } else {
                UtilitiesSDK.resetBytesArray(dataToDecode);
                UtilitiesSDK.resetBytesArray(target);
                // When a segment overruns the data, version 7 and below returns the original
                // encoded data as success, while later versions report XERC_INCORRECT_LENGTH.
                if (digipass.digipassParams.version <= 7)
                    return new StringResult(0, encodedData);
                else
                    return new StringResult();
            }
        }
        String result = decoded.toString();
        UtilitiesSDK.resetBytesArray(dataToDecode);
        UtilitiesSDK.resetBytesArray(target);
        return new StringResult(0, result);
    }

    /**
     * Encrypts (with odd parity for DES versions) or decrypts data with the master key,
     * using a vector built from the serial number.
     *
     * @param password
     * @param encryptMode
     * @return the resulting key.
     */
    private static byte[] computeKey(DigipassActivator digipass, byte[] password, boolean encryptMode) {
        // Builds an 8-byte initial vector from the 10-character serial number and runs the data
        // through CIPHER_MECHANISM_DES3 in CBC mode with the master key, encrypting or decrypting
        // as asked.
        byte[] vector, packedMasterkeyAndPassword;
        byte[] serial = digipass.digipassParams.serialNumber.getBytes();
        vector = new byte[8];
        vector[0] = serial[0];
        vector[1] = serial[1];
        vector[2] = serial[2];
        // Bytes 0 to 2 are copied, pairs 3+4, 5+6 and 7+8 are summed, and bytes 8 and 9 follow.
        // "ABC1234567" gives 'A','B','C',0x63,0x67,0x6B,'6','7'.
        vector[3] = (byte) (serial[3] + serial[4]);
        vector[4] = (byte) (serial[5] + serial[6]);
        vector[5] = (byte) (serial[7] + serial[8]);
        vector[6] = serial[8];
        vector[7] = serial[9];

        if (encryptMode) {
            packedMasterkeyAndPassword = UtilitiesSDK.encrypt(CIPHER_MECHANISM_DES3, CIPHER_MODE_CBC, digipass.digipassParams.masterKey, vector, password).getOutputData();
            // For version 7 and below, encrypted output gets DES odd parity through Bouncy
            // Castle's setOddParity. Decrypted output is left as is.
            if (digipass.digipassParams.version <= 7)
                DESParameters.setOddParity(packedMasterkeyAndPassword);
        } else {
            packedMasterkeyAndPassword = UtilitiesSDK.decrypt(CIPHER_MECHANISM_DES3, CIPHER_MODE_CBC, digipass.digipassParams.masterKey, vector, password).getOutputData();
        }
        return packedMasterkeyAndPassword;
    }

    /**
     * @param otpKey
     * @param digipass
     * @return an error response, or null if the activation can go on
     */
    private static ActivationResponse validateVector(byte[] otpKey, DigipassActivator digipass) {
        // checks the parity of the key
        if (digipass.digipassParams.version < 8) {
            // For versions below 8, a key that is not already in odd parity counts as a wrong
            // activation code. Comparing the key with a parity-corrected copy detects this without
            // changing the key.
            byte[] oddkeycopy = new byte[otpKey.length];
            System.arraycopy(otpKey, 0, oddkeycopy, 0, otpKey.length);
            DESParameters.setOddParity(oddkeycopy);
            boolean hasOddParity = true;
            for (int i = 0; i < otpKey.length; i++) {
                if (otpKey[i] != oddkeycopy[i]) {
                    hasOddParity = false;
                    break;
                }
            }

            UtilitiesSDK.resetBytesArray(oddkeycopy);

            // error if the key does not have odd parity
            if (!hasOddParity) {

                // A token that has never been activated just gets ACTIVATION_CODE_INVALID, and no
                // penalty counter is touched.
                if (digipass.stateData.status == STATUS_NOT_ACTIVATED)
                    return errorResponse(DigipassSDKReturnCodes.ACTIVATION_CODE_INVALID);

                // A reactivationFatal of 0 means no penalty counting: the code is only reported
                // invalid.
                if (digipass.digipassParams.reactivationFatal == 0)
                    return errorResponse(DigipassSDKReturnCodes.ACTIVATION_CODE_INVALID);

                // still some penalty remained
                if (digipass.stateData.reactivationFatalCounter > 0) {
                    digipass.stateData.reactivationFatalCounter -= 1;
                    return statusResponse(DigipassSDKReturnCodes.ACTIVATION_CODE_INVALID, digipass,
                            digipass.stateData.reactivationFatalCounter);
                } else {
                    // Once no attempts remain, penaltyResetMode 0 wipes the secrets and locks the
                    // token. Any other mode switches to STATUS_GENERATE_INVALID_OTP and lets
                    // activation continue by returning null.
                    if (digipass.digipassParams.penaltyResetMode == 0) {
                        digipass.wipeSecrets();
                        digipass.stateData.status = STATUS_LOCKED;
                        return statusResponse(DigipassSDKReturnCodes.REACTIVATION_LOCK, digipass, 0);
                    } else {
                        digipass.stateData.status = STATUS_GENERATE_INVALID_OTP;
                        return null;
                    }
                }
            }
        }

        // Reached when the parity check passes or for version 8 and above, where there is no
        // check. Null tells the caller to continue.
        digipass.stateData.status = STATUS_ACTIVATED;
        return null;
    }

    /**
     * @param data
     * @param digipass
     * @return
     */
    private static int updateEventCounters(String data, DigipassActivator digipass, boolean isAuto, boolean dppSession) {
        // Reads counter values from the decoded counters part and raises each matching
        // application's eventCounter. It returns 0 for empty data and -4014 for malformed data.
        if (!UtilitiesSDK.isNullOrEmpty(data)) {

            // Find how many events has this application
            byte applicationDetectedNumber = 0;
            CodeFormat[] applications = digipass.getApplications();
            // Collects, in array order, the indexes of enabled event-based applications whose
            // dpPlus flag matches the session. Their count is the number of leading length digits
            // expected in data.
            byte[] appReferees = new byte[8];
            for (int i = 0; i < digipass.applicationCount; i++) {
                if (applications[i].enabled
                        && applications[i].algorithm.eventBased) {
                    if ((!dppSession) && !applications[i].dpPlus) {
                        appReferees[applicationDetectedNumber] = applications[i].index;
                        applicationDetectedNumber++;
                    }
                    if (dppSession && applications[i].dpPlus) {
                        appReferees[applicationDetectedNumber] = applications[i].index;
                        applicationDetectedNumber++;
                    }
                }
            }

            if (data.length() < applicationDetectedNumber)
                return -4014;

            // get the application(s) reference(s) of the received event(s)
            String keyNumberList = data.substring(0, applicationDetectedNumber);
            data = data.substring(applicationDetectedNumber);

            // get the event(s) and update digipass event counters
            int cursor = 0;
            for (int i = 0; i < applicationDetectedNumber; i++) {
                // find the appropriate application to update
                int otpDataLen = Integer.parseInt(keyNumberList.charAt(i) + "", 16);
                if (cursor + otpDataLen <= data.length()) {
                    String eventString = data.substring(cursor, cursor + otpDataLen);
                    cursor += otpDataLen;

                    byte appRef = appReferees[i];
                    long dataLong = Long.parseLong(eventString, 16);
                    long eventCounter = digipass.getApplicationByCode(appRef).eventCounter;
                    // Counters only move forward. With the value 10, a counter of 7 becomes 10,
                    // while a counter of 12 stays at 12.
                    if (dataLong > eventCounter) {
                        eventCounter = dataLong;
                        digipass.getApplicationByCode(appRef).eventCounter = eventCounter;
                    }
                } else {
                    // On an overrun, version 7 and below with isAuto set (activateSecure passes
                    // the shared-secret flag) returns 0 and keeps the counters already updated.
                    // Otherwise it reports -4014.
                    if (digipass.digipassParams.version <= 7 && isAuto)
                        return 0;
                    return -4014;
                }
            }
        }
        return 0;
    }

    /**
     * Tries to activate a digipass with an activation code that also carries
     * the serial number and the activation password.
     *
     * @param activationCode
     * @param dataA
     * @param dataB
     * @param dataC
     * @param authentication
     * @param key
     * @param isRawKey
     * @param isDerivedKey
     * @param applicationLabel
     * @param dynamicVector
     * @return
     */
    public static ActivationResponse activateFromMessage(String activationCode, String dataA,
                                                         String dataB, String dataC, String authentication, byte[] key,
                                                         boolean isRawKey, boolean isDerivedKey, String applicationLabel,
                                                         byte[] dynamicVector) {
        // Splits the activation code into header, serial suffix and encrypted password, then calls
        // activateSecure with them and the shared secrets dataB and dataC. Exceptions are mapped
        // as in activate.
        ActivationResponse response;
        try {

            // Parse the activation code
            ParseResult parseResult = parseActivationMessage(activationCode, dataB, dataC, dynamicVector);
            // return an error if parsing is not valid
            if (parseResult.returnCode != 0) {
                return errorResponse(parseResult.returnCode);
            }

            // The middle text is the serial suffix and the suffix text is the password, and the
            // header bytes serve as the static vector.
            response = activateSecure(parseResult.middleText, parseResult.suffixText,
                    dataA, dataB, dataC, authentication, key, isRawKey,
                    isDerivedKey, applicationLabel, parseResult.headerBytes, dynamicVector);
        } catch (DigipassException e) {
            return errorResponse(e.getErrorCode());
        } catch (Exception e) {
            return exceptionResponse(e);
        }

        return response;
    }

    /**
     * @param activationCode
     * @param dataB
     * @param dataC
     * @return
     */
    private static ParseResult parseActivationMessage(String activationCode, String dataB, String dataC, byte[] dynamicVector) {
        // After the shared checks on the code, the dynamic vector is checked against the same
        // per-version sizes as in activate. dataB and dataC together may not exceed 512
        // characters.
        int returnCode = validateActivationCode(activationCode);
        if (returnCode == 0) {
            byte dpVersion = (byte) (activationCode.charAt(3) - 48);
            if (dpVersion <= 7) {
                if (dynamicVector != null && dynamicVector.length != 56) {
                    returnCode = DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH;
                } else {
                    int dataLength = UtilitiesSDK.isNullOrEmpty(dataB) ? 0 : dataB.length();
                    dataLength += UtilitiesSDK.isNullOrEmpty(dataC) ? 0 : dataC.length();
                    if (dataLength > 512)
                        returnCode = DigipassSDKReturnCodes.SHARED_SECRET_TOO_LONG;
                }
            } else {
                if (dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 300)) {
                    returnCode = DigipassSDKReturnCodes.DYNAMIC_VECTOR_INCORRECT_LENGTH;
                } else {
                    int dataLength = UtilitiesSDK.isNullOrEmpty(dataB) ? 0 : dataB.length();
                    dataLength += UtilitiesSDK.isNullOrEmpty(dataC) ? 0 : dataC.length();
                    if (dataLength > 512)
                        returnCode = DigipassSDKReturnCodes.SHARED_SECRET_TOO_LONG;
                }
            }
        }
        if (returnCode != 0)
            return new ParseResult(returnCode);

        byte[] parsedHeader;
        String paddedSerialSuffix;
        String serialSuffix;
        try {
            // The header ends at twice its byte length in hexadecimal characters. The 7-character
            // serial suffix follows it.
            parsedHeader = extractHeader(activationCode);
            // When header byte 1 is at most 7, as with a code whose characters 2 and 3 are "07",
            // the suffix is spread over 14 characters. Each wanted character sits at an odd
            // offset.
            int flags = parsedHeader[1];
            int step = flags <= 0x7 ? 2 : 1;
            int shift = flags <= 0x7 ? 1 : 0;
            int headerLength = (parsedHeader.length << 1) + 7 * step;
            if (activationCode.length() < headerLength)
                throw new DigipassException(DigipassSDKReturnCodes.XFAD_INCORRECT_LENGTH);
            paddedSerialSuffix = activationCode.substring((parsedHeader.length << 1), (parsedHeader.length << 1) + (7 * step));
            StringBuffer buff = new StringBuffer();
            // Interleaved example: "31323334353637" picks offsets 1, 3 and so on up to 13, which
            // gives "1234567". Otherwise the suffix is the next seven characters as they are.
            for (int i = 0; i < 7 * step; i += step) {
                buff.append(paddedSerialSuffix.charAt(i + shift));
            }
            serialSuffix = buff.toString();

            int startAuthentication = parsedHeader[1] <= 0x7 ? 2 : 1;
            if (activationCode.length() < (parsedHeader.length << 1)
                    + (7 * startAuthentication))
                throw new DigipassException(DigipassSDKReturnCodes.XFAD_INCORRECT_LENGTH);
            // Everything after the suffix is the activation password, which activateSecure
            // receives as its pin.
            String encryptedAuthData = activationCode.substring((parsedHeader.length << 1)
                    + (7 * startAuthentication));
            return new ParseResult(returnCode, parsedHeader, serialSuffix, encryptedAuthData);

        } catch (DigipassException e) {
            return new ParseResult(e.getErrorCode());
        }
    }

    /**
     * @param codePair
     * @param digipass
     * @return
     */
    static DerivedKeys validateActivationContext(CodePair codePair, String dataB, String dataC, DigipassActivator digipass, boolean isDerivedKey) {
        // Without dataB or dataC, the password and dataA are returned unchanged. With a shared
        // secret, the key is the first 16 bytes of the HASH_SHA_1 digest of dataC followed by
        // dataB.
        String pin = codePair.firstPart;
        String dataA = codePair.secondPart;

        int secretLength = ((UtilitiesSDK.isNullOrEmpty(dataB)) ? 0 : dataB.length()) + ((UtilitiesSDK.isNullOrEmpty(dataC)) ? 0 : dataC.length());
        if (secretLength != 0) {
            String dataPre = UtilitiesSDK.isNullOrEmpty(dataC) ? "" : dataC;
            String dataPost = UtilitiesSDK.isNullOrEmpty(dataB) ? "" : dataB;
            String realActivationToken = dataPre + dataPost;
            // the key is the start of hash(pre + post)
            byte[] hash = UtilitiesSDK.hash(HASH_SHA_1, realActivationToken.getBytes()).getOutputData();
            byte[] key = new byte[16];
            System.arraycopy(hash, 0, key, 0, 16);
            UtilitiesSDK.resetBytesArray(hash);
            String decryptedPin;
            // For version 7 and below, the stored master key is decrypted in place with this key
            // in ECB mode. This must happen before computeKey uses the master key in
            // generateKeysFromSecret.
            if (digipass.digipassParams.version <= 7) {
                // get back the masterkey from the encrypted one
                byte[] unpackedMasterKey = UtilitiesSDK.decrypt(CIPHER_MECHANISM_DES3, CIPHER_MODE_ECB, key,
                        null, digipass.digipassParams.masterKey).getOutputData();
                System.arraycopy(unpackedMasterKey, 0,
                        digipass.digipassParams.masterKey, 0,
                        unpackedMasterKey.length);
                UtilitiesSDK.resetBytesArray(unpackedMasterKey);

                // decipher the password
                decryptedPin = decryptSegment(pin, key, CIPHER_MODE_ECB, 0, 16);
                if(digipass.digipassParams.highSecurity)
                    decryptedPin += decryptSegment(pin, key, CIPHER_MODE_ECB, 16, 16);
            } else {
                // decipher the password
                decryptedPin = decryptSegment(pin, key, CIPHER_MODE_CBC, 0, pin.length());
            }

            // decode the counters part
            StringResult tokenPart = decodeTokenPart(digipass, dataA, key, isDerivedKey);
            UtilitiesSDK.resetBytesArray(key);
            if (tokenPart.returnCode != 0) {
                UtilitiesSDK.resetBytesArray(key);
                return new DerivedKeys(tokenPart.returnCode);
            } else {
                String decodedData = tokenPart.text;
                UtilitiesSDK.resetBytesArray(key);
                tokenPart.text = null;
                return new DerivedKeys(0, decryptedPin, decodedData);
            }
        }else
            return new DerivedKeys(0, pin, dataA);

    }

    private static ActivationResponse generateKeysFromSecret(DigipassActivator digipass, boolean isDerivedKey,
                                                             byte[] password, boolean isDataInputExist,
                                                             boolean hasAuthentication, DerivedKeys derivedKeys) {
        // The first 8 bytes of the decrypted password are decrypted with the master key to give
        // the OTP key, which must pass validateVector before anything is stored.
        byte[] pinBytes = UtilitiesSDK.hexaToBytes(derivedKeys.primary);
        byte[] inputData = new byte[8];
        System.arraycopy(pinBytes, 0, inputData, 0, 8);
        byte[] otpKey = computeKey(digipass, inputData, false);

        ActivationResponse result = validateVector(otpKey, digipass);
        if (result != null) {
            UtilitiesSDK.resetBytesArray(pinBytes);
            UtilitiesSDK.resetBytesArray(inputData);
            UtilitiesSDK.resetBytesArray(otpKey);
            return result;
        }

        // The 16-byte block starts as zeros with the OTP key in front, so the second half stays
        // zero unless DP+ keys are added.
        byte[] computedOtpKey = new byte[16];
        System.arraycopy(otpKey, 0, computedOtpKey, 0, otpKey.length);

        // generates the dpPlus keys when an application is pending and the digipass is activated
        if (digipass.hasPendingApplication() && digipass.stateData.status == STATUS_ACTIVATED) {
            // takes the DP+ high security mode for a derived key, else the current one
            boolean longMode = isDerivedKey ? !digipass.digipassParams.dpPlusHighSecurity : !digipass.digipassParams.highSecurity;
            byte[] masterKeyEncryptedDataDpPlus = new byte[8];
            if (!longMode)
                System.arraycopy(pinBytes, 8, masterKeyEncryptedDataDpPlus, 0, 8);
            byte[] dpPlusOtpKeys = computeKey(digipass, longMode ? inputData : masterKeyEncryptedDataDpPlus, longMode);
            // The DP+ key goes through the same parity and penalty rules as the main key.
            result = validateVector(dpPlusOtpKeys, digipass);
            if (result != null) {
                UtilitiesSDK.resetBytesArray(pinBytes);
                UtilitiesSDK.resetBytesArray(inputData);
                UtilitiesSDK.resetBytesArray(otpKey);
                UtilitiesSDK.resetBytesArray(computedOtpKey);
                UtilitiesSDK.resetBytesArray(masterKeyEncryptedDataDpPlus);
                UtilitiesSDK.resetBytesArray(dpPlusOtpKeys);
                return result;
            }
            System.arraycopy(dpPlusOtpKeys, 0, computedOtpKey, otpKey.length, dpPlusOtpKeys.length);
            UtilitiesSDK.resetBytesArray(masterKeyEncryptedDataDpPlus);
            UtilitiesSDK.resetBytesArray(dpPlusOtpKeys);
        }

        // updates event counters
        int code = updateEventCounters(derivedKeys.secondary, digipass, isDataInputExist, isDerivedKey);
        if (code != 0) {
            UtilitiesSDK.resetBytesArray(pinBytes);
            UtilitiesSDK.resetBytesArray(inputData);
            UtilitiesSDK.resetBytesArray(otpKey);
            UtilitiesSDK.resetBytesArray(computedOtpKey);
            return errorResponse(code);
        }

        // The key block is encrypted with CIPHER_MECHANISM_AES in CBC mode under the protection
        // key, and 16 bytes are stored in the DP+ slot or the regular slot depending on
        // isDerivedKey.
        byte[] encryptedKeys = UtilitiesSDK.encrypt(CIPHER_MECHANISM_AES, CIPHER_MODE_CBC, password,
                null, computedOtpKey).getOutputData();
        System.arraycopy(encryptedKeys, 0,
                isDerivedKey ? digipass.stateData.encryptedDpPlusOtpKeys : digipass.stateData.encryptedOtpKeys, 0, 16);

        // resets the counters
        digipass.stateData.passwordFatalCounter = digipass.digipassParams.passwordFatal;
        digipass.stateData.reactivationFatalCounter = digipass.digipassParams.reactivationFatal;

        // sets the password protected value
        digipass.stateData.passwordProtected = hasAuthentication;

        // authenticated state
        result = statusResponse(0, digipass, 0);
        UtilitiesSDK.resetBytesArray(pinBytes);
        UtilitiesSDK.resetBytesArray(inputData);
        UtilitiesSDK.resetBytesArray(otpKey);
        UtilitiesSDK.resetBytesArray(computedOtpKey);

        return result;
    }

    /**
     * Checks the activation password and the dataA field against the digipass settings.
     *
     * @param serialNumber
     * @param pin
     * @param dataA
     * @param isDataExist
     * @param isDerivedKey
     * @param digipass
     * @return
     */
    private static int validateActivationInput(DigipassActivator digipass, String serialNumber, String pin,
                                               String dataA, boolean isDataExist, boolean isDerivedKey) {
        // Returns 0 or the first error found. The password is checked before dataA, and dataA is
        // checked only when the password passed.
        int returnCode = 0;

        // The required password length is 16 for hexadecimal or 20 for decimal, doubled under the
        // relevant high-security flag, plus 1 for a check digit. Decimal with high security and a
        // check digit gives 41.
        int requiredPinLength = digipass.digipassParams.activationCodeFormatHexa ? 16 : 20;
        // Derived-key activations use dpPlusHighSecurity, and all others use highSecurity.
        int requiredLength = (isDerivedKey ? digipass.digipassParams.dpPlusHighSecurity : digipass.digipassParams.highSecurity) ? (requiredPinLength * 2) : requiredPinLength;
        requiredLength += digipass.digipassParams.useChecksumForActivationCode ? 1 : 0;
        if (pin.length() != requiredLength) {
            returnCode = DigipassSDKReturnCodes.ACTIVATION_CODE_INCORRECT_LENGTH;
        } else
            if (digipass.digipassParams.activationCodeFormatHexa ? !UtilitiesSDK.isHexaDecimal(pin) : !UtilitiesSDK.isDecimal(pin)) {
            returnCode = DigipassSDKReturnCodes.ACTIVATION_CODE_INCORRECT_FORMAT;
        } else if (digipass.digipassParams.useChecksumForActivationCode) {// check control digit
            // The check digit covers the serial suffix followed by the password, in the scheme
            // that matches the code format.
            if (!checkChecksum(serialNumber + pin, digipass.digipassParams.activationCodeFormatHexa))
                returnCode = DigipassSDKReturnCodes.ACTIVATION_CODE_INVALID;
        }

        // verify the format of dataA
        if (returnCode == 0 && !UtilitiesSDK.isNullOrEmpty(dataA)) {
            // A bad dataA format reports XERC when a shared secret is present, and ERC otherwise.
            if (digipass.digipassParams.activationCodeFormatHexa) {
                if (!UtilitiesSDK.isHexaDecimal(dataA))
                    returnCode = isDataExist ? DigipassSDKReturnCodes.XERC_INCORRECT_FORMAT
                            : DigipassSDKReturnCodes.ERC_INCORRECT_FORMAT;
            } else {
                if (!UtilitiesSDK.isDecimal(dataA))
                    returnCode = isDataExist ? DigipassSDKReturnCodes.XERC_INCORRECT_FORMAT
                            : DigipassSDKReturnCodes.ERC_INCORRECT_FORMAT;
            }

            // verify control digit on the datafield
            if (returnCode == 0 && (digipass.digipassParams.version >= 8 || !isDataExist)) {
                String dataAToCheck = dataA;
                boolean isDataAInHex = digipass.digipassParams.activationCodeFormatHexa;
                // For version 7 and below in decimal, dataA is packed first and then checked with
                // the hexadecimal scheme.
                if ((digipass.digipassParams.version <= 7) && !digipass.digipassParams.activationCodeFormatHexa) {
                    dataAToCheck = OtpGenerator.CodecUtils.packDigits(dataA);
                    isDataAInHex = true;
                }
                if (!checkChecksum(dataAToCheck, isDataAInHex))
                    returnCode = DigipassSDKReturnCodes.ERC_INVALID;
            }
        }
        return returnCode;
    }

    /**
     * Returns the PIN without its check digit when the digipass uses one.
     *
     * @param digipass
     * @param pin
     * @return
     */
    private static String removeCheckDigit(DigipassActivator digipass, String pin) {
        String result;
        // Drops the final character only when the token uses a check digit on the activation code.
        if (digipass.digipassParams.useChecksumForActivationCode) result = pin.substring(0, pin.length() - 1);
        else result = pin;
        return result;
    }

    private static ActivationResponse errorResponse(int returnCode) {
        // A response with only a return code, so no dynamic vector is returned.
        return new ActivationResponse(returnCode);
    }

    private static ActivationResponse exceptionResponse(Throwable e) {
        // Any unexpected exception is reported as UNKNOWN_ERROR and keeps its cause.
        return new ActivationResponse(DigipassSDKReturnCodes.UNKNOWN_ERROR, e);
    }

    private static ActivationResponse statusResponse(int returnCode, DigipassActivator digipass, int counter) {
        // Carries the current status, a freshly serialized dynamic vector and a counter, such as
        // the remaining reactivation attempts.
        return new ActivationResponse(returnCode, digipass.stateData.status, AccountLoader.toDynamicVector(digipass), counter);
    }

    static final class CodePair {
        /**
         * firstPart holds the activation password and secondPart holds dataA. activateSecure nulls
         * both after use.
         */
        String firstPart;
        String secondPart;

        public CodePair(String firstPart, String secondPart) {
            this.firstPart = firstPart;
            this.secondPart = secondPart;
        }
    }

    static final class DerivedKeys {
        int returnCode;
        /**
         * primary is the password text that generateKeysFromSecret decodes from hexadecimal, and
         * secondary is the counters part passed to updateEventCounters.
         */
        String primary;
        String secondary;

        public DerivedKeys(int returnCode) {
            this(returnCode, null, null);
        }

        public DerivedKeys(int returnCode, String primary, String secondary) {
            this.returnCode = returnCode;
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    static final class StringResult {
        int returnCode;
        String text;

        public StringResult() {
            // The no-argument form means XERC_INCORRECT_LENGTH with no text. decodeTokenPart uses
            // it for length failures.
            this(DigipassSDKReturnCodes.XERC_INCORRECT_LENGTH, null);
        }

        public StringResult(int returnCode, String text) {
            this.returnCode = returnCode;
            this.text = text;
        }
    }

    static final class DataResult {
        /**
         * Either a nonzero return code or the decoded static vector bytes.
         */
        int returnCode;
        byte[] data;

        public DataResult(int returnCode) {
            this(returnCode, null);
        }

        public DataResult(int returnCode, byte[] data) {
            this.returnCode = returnCode;
            this.data = data;
        }
    }

    // ##################################################################
    // #################### ACTIVATION CODE PARSER ######################
    // ##################################################################

    static final class ParseResult {
        /**
         * The three data fields are filled only on success, and the one-argument constructor
         * leaves them null.
         */
        int returnCode;
        /**
         * The header bytes, used as the static vector in activateSecure.
         */
        byte[] headerBytes;
        /**
         * The seven serial suffix characters, collected from the interleaved or plain layout.
         */
        String middleText;
        /**
         * The rest of the activation code after the suffix, used as the activation password.
         */
        String suffixText;

        public ParseResult(int errorCode) {
            this(errorCode, null, null, null);
        }

        public ParseResult(int returnCode, byte[] headerBytes, String middleText, String suffixText) {
            this.returnCode = returnCode;
            this.headerBytes = headerBytes;
            this.middleText = middleText;
            this.suffixText = suffixText;
        }
    }
}
