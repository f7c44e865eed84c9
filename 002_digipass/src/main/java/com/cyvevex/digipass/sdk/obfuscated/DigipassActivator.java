/*
 * Turns an activation code and its accompanying data into an activated token record, and answers
 * queries about such records. A token is a DigipassActivator holding an AuthRecord configuration,
 * SessionData state and up to eight DeviceState applications. Static methods decode a token from
 * byte blobs through DataCodec, change it, and return it encoded again inside a response object.
 * Activation runs through activate or activateCompact, which validate and split the code. Both
 * then call activateWithData, which loads the token, gets the response key through processCode,
 * checks check digits, optionally decrypts the code parts with a digest of the application data,
 * derives key halves from the master key, updates event counters and stores the encrypted result.
 * Failures travel as negative status codes, either returned in small holder classes or thrown as
 * ErrorCodeException and turned into responses at the public entry points.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import bc.org.bouncycastle.crypto.params.DESParameters;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.AuthRecord;
import com.cyvevex.digipass.sdk.models.DataCodec;
import com.cyvevex.digipass.sdk.models.DeviceState;
import com.cyvevex.digipass.sdk.models.ErrorCodeException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.models.SessionData;
import com.cyvevex.digipass.sdk.models.StatusCodes;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Instances are the in-memory form of a token that the static methods decode through DataCodec,
 * change and encode again.
 */
public final class DigipassActivator implements DigipassSDKConstants, StatusCodes {
    /**
     * Static token configuration read throughout activation: version, serial number, master key,
     * password rules and code format flags.
     */
    public AuthRecord config;
    /**
     * Number of leading slots of applications in use; every loop over applications stops at this
     * value.
     */
    public int applicationCount;
    /**
     * Mutable session state: status, fatal counters, version markers and the key buffers that
     * resetSecrets clears.
     */
    public SessionData state;
    /**
     * Returned by getApplication for kind 100 instead of a slot in applications;
     * getDigipassProperties reports it as the activation crypto application.
     */
    public DeviceState specialApplication;
    /**
     * Fixed array of eight slots; only the first applicationCount are meaningful.
     */
    private DeviceState[] applications;

    public DigipassActivator() {
        config = new AuthRecord();
        state = new SessionData();
        // Eight slots are allocated but left null here; loops only touch indexes below
        // applicationCount, which stays 0 until it is set.
        applications = new DeviceState[8];
        specialApplication = new DeviceState();
    }

    /**
     * Hands every key buffer the token holds to resetBytesArray: eight in state and the master key
     * in config. activateWithData calls it before each return, after buildResponse has already
     * encoded the token on the success path.
     */
    public final void resetSecrets() {
        UtilitiesSDK.resetBytesArray(state.storedKey);
        UtilitiesSDK.resetBytesArray(state.activationKey);
        UtilitiesSDK.resetBytesArray(state.dpPlusStoredKey);
        UtilitiesSDK.resetBytesArray(state.dpPlusActivationKey);
        UtilitiesSDK.resetBytesArray(config.masterKey);
        UtilitiesSDK.resetBytesArray(state.secureChannelKey);
        UtilitiesSDK.resetBytesArray(state.secureChannelMacKey);
        UtilitiesSDK.resetBytesArray(state.payloadKey);
        UtilitiesSDK.resetBytesArray(state.payloadMacKey);
    }

    /**
     * Status 1 is set by a passing checkStaticVector and status 3 by its penalty path that keeps
     * going; both count as active, while 0, 2 and any other value do not.
     */
    public final boolean isActive() {
        if (state.status != 1 && state.status != 3) {
            return false;
        }
        return true;
    }

    /**
     * Looks at the enabled flag, not active; activateWithData derives a second key half only when
     * this is true.
     */
    private boolean hasFlaggedApplication() {
        for (int i = 0; i < applicationCount; i++) {
            if (applications[i].enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 100 short-circuits to specialApplication. Otherwise the first used slot whose kind
     * matches wins, so with duplicate kinds the lower index is returned; no match gives null.
     */
    public final DeviceState getApplication(int kind) {
        if (kind == 100) {
            return specialApplication;
        }
        for (int i = 0; i < applicationCount; i++) {
            if (applications[i].kind == kind) {
                return applications[i];
            }
        }
        return null;
    }

    /**
     * Returns the backing array with all eight slots, so callers must bound their loops by
     * applicationCount.
     */
    public final DeviceState[] getApplications() {
        return applications;
    }

    /**
     * Decodes the token from both blobs, sets one application's active flag and returns the token
     * encoded again. applicationIndex is checked against 1..applicationCount and then passed to
     * getApplication, which looks it up by kind.
     */
    public static ManageApplicationResponse setApplicationEnabled(byte[] paramConfig, byte[] hostStatic, int applicationIndex, boolean isEnabled) {
        ManageApplicationResponse response;
        try {
            DigipassActivator activator = DataCodec.decodePair(paramConfig, hostStatic);
            // A token whose status is neither 1 nor 3 comes back unchanged, encoded again, with
            // -4031.
            if (!activator.isActive()) {
                return new ManageApplicationResponse(-4031, DataCodec.encode(activator));
            }
            // Example: with applicationCount 3, indexes 1, 2 and 3 pass, while 0 and 4 give -4032
            // together with the unchanged token.
            if (applicationIndex <= 0 || applicationIndex > activator.applicationCount) {
                return new ManageApplicationResponse(-4032, DataCodec.encode(activator));
            }
            activator.getApplication(applicationIndex).active = isEnabled;
            response = new ManageApplicationResponse(0, DataCodec.encode(activator));
        } catch (ErrorCodeException ex) {
            response = new ManageApplicationResponse(ex.getErrorCode());
        } catch (Exception ex2) {
            response = new ManageApplicationResponse(-4999, ex2);
        }
        return response;
    }

    /**
     * Reads token properties from one of three sources. With both blobs null, deviceSerial is
     * treated as a full activation code and its header is decoded; with only hostStatic null,
     * paramConfig is decoded alone; otherwise both blobs are decoded as a pair. The decoded values
     * are then copied field by field into a response with status 0.
     */
    public static DigipassPropertiesResponse getDigipassProperties(byte[] paramConfig, byte[] hostStatic, String deviceSerial) {
        DigipassPropertiesResponse response;
        try {
            DigipassActivator activator;
            if (paramConfig == null && hostStatic == null) {
                // validateActivationCode returns 0 on success; any other value is thrown and
                // caught below as that status.
                int validationResult = validateActivationCode(deviceSerial);
                if (validationResult != 0) {
                    throw new ErrorCodeException(validationResult);
                }
                // Only the header bytes of the code are decoded; the serial and secret parts that
                // follow are not used here.
                byte[] header = extractHeader(deviceSerial);
                activator = DataCodec.decode(header);
            } else {
                activator = hostStatic == null ? DataCodec.decode(paramConfig)
                        : DataCodec.decodePair(paramConfig, hostStatic);
            }
            // From here on, any runtime failure while copying fields replaces the partly filled
            // response with -4999.
            response = new DigipassPropertiesResponse(0);
            response.setVersion(activator.config.version);
            response.setStatus(activator.state.status);
            response.setSerialNumber(activator.config.serialNumber);
            response.setPasswordMandatory(activator.config.passwordMandatory);
            response.setPasswordProtected(activator.state.passwordProtected);
            response.setPasswordMinLength(activator.config.passwordMinLength);
            response.setPasswordMaxLength(activator.config.passwordMaxLength);
            response.setWeakPasswordControl(activator.config.weakPasswordControl);
            response.setPasswordCheckLevel(activator.config.passwordCheckLevel);
            // True when penaltyResetAction is 0, the value for which checkStaticVector wipes the
            // token and sets status 2 once reactivation attempts run out.
            response.setPenaltyResetAction(activator.config.penaltyResetAction == 0);
            response.setPasswordFatal(activator.config.passwordFatal);
            response.setPasswordFatalCounter(activator.state.passwordFatalCounter);
            response.setReactivationFatal(activator.config.reactivationFatal);
            response.setReactivationFatalCounter(activator.state.reactivationFatalCounter);
            // Reports derivation support for the unlocked applications only, since false is passed
            // as the dpPlus group.
            response.setTokenDerivationSupported(hasDerivableApplication(activator, false));
            response.setHighSecurity(activator.config.highSecurity);
            response.setDpPlusHighSecurity(activator.config.dpPlusHighSecurity);
            response.setActivationCodeFormatHexa(activator.config.activationCodeFormatHexa);
            response.setUseChecksumForActivationCode(activator.config.useChecksumForActivationCode);
            // Current clock time in whole seconds since the Unix epoch, not a value stored in the
            // token.
            response.setUtcTime(System.currentTimeMillis() / 1000L);
            response.setMasterKey(activator.config.masterKey);
            response.setIterationNumber(activator.config.iterationNumber);
            response.setIterationPower(activator.config.iterationPower);
            response.setUseSecretDerivation(activator.config.useSecretDerivation);
            response.setStorageVersion(activator.state.storageVersion);
            response.setPinVersion(activator.state.pinVersion);
            response.setCreationVersion(activator.state.creationVersion);
            response.setTokenDerivationActivated(activator.state.tokenDerivationActivated);
            response.setPasswordDerivationActivated(activator.state.passwordDerivationActivated);
            response.setMultiDeviceActivationEnabled(activator.config.multiDeviceActivationEnabled);
            // toApplicationInfo accepts null and returns an empty Application, so this entry is
            // always present.
            response.setActivationCryptoApplication(toApplicationInfo(activator.specialApplication));
            response.setDeviceIdBitsNumber(activator.config.deviceIdBitsNumber);
            response.setDeviceType(activator.state.deviceType);
            response.setSequenceNumber(activator.state.sequenceNumber);
            response.setPayloadKeyType(activator.state.payloadKeyType);
            response.setSecureChannelEnabled(activator.state.secureChannelEnabled);
            // Sized by applicationCount, so unused slots of the eight-slot array never reach the
            // response.
            DigipassPropertiesResponse.Application[] applicationsInfo = new DigipassPropertiesResponse.Application[activator.applicationCount];
            DeviceState[] applications = activator.getApplications();
            for (int i = 0; i < activator.applicationCount; i++) {
                applicationsInfo[i] = toApplicationInfo(applications[i]);
            }
            response.setApplications(applicationsInfo);
        } catch (ErrorCodeException e) {
            response = new DigipassPropertiesResponse(e.getErrorCode());
        } catch (Exception ex) {
            response = new DigipassPropertiesResponse(-4999, ex);
        }
        return response;
    }

    /**
     * Maps a DeviceState onto the public Application shape; the field names differ between the
     * two, so the pairs set below are the mapping. A null state gives an Application with nothing
     * set.
     */
    private static DigipassPropertiesResponse.Application toApplicationInfo(DeviceState deviceState) {
        DigipassPropertiesResponse.Application applicationInfo = new DigipassPropertiesResponse.Application();
        if (deviceState != null) {
            applicationInfo.setIndex(deviceState.kind);
            applicationInfo.setName(deviceState.label);
            applicationInfo.setEnabled(deviceState.active);
            applicationInfo.setDpPlus(deviceState.locked);
            applicationInfo.setResponseLength(deviceState.counter);
            applicationInfo.setHostCodeLength(deviceState.offset);
            applicationInfo.setCheckDigit(deviceState.flagged);
            applicationInfo.setDataFieldNumber(deviceState.mode);
            applicationInfo.setDataFieldsMinLength(deviceState.seedA);
            applicationInfo.setDataFieldsMaxLength(deviceState.seedB);
            applicationInfo.setEventCounter(deviceState.startTime);
            applicationInfo.setLastTimeUsed(deviceState.endTime);
            applicationInfo.setTimeBased(deviceState.details.expiry);
            applicationInfo.setEventBased(deviceState.details.canSign);
            applicationInfo.setOutputType(deviceState.tag);
            applicationInfo.setCodeword(deviceState.details.kind);
            // The time step is derived from details.maxAttempts. Example: 3 gives 8 << 3 = 64;
            // with canLogin set, a value of 9 uses the second formula, 15 << (9 % 8) = 30, instead
            // of 8 << 9 = 4096.
            long maxAttempts = deviceState.details.maxAttempts;
            int timeStep = 8 << (int) maxAttempts;
            if (deviceState.details.canLogin && maxAttempts > 7L) {
                timeStep = 15 << (int) (maxAttempts % 8L);
            }
            applicationInfo.setTimeStep(timeStep);
            // Only retries values 1 to 4 set an authentication mode, each from its own string
            // decoded by UtilitiesSDK.decodeHiddenString; any other value leaves the mode unset.
            switch (deviceState.retries) {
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
                    break;
            }
            if (deviceState.details.scoreCapable) {
                applicationInfo.setScoreCapable(true);
            } else {
                applicationInfo.setScoreCapable(false);
            }
        }
        return applicationInfo;
    }

    /**
     * Maps a status code to a message string decoded at call time. Each listed code has its own
     * encoded text, and any code not listed, such as -4040, falls through to the default string.
     * Every status this class produces itself has an entry here.
     */
    public static String getErrorMessage(int statusCode) {
        switch (statusCode) {
            case 0:
                return UtilitiesSDK.decodeHiddenString("22A62D67650925439C03D6A51FF27275D0CA7E2B");
            case -4001:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C6234C0E390C9D5");
            case -4002:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C67228EEA91CD99FD4F355CE925178ECAA28C8B");
            case -4003:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C6D2892E084D199FD4F355CE925178ECAA28C8B");
            case -4004:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B2E93AD8BD0D5F8");
            case -4005:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4006:
                return UtilitiesSDK.decodeHiddenString("39BE2D356004224D9F4AC6F00AF47472CCDE2B218FFF88C4CDB4556615EE281B93CAB58A9C95DF");
            case -4007:
                return UtilitiesSDK.decodeHiddenString("39BE2D3561132F5E8B53D1B913FF376DC6D52B2E93AD8BD0D5F8");
            case -4008:
                return UtilitiesSDK.decodeHiddenString("39BE2D3561132F5E8B53D1B913FF376DC6D52B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4009:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E45934F85BE09FC7563D18C6234C0E390C9D5");
            case -4010:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E45934F85BE09FC7563D18C67228EEA91CD99FD4F355CE925178ECAA28C8B");
            case -4011:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CBCCF850");
            case -4012:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E678CE88BC2CDFC1C7C46A72F169FD7B59D9A828B");
            case -4013:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6786E297C8D8E01C7C46A72F169FD7B59D9A828B");
            case -4014:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661499D6A09B97C196BB6EF0678FE884341468ED");
            case -4015:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661E93CAAA8E8BC196BB6EF0678FE884341468ED");
            case -4016:
                return UtilitiesSDK.decodeHiddenString("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F566118F98AE81898093A12A");
            case -4017:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D24AD6F012E47B6A");
            case -4018:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
            case -4019:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C3B0D68D245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
            case -4020:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C381E6FD24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
            case -4021:
                return UtilitiesSDK.decodeHiddenString("39BE2D355C381E6FD245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
            case -4022:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670821599E42D1B90AF43775CAD66E678FEBC5D1D1F11C7456F32F0E9DCCAE8091C18FA93DEA7E83F592661065FD9F427956AF1E4095F3EFE6B123721279E49EECDEAB1ACDC45FBB1B6CC24591591FB72CFB1DE348F8F3");
            case -4023:
                return UtilitiesSDK.decodeHiddenString("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CCD7E25D795CE3");
            case -4024:
                return UtilitiesSDK.decodeHiddenString("39BE2D35650D3C409B40C4A415FE7926CBCD786782E880CB99F853765EE2225895D6E78EDF939AA92DED609AE6822F1E65B9DC576256");
            case -4025:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426CDD9672B");
            case -4026:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D7C3646793E58AD7CD");
            case -4027:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D7C364678CE28BC2");
            case -4028:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF86426D4C96A2C");
            case -4029:
                return UtilitiesSDK.decodeHiddenString("39BE2D35741C3F5F854CD7B45CF27668CDC37F6782E8C5D3D8F8557154F3231C");
            case -4030:
                return UtilitiesSDK.decodeHiddenString("39BE2D35650D3C409B40C4A415FE7926CADF2B2B8FEE8EC0DDB45D7341E2345888D7A8CF928091B16EED7B85E285660662EDD7167013F8024095F7AAB6B923211179F9DA");
            case -4031:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CE26367D7D9786789FEC5CCD7E25D795CE3665092D7B3CF9E828BA138F87D89E3D629032BF5D0557A56EB59");
            case -4032:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCD7F0596D15EE355895D6B18E93889B");
            case -4033:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCCAB4587C46E6241499DC");
            case -4034:
                return UtilitiesSDK.decodeHiddenString("39BE2D3567152D409E46CBB719B17E7583C27E2B8C");
            case -4035:
                return UtilitiesSDK.decodeHiddenString("39BE2D3567152D409E46CBB719B17B63CDCB7F2FC0E49685D0FA5F7A47F5231B88");
            case -4036:
                return UtilitiesSDK.decodeHiddenString("39BE2D35601C384DD245CCB510F56426C2DE792699AD8CD699FA497959");
            case -4037:
                return UtilitiesSDK.decodeHiddenString("39BE2D356A08214E975185BF1AB17367D7CD2B2189E889C1CAB4487A15F42F1F9298AE9CDF8891BE2FF56088");
            case -4038:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E966118F98A99A938D");
            case -4039:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661499D6A09B97C196BB6EF0678FE884341468ED");
            case -4044:
                return UtilitiesSDK.decodeHiddenString("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661B93D6B38E968F8CE827F77F8DEB9F225168F1DE447050FB155D88");
            case -4045:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577183E5A975185A009F37B6FC08C602299AD89C0D7F3487D15EE355895D6A4808D939AAB3A");
            case -4051:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85BD19F27F67CDC5782AC0E49685D0FA4A7459EE22");
            case -4052:
                return UtilitiesSDK.decodeHiddenString("39BE2D35670F355C864C85BD13F57226CADF2B2E8EFB84C9D0F0");
            case -4053:
                return UtilitiesSDK.decodeHiddenString("39BE2D356F18350C9B5085BE09FD7B");
            case -4054:
                return UtilitiesSDK.decodeHiddenString("39BE2D356F18350C9E46CBB708F9376FD08C622983E297D7DCF748");
            case -4055:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D133C598603C1B108F0376FD08C65328CE1");
            case -4056:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D133C598603C1B108F0376AC6C26C3388AD8CD699FD52765AF5341D9FCC");
            case -4059:
                return UtilitiesSDK.decodeHiddenString("39BE2D356D1325589B42C9F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
            case -4063:
                return UtilitiesSDK.decodeHiddenString("39BE2D35701227499C03C1B50EF86167D7C56429C0E49685D7FB483546F2360893CAB38A9B");
            case -4064:
                return UtilitiesSDK.decodeHiddenString("39BE2D3574112D58944CD7BD5CF77E68C4C9793792E48BD199FD4F355BE8325898DDA18691849B");
            case -4065:
                return UtilitiesSDK.decodeHiddenString("39BE2D35601C384DD245CCB510F56426C2DE6E678EE29185DAFB52615CE0331789CB");
            case -4066:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CF86426CDC37F6790EC96D6CEFB4E7115F7341788DDA49B9A85");
            case -4067:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A7280D90D4");
            case -4068:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C735AF52B198898AE9CDF8891AB21EB7B89E482");
            case -4069:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7950E9210C9498AE9CDF8891AB21EB7B89E482");
            case -4070:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C614CF7235895CBE786918290BA3CFC6A98");
            case -4071:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577142B429357D0A219B1786083D86322C0FE80C6CCE6593556EF271692DDABCF92848CBB2FFE6CCCEE85661865EFDE5A7857");
            case -4072:
                return UtilitiesSDK.decodeHiddenString("39BE2D356E1C25409051C0B117B16472C2D87E34C0E49685D0FA4A7459EE22");
            case -4073:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577092D589B4085A619F26369D18C68288EF984CCD7F158355CE9660C94DDE79C9A828ABA2BB96A84E698281467B9D2536240EE174ADBF9F9E6B63F264673FACBE5DBEC0682CC47BA1325D911D44C5EF763EF0DF348EFFA13F2E60438CA5FE1E900823D");
            case -4074:
                return UtilitiesSDK.decodeHiddenString("39BE2D3574112D58944CD7BD5CF07472CADA6A3389E28B85D2F145355CF4661192CEA6839685DFAA2BFA6899F49366187FB9DC577F5DE0040F99F5AAB0B93C3B0277FFDBE097AD158C855DA10225DF0BC24C4DED69FA0FE458E6");
            case -4075:
                return UtilitiesSDK.decodeHiddenString("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661C95CBA68D93849BE827F72998EF93663542DEF6665060DC505C9EE4FEAFB63721");
            case -4076:
                return UtilitiesSDK.decodeHiddenString("39BE2D3540340B65A262F6835CFD7E65C6C27822C0E49685D0FA5F7A47F5231B88");
            case -4077:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A728178898A38A9B889CA93AFC6DCCF399660563FC9F556441FD15418FB0CE8F9F19022745D8");
            case -4078:
                return UtilitiesSDK.decodeHiddenString("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661D92D9A5839A85DFA120B97D84E2D602384CD0EF774260AF034A8FE4E3A8BF23");
            case -4079:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2E93AD81CCCAF55E7950E366119298B3879AC1BB8109D059ADD4A566026EEDCB5F7F54FC");
            case -4080:
                return UtilitiesSDK.decodeHiddenString("39BE2D35471125499C5785831FFE656383CA6E2694F897C099FD4F3551EE35199ED4A28B");
            case -4081:
                return UtilitiesSDK.decodeHiddenString("39BE2D35771E235E9703D3B110E47226CED97833C0EF8085DBF1486250E22858CC98A6819BC1C8");
            case -4082:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5895CBE7818A8D93E821EB2989EA863208");
            case -4083:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5890DDA9888B89DFA13DB96082E49934036EFACB");
            case -4084:
                return UtilitiesSDK.decodeHiddenString("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F589AD7B5829E95DFA13DB96082E49934036EFACB");
            case -4085:
                return UtilitiesSDK.decodeHiddenString("39BE2D35740F23589740D1B913FF3772DADC6E6789FEC5CBD6E01C6640F736178ECCA28B");
            case -4086:
                return UtilitiesSDK.decodeHiddenString("39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A3529E845CA002");
            case -4087:
                return UtilitiesSDK.decodeHiddenString("39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A35281835DB5");
            // -4999 is the catch-all status this class uses for unexpected exceptions.
            case -4999:
                return UtilitiesSDK.decodeHiddenString("38B8237B6B0A220C9751D7BF0EAB3769C0CF7E3593AD92CDDCFA1C745BA7331691D9A98E98849BE82BE16A89F7822F1E65B9D6453141EE195C9EF4");
            // Reached for any code not listed above, including positive values.
            default:
                return UtilitiesSDK.decodeHiddenString("38B8237B6B0A220C9751D7BF0EB17469C7C9");
        }
    }

    /**
     * Takes an absolute limit in epoch seconds and returns how many seconds remain; the result
     * turns negative once the limit has passed. Example: a limit 90 seconds ahead of the clock
     * returns 90, and one 30 seconds in the past returns -30.
     */
    public static long remainingSeconds(long timeLimit) {
        long remaining = timeLimit - (System.currentTimeMillis() / 1000L);
        return remaining;
    }

    /**
     * Null is reported as -4007 and any length other than 16 bytes as -4008, so a 24-byte key
     * fails; 0 means the length is right. processCode uses it on the shared key bag before copying
     * its first 16 bytes.
     */
    public static int checkMasterKeyLength(byte[] key) {
        if (key == null) {
            return -4007;
        }
        if (key.length != 16) {
            return -4008;
        }
        return 0;
    }

    /**
     * Checks the raw code before any parsing, in this order: null gives -4017, non-hexadecimal
     * text -4019, and a length of 4 or less -4018.
     */
    private static int validateActivationCode(String activationCode) {
        if (activationCode == null) {
            return -4017;
        }
        if (!UtilitiesSDK.isHexaDecimal(activationCode)) {
            return -4019;
        }
        if (activationCode.length() <= 4) {
            return -4018;
        }
        // Character 3 is the low hex digit of header byte 1 and selects the format. Digits 0 to 7
        // give 0 to 7; letters give 17 or more after subtracting '0', so they count as later
        // formats.
        byte otpType = (byte) (activationCode.charAt(3) - 0x30);
        if (otpType <= 7) {
            // These lengths split in parseActivationCode into 112 header characters, 14
            // interleaved serial characters and a remainder of 16, 20, 32 or 40 characters, for
            // totals of 142, 146, 158 and 166.
            if (activationCode.length() != 146 && activationCode.length() != 142 && activationCode.length() != 166 && activationCode.length() != 158) {
                return -4018;
            }
        } else if (activationCode.length() < 205 || activationCode.length() > 1964) {
            return -4018;
        }
        return 0;
    }

    /**
     * Returns the header bytes decoded from the start of the code, failing with -4018 when the
     * code is shorter than the header it announces.
     */
    private static byte[] extractHeader(String activationCode) throws ErrorCodeException {
        byte otpType = (byte) (activationCode.charAt(3) - 0x30);
        // 56 bytes, or 112 hex characters, for formats 0 to 7; activate requires such codes to be
        // exactly this long.
        int headerLength = 56;
        if (otpType >= 8) {
            // Newer formats carry the header length in bytes 2 and 3
            byte[] header = UtilitiesSDK.hexaToBytes(activationCode.substring(0, 8));
            // Example: a code starting 01080064 has format digit 8, and bytes 2 and 3 are 0x00 and
            // 0x64, so dataLength is 100 and the header is 104 bytes, taken from the first 208 hex
            // characters.
            int dataLength = ((header[2] & 0xFF) << 8) + (header[3] & 0xFF);
            headerLength = dataLength + 4;
        }
        // A length field larger than the code itself ends here with -4018 instead of an
        // out-of-range substring.
        if (activationCode.length() < headerLength * 2) {
            throw new ErrorCodeException(-4018);
        }
        return UtilitiesSDK.hexaToBytes(activationCode.substring(0, headerLength * 2));
    }

    /**
     * Computes a check character over the first length bytes of input, reading each through
     * hexNibble. Decimal mode uses base 10 and threshold 11; otherwise base 16 and threshold 17.
     * Null input, input shorter than length, or a negative hexNibble result gives -1.
     */
    public static byte computeCheckDigit(byte[] input, int length, boolean decimal) {
        if (input == null || input.length < length) {
            return -1;
        }
        byte base = (byte) (decimal ? 10 : 16);
        byte threshold = (byte) (base + 1);
        // The accumulator starts at the base and after each step stays within 1 to the threshold,
        // so the byte arithmetic never overflows.
        byte accumulator = base;
        for (int i = 0; i < length; i++) {
            byte current = ResponseGenerator.ByteUtils.hexNibble(input[i]);
            if (current < 0) {
                return -1;
            }
            accumulator = (byte) (accumulator + current);
            if (accumulator > base) {
                accumulator = (byte) (accumulator - base);
            }
            accumulator = (byte) (accumulator << 1);
            if (accumulator > threshold) {
                accumulator = (byte) (accumulator - threshold);
            }
        }
        // Worked example in decimal mode with one byte whose nibble is 7: 10 + 7 = 17 drops to 7,
        // doubles to 14, and drops to 3; then 11 - 3 = 8, so the result is the character '8'. With
        // length 0 the loop is skipped and the result is '1'.
        accumulator = (byte) (threshold - accumulator);
        // The subtraction gives 1 to base, and base folds to 0, so the check value always lands in
        // 0 to base - 1.
        if (accumulator == base) {
            accumulator = 0;
        }
        byte checkDigit = 0;
        // Values below 10 become '0' to '9'; 10 to 15, reachable only in hexadecimal mode, become
        // 'A' to 'F'.
        if (accumulator < 10) {
            checkDigit = (byte) (accumulator + 0x30);
        } else {
            checkDigit = (byte) (accumulator + 65 - 10);
        }
        return checkDigit;
    }

    /**
     * Classifies an application from its data field settings. Mode 0 gives 1. Mode 1 with equal
     * first bytes in seedA and seedB, or details.forced, gives 2. A positive mode with seedA[0] of
     * 0 and details.secret of 0 gives 4, and everything else gives 3. Because && binds tighter
     * than ||, forced alone is enough once mode is not 0.
     */
    public static byte getApplicationType(DeviceState application) {
        if (application.mode == 0)
            return 1;
        if (application.mode == 1 && application.seedA[0] == application.seedB[0] || application.details.forced)
            return 2;
        if (application.mode > 0 && application.seedA[0] == 0 && application.details.secret == 0L)
            return 4;
        return 3;
    }

    /**
     * details.subtype short-circuits to 5. Otherwise the codeword read from details.kind is
     * matched against fixed lists, and an unmatched codeword falls back to getApplicationType.
     */
    public static byte getOtpType(DeviceState application) {
        byte otpType;
        if (application.details.subtype)
            otpType = 5;
        else {
            // With bit 0x2000000 cleared, a codeword maps to the same type with or without that
            // bit. Example: 0x2005200 becomes 0x5200 = 20992, which gives type 1.
            long codeword = ResponseGenerator.ByteUtils.bytesToLong(application.details.kind) & ~0x2000000L;
            if (codeword == 20992L || codeword == 59393L)
                otpType = 1;
            else if (codeword == 255L || codeword == 721104L)
                otpType = 2;
            else if (codeword == 1037056L || codeword == 458752L || codeword == 479232L || codeword == 196608L
                    || codeword == 217088L || codeword == 5439488L || codeword == 6311936L)
                otpType = 3;
            else
                otpType = getApplicationType(application);
        }
        return otpType;
    }

    /**
     * True only when token derivation is enabled in config and every application in the group
     * chosen by dpPlus (locked applications when true, unlocked ones when false) meets four
     * conditions: an OTP type of 1 to 4, not restricted, not login-capable, and its policy flag
     * set. The loop stops at the first failing application; an empty group leaves derivable at
     * false.
     */
    public static boolean hasDerivableApplication(DigipassActivator token, boolean dpPlus) {
        boolean derivable = false;
        if (!token.config.tokenDerivationEnabled)
            return false;
        DeviceState[] applications = token.getApplications();
        for (int k = 0; k < token.applicationCount; k++) {
            DeviceState application = applications[k];
            if (dpPlus && application.locked || !dpPlus && !application.locked) {
                byte otpType = getOtpType(application);
                // The non-short-circuit operators evaluate every term but give the same result as
                // &&; type 5 from subtype never qualifies.
                derivable = (otpType == 1 | otpType == 2 | otpType == 4 | otpType == 3)
                        & !application.details.restricted & !application.details.canLogin & application.details.policy;
                // every matching application has to be derivable
                if (!derivable)
                    break;
            }
        }
        return derivable;
    }

    /**
     * Produces a numeric code from a hash of seed. It returns null when seed is null or empty, or
     * when multi-device activation is off and derivation is not allowed. Derivation is allowed
     * when dpPlusDerivation is set, or when the token has derivation activated and the
     * application's locked group passes hasDerivableApplication.
     */
    public static byte[] getDerivationCode(DigipassActivator token, DeviceState application, String seed, boolean dpPlusDerivation) {
        byte[] response = null;
        boolean appDerivableDpPlus = hasDerivableApplication(token, application.locked);
        boolean allowed = dpPlusDerivation || token.state.tokenDerivationActivated && appDerivableDpPlus;
        if (!UtilitiesSDK.isNullOrEmpty(seed) && (token.config.multiDeviceActivationEnabled || allowed)) {
            // Hash type 3 over the seed's bytes in the platform default charset; its first four
            // bytes become the starting number.
            long nonce = ResponseGenerator.ByteUtils.bytesToLong(ResponseGenerator.ByteUtils.copyRange(UtilitiesSDK.hash((byte) 3, seed.getBytes()).getOutputData(), 0, 4));
            // With no digit count configured, the number is shifted right by 32 - k. Example:
            // deviceIdBitsNumber 20 with multi-device enabled gives k = 15 and a shift of 17,
            // leaving 5 bits for the device type added next.
            if (token.config.derivationCodeDigits == 0) {
                int k = token.config.deviceIdBitsNumber;
                if (token.config.multiDeviceActivationEnabled)
                    k -= 5;
                nonce >>= 32 - k;
            }
            if (token.config.multiDeviceActivationEnabled)
                nonce = token.state.deviceType + (nonce << 5);
            // With a digit count configured, the value is reduced modulo 10 to that power; 6
            // digits keeps the remainder below 1,000,000. This step and the bit shift above are
            // mutually exclusive.
            if (token.config.derivationCodeDigits != 0) {
                long m = 1L;
                for (int i = 0; i < token.config.derivationCodeDigits; i++)
                    m *= 10L;
                nonce %= m;
            }
            response = ResponseGenerator.ByteUtils.longToBytes(nonce);
        }
        return response;
    }

    /**
     * Delegates parsing to UtilitiesSDK and copies the nine message fields into this layer's
     * SecureChannelMessage. Three parser codes are renumbered: -4213 to -4067, -4214 to -4068 and
     * -4215 to -4069. Any other failure becomes -4999 carrying the parser's cause.
     */
    public static SecureChannelParseResponse parseSecureChannel(String message) {
        SecureChannelParseResponse result;
        UtilitiesSDKSecureChannelParseResponse response = UtilitiesSDK.parseSecureChannelMessage(message);
        if (response.getReturnCode() == 0) {
            UtilitiesSDKSecureChannelMessage scMessage = response.getMessage();
            SecureChannelMessage message1 = new SecureChannelMessage();
            message1.authenticationTag = scMessage.authenticationTag;
            message1.body = scMessage.body;
            message1.encrypted = scMessage.encrypted;
            message1.messageType = scMessage.messageType;
            message1.nonce = scMessage.nonce;
            message1.protectionType = scMessage.protectionType;
            message1.protocolVersion = scMessage.protocolVersion;
            message1.rawData = scMessage.rawData;
            message1.serialNumber = scMessage.serialNumber;
            result = new SecureChannelParseResponse(0, message1);
        } else {
            switch (response.getReturnCode()) {
                case -4215:
                    result = new SecureChannelParseResponse(-4069);
                    break;
                case -4214:
                    result = new SecureChannelParseResponse(-4068);
                    break;
                case -4213:
                    result = new SecureChannelParseResponse(-4067);
                    break;
                default:
                    result = new SecureChannelParseResponse(-4999, response.getCause());
                    break;
            }
        }
        return result;
    }

    /**
     * Entry point for a full-length activation code. It checks the arguments in a fixed order,
     * stops at the first problem, decodes the hex code to bytes and passes everything to
     * activateWithData. The arguments shift position in that call: the uppercased serial suffix
     * fills its activationCode slot, the application password its serial-suffix slot,
     * applicationDataA its password slot, and applicationDataB its first data slot, with null as
     * the second. The decoded code bytes become the host-bound record that loadDigipass decodes.
     */
    public static ActivationResponse activate(String paramActivationCode, String paramSerialSuffix, String paramApplicationPassword, String applicationDataA, String applicationDataB, byte[] paramConfig, int storageVersion, byte[] hostStaticData, boolean allowPartialCode, boolean dpPlusCode, String paramSESD, byte[] hostBoundData) {
        String serialSuffix = null;
        // Uppercased before any check; null stays null and is rejected below with -4009.
        if (paramSerialSuffix != null) {
            serialSuffix = paramSerialSuffix.toUpperCase();
        }
        ActivationResponse response;
        try {
            String activationCode = paramActivationCode;
            String applicationPassword = paramApplicationPassword;
            // Runs before any code check; an ErrorCodeException from it ends the call through the
            // catch below.
            DigipassResponder.checkLengths(paramConfig, storageVersion);
            int statusCode = 0;
            if (activationCode == null)
                statusCode = -4001;
            else if (activationCode.length() <= 4)
                statusCode = -4002;
            else {
                // Formats 0 to 7 must be exactly 112 hex characters, the fixed 56-byte header of
                // extractHeader, and accept only a 56-byte host-bound blob. Later formats need 182
                // to 1916 characters and a host-bound blob of 80 to 306 bytes. A null host-bound
                // blob passes in both cases.
                if ((byte) (activationCode.charAt(3) - 0x30) <= 7) {
                    if (activationCode.length() != 112)
                        statusCode = -4002;
                    else {
                        if (hostBoundData != null && hostBoundData.length != 56)
                            statusCode = -4005;
                    }
                } else if (activationCode.length() < 182 || activationCode.length() > 1916)
                    statusCode = -4002;
                else {
                    if (hostBoundData != null && (hostBoundData.length < 80 || hostBoundData.length > 306))
                        statusCode = -4005;
                }
                if (statusCode == 0) {
                    // The hex check runs after the length checks, so a non-hex code of the wrong
                    // length reports -4002, not -4003.
                    if (!UtilitiesSDK.isHexaDecimal(activationCode))
                        statusCode = -4003;
                    else {
                        // The serial suffix must be 10 or 7 characters. loadDigipass takes a
                        // 10-character suffix as the whole serial and puts a 7-character one after
                        // the first three characters of the stored serial.
                        if (serialSuffix == null)
                            statusCode = -4009;
                        else if (serialSuffix.length() != 10 && serialSuffix.length() != 7)
                            statusCode = -4010;
                        else {
                            // Only null is rejected here; an empty password passes and is treated
                            // as absent in activateWithData.
                            if (applicationPassword == null)
                                statusCode = -4011;
                            else {
                                int dataLengthB = 0;
                                if (!UtilitiesSDK.isNullOrEmpty(applicationDataB))
                                    dataLengthB = applicationDataB.length();
                                // Only applicationDataB is measured here, against a 512-character
                                // cap, while parseActivationCode caps the sum of both data
                                // strings.
                                if (dataLengthB > 512)
                                    statusCode = -4022;
                            }
                        }
                    }
                }
            }
            KeyResult codeResult;
            // KeyResult carries either the status or the decoded bytes, so the single check below
            // covers every validation failure.
            if (statusCode != 0) {
                codeResult = new KeyResult(statusCode);
            } else {
                // For formats 0 to 7, the 112 characters decode to the 56 bytes that loadDigipass
                // later decodes as the token.
                byte[] code = UtilitiesSDK.hexaToBytes(activationCode);
                codeResult = new KeyResult(0, code);
            }
            if (codeResult.errorCode != 0) {
                return errorResponse(codeResult.errorCode);
            }
            response = activateWithData(serialSuffix, paramApplicationPassword, applicationDataA, applicationDataB, null,
                    paramConfig, storageVersion, hostStaticData, allowPartialCode, dpPlusCode, paramSESD, codeResult.key, hostBoundData);
        } catch (ErrorCodeException e) {
            response = errorResponse(e.getErrorCode());
        } catch (Exception e2) {
            response = fromThrowable(e2);
        }
        return response;
    }

    /**
     * Core of activation shared by activate and activateCompact. It loads the token, gets the
     * response key, and checks the lengths, formats and check digits of the code parts, then
     * strips the check digits. It optionally decrypts both parts with a digest of the application
     * data and derives one or two key halves from the master key. Finally it updates the event
     * counters and encrypts the halves under the response key into the activation key buffer. Each
     * return clears the token's secrets, and each return after the response key exists also clears
     * that key.
     */
    private static ActivationResponse activateWithData(String activationCode, String serialSuffixInput, String applicationPassword, String applicationDataA, String applicationDataB, byte[] keyBag, int creationVersion, byte[] hostStaticData, boolean allowPartialCode, boolean dpPlusCode, String paramSESD, byte[] hostBoundLocal, byte[] hostBoundData) {
        DigipassActivator token = loadDigipass(hostBoundLocal, hostBoundData, activationCode);
        // Tokens configured for multi-device activation are refused with -4078 before any key
        // work.
        if (token.config.multiDeviceActivationEnabled) {
            token.resetSecrets();
            return errorResponse(-4078);
        }
        // keyBag, creationVersion and paramSESD feed the responder check; with allowPartialCode,
        // the 16-byte hostStaticData is taken as the key instead.
        DigipassResponder.KeyResponse keyResponse = processCode(token, keyBag, creationVersion, hostStaticData, allowPartialCode, paramSESD);
        if (keyResponse.getReturnCode() != 0) {
            token.resetSecrets();
            return errorResponse(keyResponse.getReturnCode());
        }
        byte[] responseKey = keyResponse.data;
        boolean hasApplicationData = !UtilitiesSDK.isNullOrEmpty(applicationDataA) || !UtilitiesSDK.isNullOrEmpty(applicationDataB);
        // The expected length of the secret part depends on format and security level. Example:
        // decimal without high security needs 20 characters, hex with high security needs 32, and
        // a checksum adds one, so decimal with high security and a checksum needs 41.
        int expectedSerialLength = (token.config.activationCodeFormatHexa ? 16 : 20) *
                (dpPlusCode ? (token.config.dpPlusHighSecurity ? 2 : 1) : (token.config.highSecurity ? 2 : 1));
        if (token.config.useChecksumForActivationCode) {
            expectedSerialLength++;
        }
        int statusCode = 0;
        // serialSuffixInput is the secret part of the code: the application password when called
        // from activate, and the part after the serial when called from activateCompact.
        if (serialSuffixInput.length() != expectedSerialLength) {
            statusCode = -4012;
        } else if (!(token.config.activationCodeFormatHexa ? UtilitiesSDK.isHexaDecimal(serialSuffixInput) : UtilitiesSDK.isDecimal(serialSuffixInput))) {
            statusCode = -4013;
        } else {
            if (token.config.useChecksumForActivationCode) {
                String activationPrefix = activationCode;
                // A 10-character serial keeps only its last 7 characters, so the check digit
                // covers 7 serial characters followed by the secret part.
                if (activationCode.length() == 10) {
                    activationPrefix = activationCode.substring(3);
                }
                if (!isChecksumValid(activationPrefix + serialSuffixInput, token.config.activationCodeFormatHexa)) {
                    statusCode = -4023;
                }
            }
            // The third code part is checked only when it is present; an empty one skips every
            // check below.
            if (statusCode == 0 && !UtilitiesSDK.isNullOrEmpty(applicationPassword)) {
                if (!(token.config.activationCodeFormatHexa ? UtilitiesSDK.isHexaDecimal(applicationPassword) : UtilitiesSDK.isDecimal(applicationPassword))) {
                    // The status shows whether application data came with the call: -4021 with
                    // data, -4015 without.
                    statusCode = hasApplicationData ? -4021 : -4015;
                } else if (token.config.version < 8 && hasApplicationData) {
                    statusCode = 0;
                } else {
                    String checksumInput = applicationPassword;
                    boolean useHex = token.config.activationCodeFormatHexa;
                    // For decimal tokens of version 7 and earlier, the check digit is tested over
                    // the encodeDecimal form in hexadecimal mode.
                    if (token.config.version <= 7 && !useHex) {
                        checksumInput = ResponseGenerator.ByteUtils.encodeDecimal(applicationPassword);
                        useHex = true;
                    }
                    if (!isChecksumValid(checksumInput, useHex)) {
                        statusCode = -4016;
                    }
                }
            }
        }
        // Every format failure above clears the token keys and the response key before returning.
        if (statusCode != 0) {
            token.resetSecrets();
            UtilitiesSDK.resetBytesArray(responseKey);
            return errorResponse(statusCode);
        }
        String serialPart = serialSuffixInput;
        String passwordPart = applicationPassword;
        // Drops the trailing check digit of the secret part, which was validated above.
        if (token.config.useChecksumForActivationCode) {
            serialPart = serialSuffixInput.substring(0, serialSuffixInput.length() - 1);
        }
        // For version 8 and later, the password's check digit is dropped before any decimal
        // conversion. For version 7 and earlier, it is dropped below from the converted form, the
        // same form in which it was checked above.
        if (!UtilitiesSDK.isNullOrEmpty(applicationPassword) && token.config.version >= 8) {
            passwordPart = applicationPassword.substring(0, applicationPassword.length() - 1);
        }
        // Decimal-format parts pass through encodeDecimal before later steps decode them with
        // hexaToBytes.
        if (!token.config.activationCodeFormatHexa) {
            serialPart = ResponseGenerator.ByteUtils.encodeDecimal(serialPart);
            if (!UtilitiesSDK.isNullOrEmpty(passwordPart)) {
                passwordPart = ResponseGenerator.ByteUtils.encodeDecimal(passwordPart);
            }
        }
        if (!UtilitiesSDK.isNullOrEmpty(passwordPart) && token.config.version <= 7) {
            passwordPart = passwordPart.substring(0, passwordPart.length() - 1);
        }
        CodeParts codeParams = new CodeParts(serialPart, passwordPart);
        String dataA = applicationDataA;
        String dataB = applicationDataB;
        boolean dpPlus = dpPlusCode;
        DigipassActivator tokenRef = token;
        // primary is the serial part that yields the key halves; secondary is the password part
        // that carries the event counters.
        String serial = codeParams.primary;
        String serialSuffix = codeParams.secondary;
        OtpResult otpResult;
        // Any non-empty application data switches to the encrypted layout; with none, both parts
        // are used as they are.
        if ((UtilitiesSDK.isNullOrEmpty(dataA) ? 0 : dataA.length())
                + (UtilitiesSDK.isNullOrEmpty(dataB) ? 0 : dataB.length()) != 0) {
            // The application data decrypts the activation code parts
            String prefix = dataB;
            if (UtilitiesSDK.isNullOrEmpty(dataB)) {
                prefix = "";
            }
            String suffix = dataA;
            if (UtilitiesSDK.isNullOrEmpty(dataA)) {
                suffix = "";
            }
            // The hash input is dataB followed by dataA, so swapping the two strings gives a
            // different key.
            String throwable = prefix + suffix;
            byte[] hashInput = throwable.getBytes();
            // Hash type 2, cut to its first 16 bytes, becomes the decryption key for both code
            // parts and, for older versions, for the master key.
            byte[] digest = UtilitiesSDK.hash((byte) 2, hashInput).getOutputData();
            byte[] truncatedDigest = new byte[16];
            System.arraycopy(digest, 0, truncatedDigest, 0, 16);
            UtilitiesSDK.resetBytesArray(digest);
            String decryptedSerial;
            // Version 7 and earlier first decrypt the master key in place with this key, so
            // deriveKey below uses the decrypted master key and resetSecrets clears it at the end.
            // The serial is then decrypted 16 hex characters (8 bytes) at a time with algorithm 1,
            // a second time for high security.
            if (tokenRef.config.version <= 7) {
                byte[] decryptedMaster = UtilitiesSDK.decrypt((byte) 2, (byte) 1, truncatedDigest, null, tokenRef.config.masterKey).getOutputData();
                System.arraycopy(decryptedMaster, 0, tokenRef.config.masterKey, 0, decryptedMaster.length);
                UtilitiesSDK.resetBytesArray(decryptedMaster);
                decryptedSerial = decryptSegment(serial, truncatedDigest, (byte) 1, 0, 16);
                if (tokenRef.config.highSecurity) {
                    String remaining = decryptSegment(serial, truncatedDigest, (byte) 1, 16, 16);
                    decryptedSerial = decryptedSerial + remaining;
                }
            } else {
                // Version 8 and later decrypt the whole serial in one call with algorithm 2.
                decryptedSerial = decryptSegment(serial, truncatedDigest, (byte) 2, 0, serial.length());
            }
            // The password part is decrypted too; on success its value is replaced by the header
            // digits followed by the plaintext counter parts.
            DecodedSerial decodedSerial = decodeSerialSuffix(tokenRef, serialSuffix, truncatedDigest, dpPlus);
            UtilitiesSDK.resetBytesArray(truncatedDigest);
            if (decodedSerial.errorCode != 0) {
                UtilitiesSDK.resetBytesArray(truncatedDigest);
                otpResult = new OtpResult(decodedSerial.errorCode);
            } else {
                serialSuffix = decodedSerial.serial;
                UtilitiesSDK.resetBytesArray(truncatedDigest);
                decodedSerial.serial = null;
                // primary now holds the decrypted serial hex, and secondary the rebuilt counter
                // string.
                otpResult = new OtpResult(0, decryptedSerial, serialSuffix);
            }
        } else {
            otpResult = new OtpResult(0, serial, serialSuffix);
        }
        if (otpResult.errorCode != 0) {
            tokenRef.resetSecrets();
            UtilitiesSDK.resetBytesArray(responseKey);
            codeParams.primary = null;
            codeParams.secondary = null;
            return errorResponse(otpResult.errorCode);
        }
        // A non-empty keyBag marks the token as password protected once activation succeeds.
        boolean hasMasterKey = !UtilitiesSDK.isNullOrEmpty(keyBag);
        OtpResult otp = otpResult;
        String serialHex = otp.primary;
        String diversifier = otp.secondary;
        // The first 8 decoded bytes of the serial are the source of the first key half.
        byte[] decoded = UtilitiesSDK.hexaToBytes(serialHex);
        byte[] front = new byte[8];
        System.arraycopy(decoded, 0, front, 0, 8);
        ActivationResponse response;
        // The first half always uses the decrypt path of deriveKey.
        byte[] derived = deriveKey(tokenRef, front, false);
        // For version 7 and earlier, a wrong code shows up as a derived key without DES odd
        // parity; checkStaticVector also sets the status that decides what follows.
        ActivationResponse error = checkStaticVector(derived, tokenRef);
        if (error != null) {
            UtilitiesSDK.resetBytesArray(decoded);
            UtilitiesSDK.resetBytesArray(front);
            UtilitiesSDK.resetBytesArray(derived);
            response = error;
        } else {
            byte[] combined = new byte[16];
            System.arraycopy(derived, 0, combined, 0, derived.length);
            ActivationResponse secondError = null;
            // A second half is derived only when some application is enabled and checkStaticVector
            // left status at 1. The penalty status 3 skips it, and the bytes of combined after
            // derived stay zero.
            if (tokenRef.hasFlaggedApplication() && tokenRef.state.status == 1) {
                // Without high security for the chosen code type, the front half is reused through
                // deriveKey's encrypt path; with high security, bytes 8 to 15 of the serial go
                // through the decrypt path. Example: highSecurity false and dpPlus false give
                // useFrontHalf true, so front is encrypted.
                boolean useFrontHalf = dpPlus ? !tokenRef.config.dpPlusHighSecurity : !tokenRef.config.highSecurity;
                byte[] back = new byte[8];
                if (!useFrontHalf) {
                    System.arraycopy(decoded, 8, back, 0, 8);
                }
                byte[] secondDerived = deriveKey(tokenRef, useFrontHalf ? front : back, useFrontHalf);
                secondError = checkStaticVector(secondDerived, tokenRef);
                if (secondError != null) {
                    UtilitiesSDK.resetBytesArray(decoded);
                    UtilitiesSDK.resetBytesArray(front);
                    UtilitiesSDK.resetBytesArray(derived);
                    UtilitiesSDK.resetBytesArray(combined);
                    UtilitiesSDK.resetBytesArray(back);
                    UtilitiesSDK.resetBytesArray(secondDerived);
                } else {
                    System.arraycopy(secondDerived, 0, combined, derived.length, secondDerived.length);
                    UtilitiesSDK.resetBytesArray(back);
                    UtilitiesSDK.resetBytesArray(secondDerived);
                }
            }
            if (secondError != null) {
                response = secondError;
            } else {
                // Runs only after both halves pass, so a failing counter string returns before the
                // activation key buffers are written.
                int errorCode = updateEventCounters(diversifier, tokenRef, hasApplicationData, dpPlus);
                if (errorCode != 0) {
                    UtilitiesSDK.resetBytesArray(decoded);
                    UtilitiesSDK.resetBytesArray(front);
                    UtilitiesSDK.resetBytesArray(derived);
                    UtilitiesSDK.resetBytesArray(combined);
                    response = errorResponse(errorCode);
                } else {
                    // Encryption type 3, mode 2, under the response key; only the first 16 bytes
                    // of the output are stored, in the dpPlus or the regular activation key
                    // buffer.
                    byte[] encrypted = UtilitiesSDK.encrypt((byte) 3, (byte) 2, responseKey, null, combined).getOutputData();
                    byte[] activationBlob = dpPlus ? tokenRef.state.dpPlusActivationKey : tokenRef.state.activationKey;
                    System.arraycopy(encrypted, 0, activationBlob, 0, 16);
                    // A successful activation refills both fatal counters from their configured
                    // limits.
                    tokenRef.state.passwordFatalCounter = tokenRef.config.passwordFatal;
                    tokenRef.state.reactivationFatalCounter = tokenRef.config.reactivationFatal;
                    tokenRef.state.passwordProtected = hasMasterKey;
                    // The token is encoded here, before resetSecrets runs below.
                    response = buildResponse(0, tokenRef, 0);
                    UtilitiesSDK.resetBytesArray(decoded);
                    UtilitiesSDK.resetBytesArray(front);
                    UtilitiesSDK.resetBytesArray(derived);
                    UtilitiesSDK.resetBytesArray(combined);
                }
            }
        }
        if (response.getReturnCode() == 0) {
            // Only successful responses carry the host-bound record the token was decoded from.
            response.setStaticVector(hostBoundLocal);
        }
        // Java strings are immutable, so after the key buffers are cleared only the string
        // references can be dropped.
        tokenRef.resetSecrets();
        UtilitiesSDK.resetBytesArray(responseKey);
        codeParams.primary = null;
        codeParams.secondary = null;
        otp.primary = null;
        otp.secondary = null;
        return response;
    }

    /**
     * Builds the token from the host-bound record, alone or paired with sharedData, then sets its
     * serial number from the code. A lone record gets its version markers filled in: storage and
     * PIN version 7, and creation version 0 for configs of version 7 or less, 7 otherwise. A
     * 10-character suffix replaces the serial; any other suffix follows the first three stored
     * characters, so a stored serial starting 123 with suffix 4567890 gives 1234567890.
     */
    private static DigipassActivator loadDigipass(byte[] localHostData, byte[] sharedData, String serialSuffix) {
        DigipassActivator tokenRef;
        if (sharedData == null) {
            tokenRef = DataCodec.decode(localHostData);
            tokenRef.state.storageVersion = 7;
            if (tokenRef.config.version <= 7)
                tokenRef.state.creationVersion = 0;
            else
                tokenRef.state.creationVersion = 7;
            tokenRef.state.pinVersion = 7;
        } else
            tokenRef = DataCodec.decodePair(localHostData, sharedData);
        if (serialSuffix.length() == 10)
            tokenRef.config.serialNumber = serialSuffix;
        else
            tokenRef.config.serialNumber = tokenRef.config.serialNumber.substring(0, 3) + serialSuffix;
        return tokenRef;
    }

    /**
     * Returns the key used to encrypt the activation result. With allowPartialCode, the shared key
     * bag must be exactly 16 bytes, and a 16-byte copy of it is taken before it is passed to
     * DigipassResponder.processResponse. Otherwise DigipassResponder.checkResponse handles the
     * local key bag, and a failing status is passed through unchanged.
     */
    static DigipassResponder.KeyResponse processCode(DigipassActivator tokenRef, byte[] localKeyBag, int creationVersion, byte[] sharedKeyBag, boolean allowPartialCode, String applicationData) {
        byte[] key;
        if (allowPartialCode) {
            int errorCode = checkMasterKeyLength(sharedKeyBag);
            if (errorCode != 0) {
                return new DigipassResponder.KeyResponse(errorCode, null);
            }
            key = new byte[16];
            System.arraycopy(sharedKeyBag, 0, key, 0, 16);
            DigipassResponder.processResponse(tokenRef, null, 0, null, 0, sharedKeyBag, null);
        } else {
            DigipassResponder.KeyResponse MasterKey = DigipassResponder.checkResponse(localKeyBag, creationVersion, tokenRef, applicationData);
            if (MasterKey.getReturnCode() != 0)
                return MasterKey;
            key = MasterKey.data;
        }
        return new DigipassResponder.KeyResponse(0, key);
    }

    /**
     * Splits off the last character and compares it with computeCheckDigit over the rest, using
     * decimal mode when hexadecimal is false. A -1 result becomes U+FFFF when cast to char, which
     * matches no hex or decimal digit.
     */
    private static boolean isChecksumValid(String code, boolean hexadecimal) {
        boolean valid = false;
        String str = code.substring(0, code.length() - 1);
        byte[] bytes = str.getBytes();
        boolean matches = code.charAt(code.length() - 1) == (char) computeCheckDigit(bytes, str.length(), !hexadecimal);
        if (matches) {
            valid = true;
        }
        return valid;
    }

    /**
     * Decrypts length hex characters starting at offset with the given algorithm and no IV, and
     * returns hex text. Example: offset 16 and length 16 take characters 16 to 31, which are bytes
     * 8 to 15 of the serial.
     */
    private static String decryptSegment(String input, byte[] key, byte algorithm, int offset, int length) {
        byte[] data = UtilitiesSDK.hexaToBytes(input.substring(offset, (offset + length)));
        byte[] result = UtilitiesSDK.decrypt((byte) 2, algorithm, key, null, data).getOutputData();
        String value = UtilitiesSDK.bytesToHexa(result);
        UtilitiesSDK.resetBytesArray(data);
        UtilitiesSDK.resetBytesArray(result);
        return value;
    }

    /**
     * Turns the encrypted password part into a counter string for updateEventCounters. The first
     * appCount characters are one hex length digit per application and stay in clear; the rest is
     * hex ciphertext. The ciphertext is padded to even length with a 0 before decoding, and one
     * character is trimmed after decryption. The plaintext is cut into parts of those lengths and
     * appended to the header. An empty suffix returns status 0 with a null value.
     */
    private static DecodedSerial decodeSerialSuffix(DigipassActivator tokenRef, String suffix, byte[] key, boolean dpPlus) {
        String suffixValue = null;
        if (!UtilitiesSDK.isNullOrEmpty(suffix)) {
            int appCount = 0;
            // With dpPlus, exactly one length digit is expected; otherwise there is one per
            // application that is active, not locked and able to sign.
            if (dpPlus)
                appCount = 1;
            else {
                DeviceState[] apps = tokenRef.getApplications();
                for (int v = 0; v < tokenRef.applicationCount; v++)
                    if (apps[v].active && !apps[v].locked && apps[v].details.canSign)
                        appCount++;
            }
            // Too short even for the header: -4020 from the default constructor.
            if (suffix.length() < appCount)
                return new DecodedSerial();
            // one hex length digit per application, followed by the encrypted payload
            String header = suffix.substring(0, appCount);
            String payload = suffix.substring(appCount);
            boolean odd = payload.length() % 2 != 0;
            if (odd)
                payload += "0";
            byte[] encryptedPayload = UtilitiesSDK.hexaToBytes(payload);
            // Version 7 and earlier require exactly 32 bytes of ciphertext, which is 64 hex
            // characters after padding.
            if (tokenRef.config.version <= 7 && encryptedPayload.length != 32) {
                UtilitiesSDK.resetBytesArray(encryptedPayload);
                return new DecodedSerial();
            }
            // Algorithm 2 for version 7 and earlier, 3 otherwise.
            byte aes = tokenRef.config.version <= 7 ? (byte) 2 : (byte) 3;
            byte[] decryptedPayload = UtilitiesSDK.decrypt((byte) 2, aes, key, null, encryptedPayload).getOutputData();
            String decryptedHex = UtilitiesSDK.bytesToHexa(decryptedPayload);
            String decryptedValue = odd ? decryptedHex.substring(0, decryptedHex.length() - 1) : decryptedHex;
            StringBuffer rebuiltSuffix = new StringBuffer(header);
            int offset = 0;
            for (int v = 0; v < appCount; v++) {
                String lengthText = Character.toString(header.charAt(v));
                int partLength = Integer.parseInt(lengthText, 16);
                // If the lengths ask for more plaintext than exists, version 7 and earlier fall
                // back to the original undecrypted suffix with status 0, and later versions fail
                // with -4020. Example: header 35 asks for 8 characters, so a 6-character plaintext
                // ends here.
                if (offset + partLength > decryptedValue.length()) {
                    UtilitiesSDK.resetBytesArray(encryptedPayload);
                    UtilitiesSDK.resetBytesArray(decryptedPayload);
                    return tokenRef.config.version <= 7 ? new DecodedSerial(0, suffix) : new DecodedSerial();
                }
                String append = decryptedValue.substring(offset, offset + partLength);
                rebuiltSuffix.append(append);
                offset += partLength;
            }
            // The result keeps the clear header in front, so updateEventCounters can split it the
            // same way.
            suffixValue = rebuiltSuffix.toString();
            UtilitiesSDK.resetBytesArray(encryptedPayload);
            UtilitiesSDK.resetBytesArray(decryptedPayload);
        }
        return new DecodedSerial(0, suffixValue);
    }

    /**
     * Derives a value from source with the master key, using an IV built from the first ten bytes
     * of the serial number in the platform default charset. With dpPlus set it encrypts and, for
     * version 7 and earlier, forces DES odd parity on the result; otherwise it decrypts. Example:
     * serial 0123456789 gives the IV 30 31 32 67 6B 6F 38 39, where 0x67 = 0x33 + 0x34 and byte 8
     * is used twice.
     */
    private static byte[] deriveKey(DigipassActivator tokenRef, byte[] source, boolean dpPlus) {
        byte[] serialBytes = tokenRef.config.serialNumber.getBytes();
        // initialisation vector built from the serial number
        byte[] diversifier = new byte[8];
        diversifier[0] = serialBytes[0];
        diversifier[1] = serialBytes[1];
        diversifier[2] = serialBytes[2];
        diversifier[3] = (byte) (serialBytes[3] + serialBytes[4]);
        diversifier[4] = (byte) (serialBytes[5] + serialBytes[6]);
        diversifier[5] = (byte) (serialBytes[7] + serialBytes[8]);
        diversifier[6] = serialBytes[8];
        diversifier[7] = serialBytes[9];
        if (dpPlus) {
            byte[] r1 = UtilitiesSDK.encrypt((byte) 2, (byte) 2, tokenRef.config.masterKey, diversifier, source).getOutputData();
            if (tokenRef.config.version <= 7)
                DESParameters.setOddParity(r1);
            return r1;
        } else {
            byte[] r2 = UtilitiesSDK.decrypt((byte) 2, (byte) 2, tokenRef.config.masterKey, diversifier, source).getOutputData();
            return r2;
        }
    }

    /**
     * Returns null to let activation continue or a finished response to stop it, and updates
     * status as a side effect. Version 8 and later always continue with status 1. For version 7
     * and earlier, a derived key whose bytes change when odd parity is forced counts as a wrong
     * code; what follows depends on state and config, checked in the order below.
     */
    private static ActivationResponse checkStaticVector(byte[] derivedKey, DigipassActivator tokenRef) {
        if (tokenRef.config.version < 8) {
            // a valid DES key already has odd parity
            byte[] staticVector = derivedKey;
            byte[] staticVectorClone = new byte[staticVector.length];
            System.arraycopy(staticVector, 0, staticVectorClone, 0, staticVector.length);
            DESParameters.setOddParity(staticVectorClone);
            boolean equal = true;
            for (int i = 0; i < staticVector.length; i++) {
                if (staticVector[i] != staticVectorClone[i]) {
                    equal = false;
                    break;
                }
            }
            UtilitiesSDK.resetBytesArray(staticVectorClone);
            if (!equal) {
                // A token that is not yet activated (status 0) simply gets -4023, with no counter
                // change.
                boolean allowSinglePass = tokenRef.state.status == 0;
                if (allowSinglePass) {
                    return errorResponse(-4023);
                }
                // A reactivationFatal of 0 turns the counter off, so wrong codes never lock the
                // token.
                if (tokenRef.config.reactivationFatal == 0) {
                    return errorResponse(-4023);
                }

                // While attempts remain, one is used up and the encoded token with the lower
                // counter is returned. Example: a counter of 3 becomes 2, and the response carries
                // 2.
                if (tokenRef.state.reactivationFatalCounter > 0) {
                    tokenRef.state.reactivationFatalCounter--;
                    return buildResponse(-4023, tokenRef, tokenRef.state.reactivationFatalCounter);
                }
                // Out of attempts with penaltyResetAction 0: the keys are cleared, status becomes
                // 2, which isActive rejects, and -4024 is returned.
                if (tokenRef.config.penaltyResetAction == 0) {
                    tokenRef.resetSecrets();
                    tokenRef.state.status = 2;
                    return buildResponse(-4024, tokenRef, 0);
                }
                // Any other penalty action sets status 3 and lets activation continue;
                // activateWithData then skips the second key half.
                tokenRef.state.status = 3;
                return null;
            }
        }
        tokenRef.state.status = 1;
        return null;
    }

    /**
     * Reads event counters from a counter string: one hex length digit per selected application,
     * followed by the counter values in hex. Applications are selected in slot order if they are
     * active and able to sign, from the locked group when windowChecked is set and the unlocked
     * group otherwise. Each counter can only raise that application's startTime, never lower it. A
     * null or empty string changes nothing.
     */
    private static int updateEventCounters(String serial, DigipassActivator tokenRef, boolean max, boolean windowChecked) {
        if (!UtilitiesSDK.isNullOrEmpty(serial)) {
            // Eight entries, one per application slot.
            byte[] pinEventApplications = new byte[8];
            int pinEventCount = 0;
            DeviceState[] apps = tokenRef.getApplications();
            for (int k = 0; k < tokenRef.applicationCount; k++) {
                boolean appReady = apps[k].active && apps[k].details.canSign;
                if (appReady && ((windowChecked && apps[k].locked) || !windowChecked && !apps[k].locked)) {
                    pinEventApplications[pinEventCount] = apps[k].kind;
                    pinEventCount++;
                }
            }
            // Too few characters for the length digits: -4014.
            if (serial.length() < pinEventCount)
                return -4014;
            String header = serial.substring(0, pinEventCount);
            String serialPart = serial.substring(pinEventCount);
            int position = 0;
            for (int m = 0; m < pinEventCount; m++) {
                String lengthText = Character.toString(header.charAt(m));
                int partLength = Integer.parseInt(lengthText, 16);
                // Running out of value characters gives -4014, except for tokens of version 7 and
                // earlier with max set, which stop with 0. Counters already read stay updated in
                // both cases.
                if (position + partLength > serialPart.length())
                    return tokenRef.config.version <= 7 && max ? 0 : -4014;
                String eventPart = serialPart.substring(position, position + partLength);
                byte appId = pinEventApplications[m];
                // Example: header 23 and value ABCDE give counters 0xAB = 171 and 0xCDE = 3294 for
                // the first and second selected applications.
                long eventCounter = Long.parseLong(eventPart, 16);
                // The application is looked up again by kind, so two selected applications sharing
                // a kind both update the first one found.
                long currentCounter = tokenRef.getApplication(appId).startTime;
                boolean larger = eventCounter > currentCounter;
                if (larger)
                    tokenRef.getApplication(appId).startTime = eventCounter;
                position += partLength;
            }
        }
        return 0;
    }

    /**
     * Entry point for a compact activation code that holds the header, serial and secret part in
     * one string. parseActivationCode validates and splits it. activateWithData then receives the
     * 7-character serial as its activationCode, the secret part as the code to length-check, and
     * the decoded header bytes as the host-bound record.
     */
    public static ActivationResponse activateCompact(String paramActivationCode, String paramApplicationPassword, String applicationDataA, String applicationDataB, byte[] keyBag, int creationVersion, byte[] hostData, boolean allowPartialCode, boolean dpPlusCode, String sharedData, byte[] hostBoundData) {
        ActivationResponse response;
        try {
            String activationCode = paramActivationCode;
            byte[] hostStaticLocal = keyBag;
            byte[] hostStaticData = hostData;
            // The same config check as in activate, run before the code is parsed.
            DigipassResponder.checkLengths(hostStaticLocal, creationVersion);
            ParsedCode parsedCode = parseActivationCode(activationCode, applicationDataA, applicationDataB, hostBoundData);
            if (parsedCode.errorCode != 0) {
                return errorResponse(parsedCode.errorCode);
            }
            response = activateWithData(parsedCode.publicPart, parsedCode.secretPart, paramApplicationPassword, applicationDataA, applicationDataB, hostStaticLocal, creationVersion, hostStaticData, allowPartialCode, dpPlusCode, sharedData, parsedCode.header, hostBoundData);
        } catch (ErrorCodeException e) {
            response = errorResponse(e.getErrorCode());
        } catch (Exception e2) {
            response = fromThrowable(e2);
        }
        return response;
    }

    /**
     * Validates a compact code and splits it into header bytes, a 7-character serial and the
     * remaining secret text. On top of validateActivationCode, it checks the host-bound blob size
     * (56 bytes for formats 0 to 7, 80 to 306 otherwise, null allowed) and caps the combined
     * application data at 512 characters.
     */
    private static ParsedCode parseActivationCode(String code, String localApplicationDataA, String localApplicationDataB, byte[] localHostBoundData) {
        String value_code = code;
        String applicationDataA = localApplicationDataA;
        String applicationDataB = localApplicationDataB;
        byte[] hostBoundData = localHostBoundData;
        int local_int = validateActivationCode(value_code);
        if (local_int != 0) {
            // the validation error is returned as is
        } else if ((byte) (value_code.charAt(3) - 0x30) <= 7) {
            if (hostBoundData != null && hostBoundData.length != 56) {
                local_int = -4005;
            } else {
                int local_size_appDataA = 0;
                int local_size_appDataB = 0;

                if (!UtilitiesSDK.isNullOrEmpty(applicationDataA)) {
                    local_size_appDataA = applicationDataA.length();
                }
                if (!UtilitiesSDK.isNullOrEmpty(applicationDataB)) {
                    local_size_appDataB = applicationDataB.length();
                }

                if (local_size_appDataA + local_size_appDataB > 512) {
                    local_int = -4022;
                }
            }
        } else if (hostBoundData != null && (hostBoundData.length < 80 ||
                hostBoundData.length > 306)) {
            local_int = -4005;
        } else {
            int local_size_appDataA = 0;
            int local_size_appDataB = 0;

            if (!UtilitiesSDK.isNullOrEmpty(applicationDataA)) {
                local_size_appDataA = applicationDataA.length();
            }
            if (!UtilitiesSDK.isNullOrEmpty(applicationDataB)) {
                local_size_appDataB = applicationDataB.length();
            }

            if (local_size_appDataA + local_size_appDataB > 512) {
                local_int = -4022;
            }
        }
        int errorCode = local_int;
        if (local_int != 0) {
            return new ParsedCode(local_int);
        } else {
            try {
                byte[] header = extractHeader(value_code);
                // Byte 1 of the header is the format; the charAt(3) used above is its low hex
                // digit, so the two agree when the high digit is 0.
                byte otpType = header[1];

                // older formats interleave the serial digits with filler characters
                int keySize = otpType <= 7 ? 2 : 1;
                int start = otpType <= 7 ? 1 : 0;

                // The serial text starts right after the header's hex characters. Formats 0 to 7
                // take 14 characters and keep every second one from offset 1. Example:
                // 0A0B0C0D0E0F01 gives ABCDEF1.
                int index = header.length << 1;
                int serialLength = keySize * 7;
                if (value_code.length() < index + serialLength) {
                    throw new ErrorCodeException(-4018);
                }
                String serialData = value_code.substring(index, index + serialLength);
                StringBuffer partial = new StringBuffer();
                for (int i = 0; i < serialLength; i += keySize) {
                    partial.append(serialData.charAt(i + start));
                }
                String publicData = partial.toString();

                // Recomputed from header[1], with the same result as above; the secret part is
                // everything after the header and serial, and may be empty.
                keySize = header[1] <= 7 ? 2 : 1;
                index = (header.length << 1) + 7 * keySize;
                if (value_code.length() < index) {
                    throw new ErrorCodeException(-4018);
                }
                String secretData = value_code.substring(index);
                // errorCode is 0 here, since only a passing validation reaches this branch.
                return new ParsedCode(errorCode, header, publicData, secretData);
            } catch (ErrorCodeException ex) {
                return new ParsedCode(ex.getErrorCode());
            }
        }
    }

    private static ActivationResponse errorResponse(int errorCode) {
        return new ActivationResponse(errorCode);
    }

    private static ActivationResponse fromThrowable(Throwable throwable) {
        return new ActivationResponse(-4999,
                throwable);
    }

    /**
     * Encodes the current token into the response along with its status; eventCounter carries the
     * remaining reactivation attempts on the -4023 path and 0 elsewhere.
     */
    private static ActivationResponse buildResponse(int errorCode,
                                                    DigipassActivator token, int eventCounter) {
        return new ActivationResponse(errorCode, token.state.status,
                DataCodec.encode(token), eventCounter);
    }

    /**
     * Result of decodeSerialSuffix; the no-argument form means -4020 with no value.
     */
    static final class DecodedSerial {
        int errorCode;
        String serial;

        public DecodedSerial() {
            this(-4020, null);
        }

        public DecodedSerial(int errorCode, String serial) {
            this.errorCode = errorCode;
            this.serial = serial;
        }
    }

    /**
     * Serial and counter strings after optional decryption; activateWithData sets both to null
     * once done.
     */
    static final class OtpResult {
        int errorCode;
        String primary;
        String secondary;

        public OtpResult(int errorCode) {
            this(errorCode, null, null);
        }

        public OtpResult(int errorCode, String primary, String secondary) {
            this.errorCode = errorCode;
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    /**
     * Serial and password parts after check digits are stripped and decimal text is converted.
     */
    static final class CodeParts {
        String primary;
        String secondary;

        public CodeParts(String primary, String secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    /**
     * Either a status or the decoded activation code bytes from activate.
     */
    static final class KeyResult {
        int errorCode;
        byte[] key;

        public KeyResult(int errorCode) {
            this(errorCode, null);
        }

        public KeyResult(int errorCode, byte[] key) {
            this.errorCode = errorCode;
            this.key = key;
        }
    }

    /**
     * Output of parseActivationCode; on failure only errorCode is set.
     */
    static final class ParsedCode {
        int errorCode;
        byte[] header;
        String publicPart;
        String secretPart;

        public ParsedCode(int errorCode) {
            this(errorCode, null, null, null);
        }

        public ParsedCode(int errorCode, byte[] header, String publicPart,
                          String secretPart) {
            this.errorCode = errorCode;
            this.header = header;
            this.publicPart = publicPart;
            this.secretPart = secretPart;
        }
    }
}
