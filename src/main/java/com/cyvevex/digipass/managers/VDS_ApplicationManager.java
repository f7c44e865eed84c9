/*
 * Runs Digipass operations (password and signature generation, activation, PIN change and device
 * info) on a static vector sv and a dynamic vector dv. Both are held in memory and persisted
 * through an IVDS_Storage under the keys "sv" and "dv". Each PIN-protected operation first calls
 * verifyPIN, which checks the PIN through a cached VDS_PINManager and yields a 16-byte PIN secret
 * for DP4Java. Afterwards dv is written back through saveDV, so status and counter changes
 * persist. Operation results, failures included, come back as VDS_ApplicationError codes, with
 * attempts left when a PIN check failed.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.DigipassOutput;
import com.cyvevex.digipass.api.VDS_Constant;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class VDS_ApplicationManager {

    private IVDS_Storage storage;
    private DP4Java dp4Java;
    private VDS_PINManager pinManager;
    private VDS_FADManager fadManager;
    /**
     * sv and dv are the in-memory copies; each stays null until loaded from storage or set through
     * setSV/setDV, and sv can also be filled by runActivate.
     */
    private byte[] sv;
    private byte[] dv;

    public VDS_ApplicationManager(IVDS_Storage storage) {
        try {
            this.storage = storage;
            dp4Java = new DP4Java();
            fadManager = new VDS_FADManager();

            // update is called before the reads so the latest stored data is used; a missing key
            // leaves sv or dv null.
            this.storage.update();
            this.sv = this.storage.getBytes("sv");
            this.dv = this.storage.getBytes("dv");
        } catch (VDS_StorageException e) {
            // Storage failures become an unchecked IllegalStateException, so a manager is never
            // built without having read storage.
            throw new IllegalStateException("Could not initialize application manager: " + e.getMessage());
        }

    }

    public VDS_ApplicationError runAppli1(String pin, byte[] challenge, long tsShift) {
        try {
            // The PIN is checked before generation; a wrong PIN ends here with its attempts-left
            // count, and no password is made.
            byte[] pinSecret = verifyPIN(pin);
            DigipassOutput response = dp4Java.vdsGenPassword(sv, dv, challenge, pinSecret, tsShift);
            // Save DV to storage.
            saveDV(dv);
            return new VDS_ApplicationError(response);
        } catch (VDS_PINException e) {
            return new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    public VDS_ApplicationError runAppli1(String pin, long tsShift) {
        return runAppli1(pin, null, tsShift);
    }

    public VDS_ApplicationError runAppli2(String pin, byte[] challenge, long tsShift) {
        try {
            byte[] pinSecret = verifyPIN(pin);
            DigipassOutput response = dp4Java.vdsGenSignature(sv, dv, challenge, pinSecret, tsShift);
            // Save DV to storage.
            saveDV(dv);
            return new VDS_ApplicationError(response);
        } catch (VDS_PINException e) {
            return new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    public VDS_ApplicationError runActivate(Hashtable inputHash) {
        try {
            // Activation works on a 56-byte copy so that this.dv changes only at the end; dv must
            // hold at least 56 bytes or arraycopy throws.
            byte[] dv_tmp = new byte[56];

            if (dv == null) {
                return new VDS_ApplicationError(-35);
            } else {
                System.arraycopy(dv, 0, dv_tmp, 0, 56);
            }

            // The previously stored SV, if any, is read fresh from storage rather than taken from
            // this.sv.
            byte[] storedSV = storage.getBytes("sv");

            // If a FAD has been provided, use it. Otherwise use the fields in case of basic activation.
            byte[] sv;
            // Let's read the xfad if it exists.
            if (inputHash.containsKey("xfad")) {
                // After getActivationData runs on the table, "sv" is read from it. Without an
                // xfad, the caller must supply "sv" or activation returns -2034.
                fadManager.getActivationData(inputHash);
                sv = (byte[]) inputHash.get("sv");
            } else {
                sv = (byte[]) inputHash.get("sv");
                if (sv == null) {
                    return new VDS_ApplicationError(-2034);
                }
            }
            // If a DEC2 ERC has been provided, get the HEX equivalent.
            if (inputHash.containsKey("erc_dec2")) {
                // A DEC2 ERC is converted into "erc_hex" in the same table, which is later passed
                // to vdsActivate; an invalid one stops activation with -2009.
                fadManager.getERCHexFromERCDec2(inputHash);
                String ercHex = (String) inputHash.get("erc_hex");
                if (!dp4Java.isERCValid(ercHex)) {
                    return new VDS_ApplicationError(-2009);
                }
            }

            // Concatenate SNS and activation code(s).
            String sns = (String) inputHash.get("sns");
            String acode1 = (String) inputHash.get("acode1");
            // fullAC is the SNs followed by acode1 and, when present, acode2; setDPSerNumb writes
            // serial data derived from it into dv_tmp.
            String fullAC = sns + acode1;
            if (inputHash.containsKey("acode2")) {
                String acode2 = (String) inputHash.get("acode2");
                fullAC += acode2;
            }
            // Set the serial number data in dv_tmp from SNs and ACs.
            dp4Java.setDPSerNumb(fullAC, dv_tmp);

            // In order to benefit from the pinManager automated functions, make sure the sv is the correct one.
            if (storedSV == null) {
                // On a first activation nothing is stored, so the provided sv is used as storedSV,
                // which lets the PIN manager read its PIN settings.
                storedSV = sv;
            }
            int errNb;
            // A negative isSVCorrect result is thrown as a VDS_FADException and returned by the
            // catch below as its error code.
            if ((errNb = VDS_Utils.isSVCorrect(VDS_Utils.BytesToHexString(storedSV))) < 0) {
                throw new VDS_FADException(errNb);
            }
            String pin = (String) inputHash.get("PIN");

            // A local PIN manager is built on dv_tmp, so PIN changes stay out of this.dv until
            // activation finishes.
            VDS_PINManager pinManager = new VDS_PINManager(dp4Java, pin, storedSV, dv_tmp);
            byte[] pinSecret_out = new byte[16];

            // Carry out weak pin control with null and pin as parameters
            if (sv[25] == VDS_Constant.WEAK_PIN_CONTROL_ON) // If weak PIN Control...
            {
                // We substitute the latest returned code
                errNb = pinManager.weakPINControl(null, pin);
            }
            // Weak PIN control runs only when sv[25], the SV_IDX_PIN_CHNG byte, equals
            // WEAK_PIN_CONTROL_ON (2). When it does not run, errNb still holds the isSVCorrect
            // result, so a non-zero value from that check also ends activation here.
            if (errNb != 0) {
                return new VDS_ApplicationError(errNb);
            }
            // The current 4-byte PIN secret at dv offset 50 is saved so it can be put back if
            // vdsActivate fails.
            byte[] pinSecret_in = new byte[4];
            System.arraycopy(dv_tmp, VDS_Constant.DV_IDX_PIN_SECRET, pinSecret_in, 0, 4);
            // setNewPIN failures are shifted by -2000 into the activation error range; for
            // example, -5 becomes -2005.
            if ((errNb = pinManager.setNewPIN((String) inputHash.get("oldPIN"), pinManager.getPIN(), pinSecret_out)) < 0) {
                return new VDS_ApplicationError(errNb - 2000);
            }
            // The steps below use the DV as updated by the PIN manager.
            dv_tmp = pinManager.getDV();
            String erc = null;
            if (inputHash.containsKey("erc_hex")) {
                erc = (String) inputHash.get("erc_hex");
            }
            // erc stays null when no hex ERC was supplied or produced.
            errNb = dp4Java.vdsActivate(sv, fullAC, pinSecret_out, dv_tmp, erc);
            // If could not activate, revert PIN to previous state.
            if (errNb < 0) {
                // Only the PIN secret bytes are restored; the rest of dv_tmp, including the serial
                // data, keeps its new contents.
                System.arraycopy(pinSecret_in, 0, dv_tmp, VDS_Constant.DV_IDX_PIN_SECRET, 4);
            }
            // Put dv in memory, sv is stored only if it not already stored.
            pinManager.setDV(dv_tmp);
            // The activation's PIN manager replaces the cached one, so later verifyPIN calls use
            // it.
            this.pinManager = pinManager;
            // The result is copied into the existing dv array, so this.dv keeps the same array and
            // must be at least as long as dv_tmp.
            System.arraycopy(dv_tmp, 0, dv, 0, dv_tmp.length);
            // this.sv is filled only when empty, by copying into a new 56-byte array; a loaded sv
            // is never replaced here.
            if (this.sv == null) {
                this.sv = new byte[56];
                System.arraycopy(sv, 0, this.sv, 0, sv.length);
            }

            // Storage receives an sv only when it holds none. dv is written and committed even
            // when activation failed, so the restored PIN secret and any counter changes persist.
            if (storage.getBytes("sv") == null) {
                storage.setBytes("sv", this.sv);
            }
            storage.setBytes("dv", dv_tmp);
            storage.write();
            if (errNb<0) {
                // On failure the error is shifted by -2000, and the second value is dv[9]
                // (DV_IDX_STATUS + 8, the reactivation fatal counter offset).
                return new VDS_ApplicationError(errNb - 2000, (int) dv[VDS_Constant.DV_IDX_STATUS + 8]);
            } else {
                return new VDS_ApplicationError(errNb);
            }
        } catch (VDS_PINException pe) {
            // Unlike the PIN-protected operations, this path keeps only the PIN error code, not
            // the attempts left.
            return new VDS_ApplicationError(pe.getErrorCode());
        } catch (VDS_FADException fe) {
            return new VDS_ApplicationError(fe.getErrorCode());
        } catch (VDS_StorageException se) {
            return new VDS_ApplicationError(se.getErrorCode());
        }
    }

    public VDS_ApplicationError runChangePIN(String oldPIN, String newPIN) {
        // Both PINs are converted to byte form before the old one is verified.
        byte[] old_pin_bytes = VDS_Utils.DigitsToBytesLngIn0(oldPIN);
        byte[] new_pin_bytes = VDS_Utils.DigitsToBytesLngIn0(newPIN);
        try {
            byte[] pinSecret = verifyPIN(oldPIN);
            if (pinManager == null) {
                pinManager = new VDS_PINManager(dp4Java, oldPIN, sv, dv);
            }
            int errNb = 0;
            // Weak PIN control compares the old and new PIN only when the SV_IDX_PIN_CHNG byte
            // equals WEAK_PIN_CONTROL_ON.
            if (sv[VDS_Constant.SV_IDX_PIN_CHNG] == VDS_Constant.WEAK_PIN_CONTROL_ON) // If weak PIN Control...
            {
                // We substitute the latest returned code
                errNb = pinManager.weakPINControl(oldPIN, newPIN);
            }
            if (errNb != 0) {
                return new VDS_ApplicationError(errNb);
            }
            errNb = pinManager.setNewPIN(old_pin_bytes, new_pin_bytes, pinSecret);
            // The DV is persisted only when the change succeeded; on a failed PIN check, verifyPIN
            // has already saved it.
            if (errNb == 0) {
                saveDV(pinManager.getDV());
            }
            return new VDS_ApplicationError(errNb);
        } catch (VDS_PINException e) {
            return new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    public VDS_ApplicationError runDPInfo(String pin) {
        try {
            verifyPIN(pin);
            return runDPInfo();
        } catch (VDS_PINException e) {
            return new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    /**
     * Builds the info table without a PIN check. "serial" and "version" are always present,
     * followed by each enabled application's counter, device time and codeword in hex (for
     * example, 0x2000 becomes "2000").
     */
    public VDS_ApplicationError runDPInfo() {
        try {
            Hashtable table = new Hashtable();
            String serial = dp4Java.getDPSerNumb(sv, dv);
            table.put("serial", serial);
            table.put("version", "4.21.4");

            long codeword1 = VDS_Utils.getCodewordAppi(sv, 1);
            boolean counterOn = (codeword1 & VDS_Constant.COUNT_INCR) == VDS_Constant.COUNT_INCR;
            boolean timeInfoOn = (codeword1 & VDS_Constant.LT_TI_USED) == VDS_Constant.LT_TI_USED;
            // Application 1 counts as enabled only when its flag byte equals VDS_TRUE; application
            // 2 counts as enabled when its byte (offset 38 + SV_SHIFT = 47) is any non-zero value.
            if (sv[VDS_Constant.SV_IDX_APPi_ENABLED] == VDS_Constant.VDS_TRUE) {
                if (counterOn) {
                    copyEntries(counterInfo(1), table);
                }
                if (timeInfoOn) {
                    copyEntries(deviceTimeInfo(), table);
                }
                table.put("codeword1", Long.toString(codeword1, 16));
            }

            long codeword2 = VDS_Utils.getCodewordAppi(sv, 2);
            counterOn = (codeword2 & VDS_Constant.COUNT_INCR) == VDS_Constant.COUNT_INCR;
            timeInfoOn = (codeword2 & VDS_Constant.LT_TI_USED) == VDS_Constant.LT_TI_USED;
            // enabled flag of the second application
            if (sv[VDS_Constant.SV_IDX_APPi_ENABLED + VDS_Constant.SV_SHIFT] != 0) {
                if (counterOn) {
                    copyEntries(counterInfo(2), table);
                }
                if (timeInfoOn) {
                    // If both applications use time info, the second device_time entry overwrites
                    // the first.
                    copyEntries(deviceTimeInfo(), table);
                }
                table.put("codeword2", Long.toString(codeword2, 16));
            }
            VDS_ApplicationError error = new VDS_ApplicationError(new DigipassOutput(table));
            saveDV(dv);
            return error;
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    public VDS_ApplicationError validatePIN(String pin) {
        try {
            verifyPIN(pin);
            // dv, now the PIN manager's copy from the successful check, is persisted.
            saveDV(dv);
            return new VDS_ApplicationError(0);
        } catch (VDS_PINException e) {
            return new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            return new VDS_ApplicationError(e.getErrorCode());
        }
    }

    public String getErrorMessage(int code) {
        return dp4Java.vdsGetErrorText(code);
    }

    /**
     * Keys already in the target table are overwritten.
     */
    private static void copyEntries(Hashtable from, Hashtable to) {
        //Copy entries from one Hashtable to another
        Enumeration keys = from.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            to.put(key, from.get(key));
        }
    }

    private static Hashtable deviceTimeInfo() {
        Hashtable deviceTimeTable = new Hashtable();
        deviceTimeTable.put("device_time", VDS_Utils.getFormattedGMTDateTime());
        return deviceTimeTable;
    }

    private Hashtable counterInfo(int codewordNr) {
        Hashtable counterTable = new Hashtable();
        // Any codeword number other than 1 maps to the app2 key.
        String counterKey = (codewordNr == 1) ? "app1_counter" : "app2_counter";
        counterTable.put(counterKey, VDS_Utils.getCounterDECValFromDV(dv, codewordNr));
        return counterTable;
    }

    /**
     * Replaces this.dv with the given array and commits it; write is what makes the setBytes
     * change permanent.
     */
    private void saveDV(byte[] dv) throws VDS_StorageException {
        this.dv = dv;
        storage.setBytes("dv", this.dv);
        storage.write();
    }

    private byte[] verifyPIN(String pin) throws VDS_PINException, VDS_StorageException {
        // Without an sv no PIN can be checked, so this fails with -34 before any PIN manager is
        // made.
        if (sv == null) {
            throw new VDS_PINException(-34);
        }
        // The PIN manager is created once from the current sv and dv and then reused; only the PIN
        // value is refreshed on each call.
        if (pinManager == null) {
            pinManager = new VDS_PINManager(dp4Java, pin, sv, dv);
        }
        pinManager.setPINValue(pin);
        byte[] pinSecret = new byte[16];

        VDS_ApplicationError error;
        if ((error = pinManager.validPIN(pinSecret)).getErrorCode() != 0) {
            // On a failed check, the PIN manager's DV is saved before throwing so failure counters
            // persist. On success, dv is updated only in memory, and the caller saves it.
            saveDV(pinManager.getDV());
            throw new VDS_PINException(error.getErrorCode(), error.getAttemptsLeft());
        }
        dv = pinManager.getDV();
        return pinSecret;
    }

    public boolean isHighSecurity() {
        return dp4Java.isHighSecurity(sv);
    }

    public boolean isActivated() {
        if (dv == null) {
            return false;
        }
        // dv[1] is DV_IDX_STATUS. Here 1 is STATUS_ACTIVATED, and the methods below test 0
        // (STATUS_NOT_ACTIVATED) and 5 (STATUS_GEN_INVALID_OTP); a missing dv makes all three
        // return false.
        if (dv[1] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isNotActivated() {
        if (dv == null) {
            return false;
        }
        if (dv[1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isGenInvalidOTP() {
        if (dv == null) {
            return false;
        }
        if (dv[1] == 5) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSNsInDV() {
        if (dv == null) {
            return false;
        }
        // Bytes 2 to 8 are the 7 SNs bytes; any non-zero byte means SNs are present, and all zeros
        // means they are not.
        for (int i = 2; i <= 8; i++) {
            if (dv[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public int getPINMinLength() {
        // Requires sv to be loaded.
        return (int) sv[VDS_Constant.SV_IDX_PIN_MIN_LNG];
    }

    /**
     * setSV and setDV change only memory; nothing reaches storage until an operation calls saveDV
     * or runActivate writes.
     */
    public void setSV(byte[] sv) {
        this.sv = sv;
    }

    public void setDV(byte[] dv) {
        this.dv = dv;
    }

    public String getDPSerialNumber() {
        return dp4Java.getDPSerNumb(sv, dv);
    }

    public byte[] getSNS() {
        byte[] sns = new byte[VDS_Constant.LNG_SNS];
        // Requires a loaded dv of at least 9 bytes; the copy is a new array, so changing it does
        // not touch dv.
        System.arraycopy(dv, VDS_Constant.DV_IDX_SNS, sns, 0, VDS_Constant.LNG_SNS);
        return sns;
    }

    public int getTimeout() {
        if (sv == null) {
            return 0;
        }
        // The timeout byte at offset 28 is signed, so stored values above 127 come back negative;
        // 0 is returned when no sv is loaded.
        return (int) sv[VDS_Constant.SV_IDX_TIMEOUT];
    }

}
