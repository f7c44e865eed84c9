/*
 * Generates time-, counter- and challenge-based response codes from two caller-owned byte arrays:
 * a static vector that the code only reads, and a dynamic vector that it updates in place.
 * vdsActivate checks a 27- or 47-character activation code against the serial number, then stores
 * the recovered key in the dynamic vector, encrypted under a caller-supplied DV key. The PIN
 * methods derive that DV key from a PIN and track retry counters and a state byte at dynamic index
 * 1. vdsGenPassword and vdsGenSignature both feed computeResponse, which decrypts the stored key,
 * mixes in time, counter or data fields, and formats response and host-code strings.
 */
package com.cyvevex.digipass.api;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds no instance state: every method works only on the arrays passed in, so one instance can
 * serve many vectors, but concurrent calls on the same dynamic vector would race on its bytes.
 */
public class DP4Java
{
  // Constants
  public static final String VERSION = "4.21.4";
  /**
   * Lookup table read only by scrambleBytes, which indexes it with a whole byte value from 0 to
   * 255 on each substitution.
   */
  private static final int substitutionTable[] = new int[] { 146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 
                                         52, 70, 53, 33, 87, 39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36, 0, 84, 69, 114, 
                                         135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158,
                                         159, 154, 155, 156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72, 122, 123, 124, 125,
                                         126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 229, 244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245,
                                         164, 179, 194, 209, 224, 249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61, 181, 196, 211,
                                         226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227, 242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177,
                                         192, 217, 232, 247, 166, 11, 12, 13, 14, 15, 10 };


  //-----------------------------------------------------------------------------------------------
  // This is the constructor
  //-----------------------------------------------------------------------------------------------
  public DP4Java ()
  {
	
  } // Constructor

  //=====================================================================================================
  // This method is the vdsActivate function
  // Return value : int ProcessReturn - Success or failure
  //=====================================================================================================
  public int vdsActivate( byte[] staticVector, String aCode, byte[] dvKey, byte[] dynamicVector )
  {
    // Delegates with a null erc, so the block that parses erc in the full overload is skipped and
    // only the activation password is checked.
    return vdsActivate( staticVector, aCode, dvKey, dynamicVector, null );
  }

  //=====================================================================================================
  // This method is the vdsActivate function
  // Return value : int ProcessReturn - Success or failure
  //=====================================================================================================
  public int vdsActivate( byte[] staticVector, String aCode, byte[] dvKey, byte[] dynamicVector, String erc )
  {
    // Receives static-vector bytes 5 to 20, the 16-byte key that deriveActivationKey hands to
    // VDS_Crypto for both password halves.
    byte[] _DESKey      = new byte[16];
    // Assembled from two 8-byte derived halves; when no second half is derived, bytes 8 to 15 stay
    // zero before the whole 16 bytes are encrypted and stored.
    byte[] _DPDVKey     = new byte[16];
    // Each part holds the 9-byte result of deriveActivationKey: byte 0 is 8 on success or 0 on
    // failure, and bytes 1 to 8 hold the derived half.
    byte[] _Part1       = null;
    byte[] _Part2       = null;

    String _ActPassw;
    String _DigipassSN;
 
    // Check parameters
    if( (aCode.length() != 27) && (aCode.length() != 47) )
    {
        // Any other length is rejected with -37, which vdsGetErrorText reports as a wrong
        // activation code length.
        return -37;
    }

    // The serial is 3 static-vector bytes from offset 2 followed by 7 dynamic-vector bytes from
    // offset 2; those 7 are the bytes setDPSerNumb writes from the first 7 characters of the code.
    _DigipassSN = getDPSerNumb( staticVector, dynamicVector );
    // The 10 bytes are decoded with the platform charset, so a serial whose bytes do not decode to
    // exactly 10 characters is refused with -3.
    if( _DigipassSN.length() != 10 )
	{
		return -3;
	}

	// Re-encoding with the same default charset gives the bytes deriveActivationKey combines into
	// its third cipher input.
	byte[] _DPSN = _DigipassSN.getBytes();

    // Get first code part
    _ActPassw = aCode.substring( 7, 27 );

    // Get the DES key from the static vector
    System.arraycopy( staticVector, 5, _DESKey, 0, 16 );
    // Characters 7 to 26 of the code form the first 20-digit password; the 7 characters before
    // them are the serial part.
    _Part1 = deriveActivationKey( _ActPassw, _DPSN, _DESKey, false );

    // A zero marker means the derived block failed the odd-parity test in deriveActivationKey.
    if( _Part1[0] == 0 )
    {
        int errorCode;
        // State 0 marks a first activation and yields -1; any other state is a reactivation and
        // yields -7, matching the texts in vdsGetErrorText.
        if( dynamicVector[1] == 0 )
        {
          errorCode = -1;
        }
        else
        {
          errorCode = -7;
        }

        // On a first activation, or when the static vector allows zero tries, the error is
        // returned with the dynamic vector untouched.
        if ((getMaxTries(staticVector) == 0) || (dynamicVector[1] == 0) )
        {
       	  return ( errorCode );
        }
        
        // Byte 9 counts the remaining tries and is refilled from getMaxTries on success. Example:
        // with 3 tries left, a wrong code leaves 2 and returns the same error code.
        if (dynamicVector[9] > 0)
        {
          dynamicVector[9] = (byte) (dynamicVector[9] - 1);
          return ( errorCode );
        }

        // Once the tries are used up, static byte 30 picks the outcome: 0 wipes the vector through
        // resetDynamicVector and sets state 6 (-106); any other value sets state 5.
        if (staticVector[30] == 0)
        {
          resetDynamicVector( dynamicVector );
          dynamicVector[1] = 6;

          return (-106);
        }

        dynamicVector[1] = 5;
        return ( errorCode );
      }

    // The first derived half becomes bytes 0 to 7 of the key that is stored.
    System.arraycopy( _Part1, 1, _DPDVKey, 0, 8 );

    // A second half is derived only when static byte 35 or static byte 44 equals 1.
    if ((staticVector[35] == 1) || (staticVector[44] == 1))
    {
      boolean bPWDPad;
      // High-security mode reads a separate second password from characters 27 to 46, which only
      // the 47-character form carries. Otherwise the first password is reused with padding, which
      // switches the cipher mode deriveActivationKey passes to VDS_Crypto.
      if (isHighSecurity(staticVector))
      {
        bPWDPad = false;
        _ActPassw = aCode.substring( 27, 47 );
      }
      else
      {
        _ActPassw = aCode.substring( 7, 27 );
        bPWDPad = true;
      }

      // With padding, deriveActivationKey sets parity before its own check, so that call cannot
      // report failure; only the unpadded high-security half can end in -2 or -8.
      _Part2 = deriveActivationKey( _ActPassw, _DPSN, _DESKey, bPWDPad );
      if( _Part2[0] == 0 )
      {
        // Same retry handling as the first half, but with -2 or -8, and a reset leaves state 2
        // instead of 6.
        int errorCode;
        if( dynamicVector[1] == 0 )
        {
          errorCode = -2;
        }
        else
        {
          errorCode = -8;
        }

        if ((getMaxTries(staticVector) == 0) || (dynamicVector[1] == 0) )
        {
       	  return ( errorCode );
        }
        
        if (dynamicVector[9] > 0)
        {
          dynamicVector[9] = (byte) (dynamicVector[9] - 1);
          return ( errorCode );
        }

        if (staticVector[30] == 0)
        {
          resetDynamicVector( dynamicVector );
          dynamicVector[1] = 2;

          return (-106);
        }

        dynamicVector[1] = 5;
      }

      // The second half fills bytes 8 to 15 of the stored key.
      System.arraycopy( _Part2, 1, _DPDVKey, 8, 8 );
    }

    // A null or empty erc skips this block. Any exception inside it, such as a non-digit size or a
    // string too short for its sizes, is discarded, and activation still succeeds.
    if ((erc != null) && (erc.length() != 0))
    {
      byte[] _datafields;
      try
      {
        int token, tokenSize;
        // The last character is a hexadecimal check character over the rest; if it does not match,
        // parsing is skipped without an error.
        if (isERCValid(erc))
        {
          String data = erc.substring(0, erc.length() - 1);
          int sizeErck = data.length();

          // Leading decimal digits give token sizes: each digit read shrinks the header length
          // until the index meets it. Example: data "23AB123" (7 characters) reads 2 and then 3,
          // leaving the header "23" and the value "AB123", whose length is 2 + 3.
          for (token = 0; token < sizeErck; token++) {
            sizeErck -= Integer.parseInt(""+data.charAt( token ));
          }

          String code = data.substring(0, sizeErck);
          String value = data.substring(sizeErck);

          int icount = 0;

          // Bit 0x2000 of the first application's codeword decides where the first value token is
          // written.
          boolean bAppi13 = ((VDS_Utils.getCodewordAppi(staticVector, (byte)1) & 0x2000) == 0x2000);

          for (token = 0; token < code.length(); token++) {
            // Each header character gives the next token's length as a hexadecimal digit; icount
            // walks through the value string.
            tokenSize = Integer.parseInt("" + code.charAt( token ), 16);
            data = value.substring( icount, icount + tokenSize );
            icount += tokenSize;

            int offset = 0;

            // Tokens go to dynamic offset 34, or to offset 42 for the second token and for the
            // first token when bit 0x2000 is clear. Bytes 34 to 37 are the ones computeResponse
            // reads as the counter and shift for an application with dynamic offset 0.
            if ( ((token == 0) && (bAppi13 == false)) || (token == 1)) {
              offset = 8;
            }

            // Left-pads with zeros to 8 hex digits so that short values are right-aligned in 4
            // bytes. Example: "AB" becomes 00 00 00 AB.
            while (data.length() < 8) {
              data = "0" + data;
            }

            _datafields = VDS_Utils.HexStringToBytes(data);
            System.arraycopy( _datafields, 0, dynamicVector, (34 + offset), _datafields.length );
          }
        }
      } catch (Exception e) {}
    }

    // Encrypt the DIGIPASS DV key with the DV key and store it
    _DPDVKey = VDS_Crypto.vdsDESCipher( (byte)0, dvKey, _DPDVKey, null );
    // The wrapped key goes to dynamic bytes 10 to 25, after encryption with mode 0 under the
    // caller's DV key.
    System.arraycopy( _DPDVKey,  0, dynamicVector, 10, 16 );
    // Byte 0 set to zero keeps deriveDynamicKey from running its one-time rewrap on this vector;
    // state 1 is the activated state that vdsChangeDVKey, vdsSetNewPIN and vdsPINManagement test.
    dynamicVector[0] = (byte) 0x00;
    dynamicVector[1] = (byte) 0x01;
    // The retry budget restarts at the static maximum after every successful activation.
    dynamicVector[9] = getMaxTries(staticVector);

    return 0;
  }

  //=====================================================================================================
  public DigipassOutput vdsGenPassword( byte[] staticVector, byte[] dynamicVector, byte[] challenge, byte[] dvKey, long csShiftInSec)
  {
    DigipassOutput  stOutput;
    byte[]          baChallenge;
    // Set when the first application's codeword has either of the two bits that computeResponse
    // uses to switch on data-field mixing; such a configuration requires a challenge.
    boolean bGenRespOnly = false;
    if (staticVector != null) {
      long codeword = VDS_Utils.getCodewordAppi(staticVector, (byte)1);
      bGenRespOnly = (((codeword & 0x20000) == 0x20000) || ((codeword & 0x10000) == 0x10000));
    }

    if (bGenRespOnly == false)
    {
      // A non-empty challenge selects application 2, with the challenge used as its data fields;
      // otherwise application 1 runs with no data fields.
      if ((challenge != null) && (challenge.length != 0) )
      {
        baChallenge = challenge;
        stOutput = computeResponse( (byte)2, staticVector, dynamicVector, dvKey, baChallenge, csShiftInSec );
      }
      else
      {
        baChallenge = null;
        stOutput = computeResponse( (byte)1, staticVector, dynamicVector, dvKey, baChallenge, csShiftInSec );
      }
    } 
    else 
    {
      if ((challenge == null) || (challenge.length == 0) )
      {
        // A required challenge that is missing or empty is refused with -110 before any key is
        // touched.
        return new DigipassOutput( -110 );
      }  
      // The challenge is passed to application 1 as its data fields; only its first field is mixed
      // in.
      stOutput = computeResponse( (byte)1, staticVector, dynamicVector, dvKey, challenge, csShiftInSec );
    }

    return stOutput;
  }
  
  //=====================================================================================================
  public DigipassOutput vdsGenPassword( byte[] staticVector, byte[] dynamicVector, byte[] challenge, byte[] dvKey )
  {
    // A shift of 0 leaves the clock reading unchanged in the time-step path of computeResponse.
    return vdsGenPassword(staticVector, dynamicVector, challenge, dvKey, (long) 0);
  }

  //=====================================================================================================
  public DigipassOutput vdsGenSignature( byte[] staticVector, byte[] dynamicVector, byte[] datafields, byte[] dvKey, long csShiftInSec)
  {
    // Signatures use the application number APP_SIGNATURE, so the codeword and flags come from
    // that application; datafields use the same length-prefixed layout as challenges.
    return computeResponse( VDS_Constant.APP_SIGNATURE, staticVector, dynamicVector, dvKey, datafields, csShiftInSec );
  }

  //=====================================================================================================
  public DigipassOutput vdsGenSignature( byte[] staticVector, byte[] dynamicVector, byte[] datafields, byte[] dvKey )
  {
    // A shift of 0 applies no server time offset.
    return vdsGenSignature(staticVector, dynamicVector, datafields, dvKey, (long) 0);
  }
 
  //=====================================================================================================
  // This method is the vdsChangeDVKey function
  // Return value : int ProcessReturn - Success or failure
  //=====================================================================================================
  public int vdsChangeDVKey( byte[] dynamicVector, byte[] oldDVKey, byte[] newDVKey )
  {
    byte[] _DESKey = null;

    // Check parameters
    if( dynamicVector == null )
    {
      // The null checks run in order, so the first null array decides the code; both key arrays
      // share -36.
      return -35;
    }
    else if( oldDVKey == null )
    {
      return -36;
    }
    else if( newDVKey == null )
    {
      return -36;
    }

    // Check if the DigiPass is activated
    if( dynamicVector[1] == 01 )
    {
      // Decrypt the DigiPass DV key with the old PIN-dependent DV key
      _DESKey = new byte[16];
      // The 16 wrapped bytes are read from DV_IDX_DES1KEY, the same slot computeResponse decrypts.
      System.arraycopy( dynamicVector, VDS_Constant.DV_IDX_DES1KEY, _DESKey, 0, 16 );

      // Unwrapping with the old key and rewrapping with the new key keeps the stored key encrypted
      // at every step visible in the vector.
      _DESKey = VDS_Crypto.vdsDESCipher( VDS_Crypto.DECR_S, oldDVKey, _DESKey, null );

      // Re-encrypt the DigiPass DV key with the new PIN-dependent DV key
      _DESKey = VDS_Crypto.vdsDESCipher( VDS_Crypto.ENCR_S, newDVKey, _DESKey, null );
      System.arraycopy( _DESKey,  0, dynamicVector, VDS_Constant.DV_IDX_DES1KEY, 16 );
    }
    else
    {
      return -6;
    }

    return 0;
  }

  //=====================================================================================================
  // This method is the vdsSetNewPIN function
  // Return value : int ProcessReturn - Success or failure
  //=====================================================================================================
  public int vdsSetNewPIN( byte[] staticVector, byte[] dynamicVector, byte[] oldPIN, byte[] newPIN, byte[] o_NewDVKey )
  {
    byte[] _PINHash  = new byte[4];
    int    iReturn;

    // PIN arrays are length-prefixed: byte 0 holds the digit count and the digits follow, which is
    // how computePinHash and deriveDynamicKey read them.
    if( newPIN == null )
    {
      return -32;
    }

    // Check the minimum PIN size
    if( newPIN.length < staticVector[VDS_Constant.SV_IDX_PIN_MIN_LNG] + 1 )
    {
      // The +1 counts the prefix byte. Example: a minimum of 4 needs an array of at least 5 bytes.
      return -32;
    }

    // Calculate the Old DV Key From Old PIN first, while the stored key still follows the old derivation
    byte[] _OldDVKey = null;
    // deriveDynamicKey may rewrap the stored key and clear dynamic byte 0. Running the old-PIN
    // derivation first lets that one-time rewrap use the old PIN, so the later call with the new
    // PIN skips it and vdsChangeDVKey unwraps with a matching key.
    if( (dynamicVector[1] == 1 ) && (oldPIN != null) )
    {
      _OldDVKey = deriveDynamicKey(oldPIN, staticVector, dynamicVector);
    }

    // Calculate the new DV Key From NewPIN
    System.arraycopy( deriveDynamicKey(newPIN, staticVector, dynamicVector), 0, o_NewDVKey, 0, 16 );

    // If there is an Old PIN AND the the Digipass is activated
    if( (dynamicVector[1] == 1 ) && (oldPIN != null) )
    {
      // Change the DV key
      vdsChangeDVKey( dynamicVector, _OldDVKey, o_NewDVKey );
    }
    else if( (dynamicVector[1] == 0 ) && (oldPIN != null) )
    {
      // An old PIN before activation (state 0) is refused with -5, although o_NewDVKey already
      // holds the new key. With no old PIN, the new PIN is set whatever the state.
      return -5;
    }

    // Set New PIN Hashed Value into the DigiPass and reinitialize the ApplicationParameterNumberFlag
    if( (iReturn = computePinHash(newPIN, staticVector[VDS_Constant.SV_IDX_PIN_CHK_LVL], _PINHash ) ) == 0 )
    {
      // The 4 hash bytes replace the stored PIN check value, and both retry counters restart from
      // their static limits.
      System.arraycopy( _PINHash, 0, dynamicVector, VDS_Constant.DV_IDX_PIN_SECRET, 4 );
      dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_FATAL];
      dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_WAIT];
    }
    else
    {
      // Only the decimal encoding can fail here (-4), and by then the DV key may already have been
      // rewrapped under the new PIN.
      return iReturn;
    }

    return 0;
  }

  //=====================================================================================================
  // This method is the vdsCheckPIN function
  // Return value : int ProcessReturn - Success or failure
  //=====================================================================================================
  public int vdsCheckPIN( byte[] staticVector,
                          byte[] dynamicVector,
                          byte[] pinEntered,
                          byte[] dvKey )
  {
    byte[]         _PINHash = new byte[4];
    boolean        _PIN_OK = true;
    // The return code of computePinHash is not read below, so a PIN that yields -4 is still
    // compared.
    int            iReturn = 0;  // RC_SUCCESS;

    // Calculate the PIN Hased Value from PIN Entered
    computePinHash(pinEntered, staticVector[VDS_Constant.SV_IDX_PIN_CHK_LVL], _PINHash );

    // Compare the PINs Value
    for( int i = 0; (i < 4) && (_PIN_OK == true); i++)
    {
      // If not equal PIN is not OK
      if( _PINHash[i] != dynamicVector[VDS_Constant.DV_IDX_PIN_SECRET+i] )
      {
        // The loop stops at the first differing byte; the result is 1 for a wrong PIN, or 5 when
        // the state byte is already 5, the same statuses vdsPINErrorMgt accepts. No counters
        // change in this method.
        _PIN_OK = false;

        // If APPN=5 Then DigiPass regardless of PIN result and report user the correct error
        if( dynamicVector[1] != 5 )
        {
          iReturn = 1;
        }
        else
        {
          iReturn = 5;
        }
      }
    }

    // Only a match derives the DV key into the caller's buffer, which must hold 16 bytes; on a
    // mismatch dvKey is left as passed.
    if( _PIN_OK == true )
    {
      byte[] _DVKey;
      // This derivation can also rewrap the stored key once when dynamic byte 0 is 0x38.
      _DVKey = deriveDynamicKey(pinEntered, staticVector, dynamicVector);
      System.arraycopy( _DVKey, 0, dvKey, 0, 16 );
      iReturn = 0;
    }

    return iReturn;
  }

  //=====================================================================================================
  // This method is the vdsPINManagement function
  // Return value : boolean - true if the DV key was returned
  //=====================================================================================================
  public boolean vdsPINManagement( byte[] staticVector,
                                   byte[] dynamicVector,
                                   byte[] pinEntered,
                                   byte[] dvKey )
  {
    byte[]         _PINHash = new byte[4];
    // The loop below stops at the first of the 4 hash bytes that differs from the stored value.
    boolean        _PIN_OK = true;

    // Calculate the PIN Hased Value from PIN Entered
    computePinHash(pinEntered, staticVector[VDS_Constant.SV_IDX_PIN_CHK_LVL], _PINHash );

    // Compare the PINs Value
    for( int i = 0; (i < 4) && (_PIN_OK == true); i++)
    {
      // If not equal PIN is not OK
      if( _PINHash[i] != dynamicVector[VDS_Constant.DV_IDX_PIN_SECRET+i] )
        _PIN_OK = false;
    }

    // Check if the PIN Entrered works Fine -----------------------------------------------------------------
    if( _PIN_OK == true)
    {
      // A match restores the activated state and refills both counters from the static vector,
      // whatever the previous state.
      dynamicVector[1] = 1;
      dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_FATAL];
      dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_WAIT];
    }
    // Manage the CounterPIN Bad------------------------------------------------------------------------------
    else
    {
      // Mismatches change counters only in the activated state; in any other state the vector is
      // left as it was.
      if( dynamicVector[1] == 1)
      {
        // A static wait value of 0x0F, or a wait counter already at 0 or below, moves the charge
        // to the fatal counter; otherwise the wait counter absorbs it and the state becomes 3.
        if( (staticVector[VDS_Constant.SV_IDX_PIN_WAIT] == 0x0F) || (dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] <= 0) )
        {
          dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER]--;
          // The fatal counter may drop to -1 before the penalty fires. Example: fatal 0 and wait 0
          // give fatal -1, which is clamped to 0, and a reset penalty then wipes the vector and
          // sets state 2.
          if( dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] < 0  )
          {
            dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = 0;
            // A penalty value other than the two constants leaves the state unchanged.
            switch(staticVector[VDS_Constant.SV_IDX_APP_PENALTY])
            {
              // Reset the DigiPass
              case VDS_Constant.APP_PENALTY_RESET:
                resetDynamicVector( dynamicVector );
                dynamicVector[1] = 2;
                break;
              // Set the diagnose flag
              case VDS_Constant.APP_PENALTY_GEN_INVALID:
                dynamicVector[1] = 5;
                break;
            }
          }
        }
        else
        {
          dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER]--;
          dynamicVector[1] = 3;
        }
      }
    }

    // Return the DVKEY only if the PIN is ok OR if diagnose flag is set
    boolean bDVKeyReturned = (_PIN_OK == true) || (dynamicVector[1] == 5);
    // In state 5 the key is derived from whatever PIN was entered, whether or not it matched.
    if( bDVKeyReturned )
    {
      byte[] _DVKey;
      _DVKey = deriveDynamicKey(pinEntered, staticVector, dynamicVector);
      System.arraycopy( _DVKey, 0, dvKey, 0, 16 );
    }

    return bDVKeyReturned;
  }

  //=====================================================================================================
  // This method is the vdsPINErrorMgt function
  //=====================================================================================================
  public void vdsPINErrorMgt( byte[] staticVector,
                              byte[] dynamicVector,
                              byte   status )
  {
    // Status 0 marks a correct password, 1 a wrong one and 5 diagnose mode; any other value
    // changes nothing.
    switch( status )
    {
      // Password OK
      case 0 :
        {
          // Success restores state 1 and refills both counters from their static limits.
          dynamicVector[1] = 1;
          dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_FATAL];
          dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] = staticVector[VDS_Constant.SV_IDX_PIN_WAIT];
        }
        break;
      // Password KO
      case 1 :
        {
          // Set APPN
          if( dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] > 0 )
          {
            // Wrong passwords consume the fatal counter first and set state 2.
            dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER]--;
            dynamicVector[1] = 2;
          }
          else if( (dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] == 0x0F) || (dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] <= 0) )
            {}
          else
          {
            // Once the fatal counter is 0, the wait counter counts down and sets state 3, unless
            // it holds 0x0F or is already 0 or below.
            dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER]--;
            dynamicVector[1] = 3;
          }

          // Lock the Digipass
          if( ((dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] == 0) & (dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] == 0x0F)) | ((dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] == 0) & (dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] == 0)) )
          {
            // The lock test runs after this call's decrement and fires when fatal is 0 and wait is
            // 0x0F or 0. Example: fatal 1 and wait 0x0F give fatal 0 and state 2, and the penalty
            // applies in the same call.
            if( staticVector[VDS_Constant.SV_IDX_APP_PENALTY] == VDS_Constant.APP_PENALTY_RESET )
            {
              resetDynamicVector( dynamicVector );
            }
            if( staticVector[VDS_Constant.SV_IDX_APP_PENALTY] == VDS_Constant.APP_PENALTY_GEN_INVALID )
            {
              // The invalid-output penalty zeroes the counters, keeps a wait value of 0x0F, and
              // sets state 5.
              dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = 0;
              if( dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] != 0x0F )
              {
                dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] = 0;
              }
              dynamicVector[1]=5;
            }
          }
        }
        break;
      // The DIGIPASS is in Diagnose mode
      case 5 :
        {
          // Diagnose status applies the configured penalty at once, with no counter test.
          if( staticVector[VDS_Constant.SV_IDX_APP_PENALTY] == VDS_Constant.APP_PENALTY_RESET )
          {
            resetDynamicVector( dynamicVector );
          }
          if( staticVector[VDS_Constant.SV_IDX_APP_PENALTY] == VDS_Constant.APP_PENALTY_GEN_INVALID )
          {
              dynamicVector[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER] = 0;
              if( dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] != 0x0F )
              {
                dynamicVector[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER] = 0;
              }
              dynamicVector[1]=5;
          }
        }
        break;
    }
  }

  //=====================================================================================================
  // This method is the setDPSerNumb function
  // Return value : void
  //=====================================================================================================
  public void setDPSerNumb( byte[] staticVector, String aCode, byte[] dynamicVector )
  {
    // The static vector is not read; only the code's serial characters are stored.
    setDPSerNumb(aCode, dynamicVector);
  }
  
  //=====================================================================================================
  // This method is the setDPSerNumb function
  // Return value : void
  //=====================================================================================================
  public void setDPSerNumb( String aCode, byte[] dynamicVector )
  {
    // Takes the bytes of the first 7 characters in the default charset; the code must yield at
    // least 7 bytes, or arraycopy throws.
    byte[] serial = (aCode.substring(0, 7)).getBytes();
     
    // The serial part goes to dynamic bytes 2 to 8, where getDPSerNumb and resetDynamicVector
    // expect it.
    System.arraycopy( serial, 0, dynamicVector, 2, 7 );
  }
  
  //=====================================================================================================
  // This method is the getDPSerNumb function
  // Return value : String Digipass's Serial Number
  //=====================================================================================================
  public String getDPSerNumb( byte[] staticVector, byte[] dynamicVector )
  {
    byte[] serial = new byte[10];
    System.arraycopy( staticVector, 2, serial, 0, 3 );
    System.arraycopy( dynamicVector, 2, serial, 3, 7 );

    // Decodes exactly 10 bytes with the default charset.
    return new String(serial, 0, 10);
  }

  //=====================================================================================================
  // This method is the vdsGetErrorText function
  // Return value : String Error Text
  //=====================================================================================================
  public String vdsGetErrorText(int ret)
  {
    String errorText;

    // Codes not listed here, including -106, -110 and -199 returned by this class, fall through to
    // the default text.
    switch(ret)
    {
      case 0:
        errorText = "DP4Java return SUCCESS.";
        break;
      case -1:
        errorText = "[ERROR] Activation Fails : Invalid Activation Password.";
        break;
      case -2:
        errorText = "[ERROR] Activation Fails : Invalid Activation Password (2nd part).";
        break;
      case -3:
        errorText = "[ERROR] Activation Fails : Invalid DIGIPASS Serial Number.";
        break;
      case -4:
        errorText = "[ERROR] Incorrect PIN input data : Only Decimal value are supported.";
        break;
      case -5:
        errorText = "[ERROR] Set PIN fails : First Used Modify Action requires the Old PIN value to be null.";
        break;
      case -6:
        errorText = "[ERROR] Change Dynamic Vector Key Fails : application must be activated to change DVKey.";
        break;
      case -7:
        errorText = "[ERROR] Reactivation failed : Invalid Activation Password. Tries remaining : ";
        break;
      case -20:
      case -23:
        errorText = "[ERROR] Wrong FAD Length.";
        break;
      case -22:
        errorText = "[ERROR] Wrong SV Length in SV.";
        break;
      case -24:
        errorText = "[ERROR] Wrong PIN Check in SV.";
        break;
      case -25:
        errorText = "[ERROR] PIN Length is Wrong.";
        break;
      case -26:
        errorText = "[ERROR] PIN Change Allowed value in SV is Wrong.";
        break;
      case -32:
        errorText = "[ERROR] The PIN is too Short or NULL.";
        break;
      case -34:
      case -2034:
        errorText = "[ERROR] Invalid Static Vector Pointer.";
        break;
      case -35:
        errorText = "[ERROR] Invalid Dynamic Vector Pointer.";
        break;
      case -36:
        errorText = "[ERROR] Invalid Dynamic Vector Key Pointer.";
        break;
      case -37:
        errorText = "[ERROR] Wrong Activation Code Length.";
        break;
      case -40:
        errorText = "[ERROR] Wrong password length ( < 4 or > 16 ).";
        break;
      case -43:
        errorText = "[ERROR] Response + RHC length is too long.";
        break;
      case -45:
        errorText = "[ERROR] RHC length is too long or too short.";
        break;
      case -46:
        errorText = "[ERROR] Response length in SV is too small for DPAlgo.";
        break;
      case -47:
        errorText = "[ERROR] RHC length in SV is too long for DPAlgo.";
        break;
      case -48:
        errorText = "[ERROR] The response is too long.";
        break;
      case -49:
        errorText = "[ERROR] The response is too small.";
        break;
      case -50:
        errorText = "[ERROR] Wrong App2 Response Length in SV.";
        break;
      case -51:
        errorText = "[ERROR] The response is null.";
        break;
      case -101:
        errorText = "[ERROR] Wrong PIN.";
        break;
      case -108:
        errorText = "[ERROR] Challenge character invalid";
        break;
      case -109:
        errorText = "[ERROR] Challenge too long";
        break;
      case -114:
        errorText = "[ERROR] Invalid PIN Length.";
        break;
      case -205:
        errorText = "[ERROR] Resulting character is not decimal.";
        break;
      case -206:
        errorText = "[ERROR] Resulting character is not hexadecimal.";
        break;
      case -207:
        errorText = "[ERROR] Response character type is unknown.";
        break;
      case -208:
        errorText = "[ERROR] Shift is out of Search Time Window.";
        break;
      case -209:
        errorText = "[ERROR] Password not found in Search Time Window.";
        break;
      case -210:
        errorText = "[ERROR] DataFields number is not correct.";
        break;
      case -211:
        errorText = "[ERROR] Password to verify is too old or already verified.";
        break;
      case -212:
        errorText = "[ERROR] Codeword is Wrong or not Supported.";
        break;
      case -2001:
        errorText = "[ERROR] Activation Fails : Invalid Activation Password.";
        break;
      case -2009:
        errorText = "[ERROR] Invalid Event Reactivation Code";
        break;
      case -2037:
        errorText = "[ERROR] Wrong Activation Code Length.";
        break;

      default:
        errorText = "[ERROR] Unknown Return Code.";
        break;
    }

    return errorText;
}

  //=====================================================================================================
  // This method computes the response or signature
  // Return value : DigipassOutput - Response Parts or Error
  //=====================================================================================================
  private static DigipassOutput computeResponse( byte i_AppNumber, byte[] i_StaticVector, byte[] io_DynamicVector, byte[] i_DVKey, byte[] i_DataFields, long i_ServerShift)
  {
	  int  retCode;
	  
    // check parameters
    retCode = (i_StaticVector == null ? -34 : (io_DynamicVector == null ? -35 : (i_DVKey == null ? -36 : VDS_Utils.isSVCorrect(VDS_Utils.BytesToHexString(i_StaticVector))) ));
    
    // The checks stop at the first null among the static vector, dynamic vector and DV key (-34,
    // -35, -36); only then is the static vector validated through its hex form by VDS_Utils.
    if( retCode != 0 )
    {
      return new DigipassOutput( retCode );
    }

    // Any runtime exception below, such as an index past the end of a short vector or data-field
    // buffer, ends as -199.
    try {
      // Offset of the current datafield (byte 0 holds the number of datafields)
      short wDataFieldOffset = 1;
      // Working block: bytes 0 to 7 feed the cipher, the HMAC path writes 10 bytes, and the
      // ext-encrypt shift reads up to byte 9.
      byte[] tb_Response = new byte[16];

      // The codeword for the requested application drives every choice below.
      long codeWord = VDS_Utils.getCodewordAppi(i_StaticVector, i_AppNumber);

      // Bits 18 and 19 pick the data-field packing (0 to 3), bits 4 to 7 the pad nibble, and bits
      // 0 to 3 the time-step size. Example: codeword 0xC0035 gives packing 3, pad 3 and size 5.
      long lEx4Algo                 = ((codeWord & 0xC0000) >> 18);
      long lPad2FillA               = ((codeWord & 0xF0) >> 4);
      long dwTSize                  = codeWord & 0xF;

      // Each non-zero swap bit turns on data-field mixing into one half of the block: 0x20000 for
      // bytes 0 to 3, 0x10000 for bytes 4 to 7.
      long lSwapBytes_0_7           = codeWord & 0x20000;
      long lSwapBytes_4_7           = codeWord & 0x10000;

      long lFold4                   = codeWord & VDS_Constant.AUTH32_EXOR;

      boolean isF40                 = (codeWord & 0x1000) == 0x1000;
      boolean isF32                 = (codeWord & 0x4000) == 0x4000;
      boolean isXORT                = (codeWord & 0x8000) == 0x8000;
      boolean isFDate               = (codeWord & 0x8000000) == 0x8000000;
      boolean isFPwd                = (codeWord & VDS_Constant.COUNT_INCR) == VDS_Constant.COUNT_INCR;
      boolean isFSign               = (codeWord & 0x40000000) == 0x40000000;
      boolean isF8F9                = (codeWord & VDS_Constant.AESALGO) == VDS_Constant.AESALGO;
      boolean isFDate_10_11         = (codeWord & VDS_Constant.OATHALGO) == VDS_Constant.OATHALGO;
      boolean isExtEncrypt          = (codeWord & 0x200) == 0x200;
      boolean isFindDec             = (codeWord & 0x100) == 0x100;
      // This tests the same bit as isXORT, so the two flags are always equal.
      boolean isFindDecDate         = (codeWord & 0x8000) == 0x8000;
      boolean isMCYC0011            = (codeWord & 0x400000) == 0x400000;

      clearBytes( tb_Response );

      // Offsets of the application 2 fields in the static and dynamic vectors
      int iSVAppOffset = 0;
      int iDVAppOffset = 0;
      int iSVFormatOffset = 0;
      // Application 2 reads its static and dynamic fields at shifted offsets, and reads its output
      // format byte 10 bytes further on.
      if (i_AppNumber == (byte)2) {
        iSVAppOffset = VDS_Constant.SV_SHIFT;
        iDVAppOffset = VDS_Constant.DV_SHIFT;
        iSVFormatOffset = 10;
      }

      BlockCipher objSymmetric;
      // Both buffered CBC wrappers below share this single engine instance, so each init rekeys
      // the engine they both use.
      if (isF8F9)
      {
        objSymmetric = new AESEngine();
      }
      else
      {
        objSymmetric = new DESEngine();
      }

      BufferedBlockCipher objCipher = new BufferedBlockCipher(new CBCBlockCipher(objSymmetric));
      BufferedBlockCipher objCipher1 = new BufferedBlockCipher(new CBCBlockCipher(objSymmetric));

      byte[] baInitialValue;
      // AES needs a 16-byte IV; otherwise the 20 bytes fit the HMAC key built in the HMAC-SHA1
      // branch (4 block bytes plus 16 key bytes).
      if (isF8F9)
      {
        baInitialValue = new byte[16];
      }
      else
      {
        baInitialValue = new byte[20];
      }
      clearBytes(baInitialValue);

      // Only the first 16 bytes are filled and encrypted in the AES chaining steps.
      byte[] baChainBlock = new byte[20];
      clearBytes(baChainBlock);

      // HMAC message: 8 bytes, of which the HMAC branch fills bytes 4 to 7 and leaves bytes 0 to 3
      // zero.
      byte[] baMacInput = new byte[8];
      clearBytes(baMacInput);

      // Decrypt the DP key stored in the dynamic vector with the DV key
      byte[] baDPKey = new byte[16];
      byte[] baDesKey2 = new byte[8];

      System.arraycopy(io_DynamicVector, VDS_Constant.DV_IDX_DES1KEY, baDPKey, 0, 16);
      // DECR_S with the DV key unwraps the key stored at activation or by vdsChangeDVKey; the
      // result is not checked, so a different DV key simply changes the output.
      baDPKey = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S, i_DVKey, baDPKey, null);

      byte[] baBlockCipherKey;
      // Single DES uses the first 8 key bytes and keeps the other 8 for the triple-DES step; AES
      // and HMAC use all 16.
      if( !isF8F9 && !isFDate_10_11 )
      {
        baBlockCipherKey = new byte[8];
        System.arraycopy(baDPKey, 0, baBlockCipherKey, 0, 8);
        System.arraycopy(baDPKey, 8, baDesKey2, 0, 8);
      }
      else
      {
        baBlockCipherKey = new byte[16];
        System.arraycopy(baDPKey, 0, baBlockCipherKey, 0, 16);
      }

      // The result length is the sum of the two nibbles of static byte 36 (app-shifted), with 0
      // meaning 16. Example: 0x64 gives 4 + 6 = 10 characters.
      short sResultLength = (short)((i_StaticVector[36 + iSVAppOffset] & 0x0F)  +
          ((i_StaticVector[36 + iSVAppOffset] & 0xF0) >> 4));

      if(sResultLength == 0 )
      {
        sResultLength = 16;
      }

      // A big-endian counter sits at dynamic bytes 34 and 35 and a shift/time value at 36 and 37,
      // plus the app offset; readShort gives both as signed shorts.
      short nResponseCounter = readShort(io_DynamicVector, (short)(iDVAppOffset + 34));
      short nShiftTimeSign = readShort(io_DynamicVector, (short)(iDVAppOffset + 36));
      byte bOutputFormat = i_StaticVector[iSVFormatOffset + VDS_Constant.SV_IDX_APP1_TYPE];
      boolean bTripleDes = i_StaticVector[iSVAppOffset + VDS_Constant.SV_IDX_APPi_DES] == 1;
      // The check digit is never added for the HMAC algorithm.
      boolean bAddCheckDigit = i_StaticVector[iSVAppOffset + VDS_Constant.SV_IDX_APPi_CHK_DIGIT] == 1 && !isFDate_10_11;

      long wTimeText = 0;
      byte bChallenge = 0;

      byte[] b8Time = new byte[8];
      clearBytes(b8Time);

      // The ext-encrypt path replaces counter and time-step input with the local date and time in
      // BCD.
      if( isExtEncrypt )
      {
        // Date and time in BCD
        Calendar instance = Calendar.getInstance();
        long csTimeShiftFromServerTime = VDS_Utils.getCSTimeShiftFromServerTime(i_ServerShift);
        // VDS_Utils returns seconds, which are turned into milliseconds for Calendar in the
        // default time zone.
        instance.setTime(new Date(csTimeShiftFromServerTime * 1000L));
        int nHour;
        // Converts the 12-hour fields into an hour from 0 to 23.
        if (instance.get(Calendar.AM_PM) == Calendar.PM)
        {
          nHour = instance.get(Calendar.HOUR) + 12;
        }
        else
        {
          nHour = instance.get(Calendar.HOUR);
        }
        int nYear = instance.get(Calendar.YEAR) - 1900;
        int nMonth = instance.get(Calendar.MONTH) + 1;
        int nDay = instance.get(Calendar.DAY_OF_MONTH);
        // Hundredths of an hour: seconds into the hour divided by 36. Example: minute 30, second 0
        // gives 1800 / 36 = 50.
        int nHourFraction = (instance.get(Calendar.MINUTE) * 60 + instance.get(Calendar.SECOND)) / 36;
        // Each value is packed as two BCD nibbles, so hour 17 becomes 0x17; a year value of 100 or
        // more gives a tens nibble above 9, e.g. 124 becomes 0xC4.
        b8Time[3] = (byte) ((nYear / 10 << 4) + nYear % 10);
        b8Time[4] = (byte) ((nMonth / 10 << 4) + nMonth % 10);
        b8Time[5] = (byte) ((nDay / 10 << 4) + nDay % 10);
        b8Time[6] = (byte) ((nHour / 10 << 4) + nHour % 10);
        b8Time[7] = (byte) ((nHourFraction / 10 << 4) + nHourFraction % 10);
        // Bytes 0 to 2 of b8Time stay zero, so isF32 adds only the year byte at position 3, and
        // isF40 copies month, day, hour and fraction.
        if( isF32 )
        {
          System.arraycopy(b8Time, 0, tb_Response, 0, 4);
        }
        if( isF40 )
        {
          System.arraycopy(b8Time, 4, tb_Response, 4, 4);
        }
        // With isFindDecDate the hour byte also takes the fraction's slot at byte 7.
        if( isFindDecDate )
        {
          tb_Response[7] = tb_Response[6];
        }
        // Saved here and written back into byte 6 just before scrambling.
        bChallenge = tb_Response[7];
      }
      else
      {
        // Update the counter
        if( isFPwd )
        {
          // The shift value carries into the counter: only a shift of -1 (0xFFFF) advances the
          // counter before both step. Example: counter 5 with shift -1 gives counter 6 and shift
          // 0; counter 5 with shift 3 gives 5 and 4.
          if( nShiftTimeSign == -1 )
          {
            nResponseCounter ++;
          }
          nShiftTimeSign++;
          // Both shorts go big-endian into bytes 0 to 3 and are saved to the dynamic vector only
          // after formatting, so an earlier error return leaves the stored values unchanged.
          writeShort(tb_Response, (short)0, nResponseCounter);
          writeShort(tb_Response, (short)2, nShiftTimeSign);
        }

        if( isXORT )
        {
          // Clock seconds minus the server shift give the time base.
          long dwTime = System.currentTimeMillis()/1000L - i_ServerShift;

          if( isFDate_10_11 )
          {
            // For the HMAC algorithm, sizes 8 to 15 count 15-second units shifted by size mod 8,
            // and smaller sizes shift the seconds by size + 3. Example: size 9 gives (t / 15) >>
            // 1, a 30-second step; size 2 gives t >> 5, a 32-second step.
            if( dwTSize > 7L )
            {
              wTimeText = dwTime / 15L >> (int)(4L + dwTSize % 8L - 4L);
            }
            else
            {
              wTimeText = dwTime >> (int)(4L + dwTSize % 8L - 4L + 3L);
            }

            tb_Response[0] ^= (byte)(int)(wTimeText >> 24 & 0xFFL);
            tb_Response[1] ^= (byte)(int)(wTimeText >> 16 & 0xFFL);
            tb_Response[2] ^= (byte)(int)(wTimeText >> 8 & 0xFFL);
            tb_Response[3] ^= (byte)(int)(wTimeText & 0xFFL);
          }
          else
          {
            // Other algorithms always shift by size + 3 and XOR the step into bytes 4 to 7 instead
            // of 0 to 3.
            wTimeText = dwTime >> (int)(dwTSize + 4L - 4L + 3L);

            tb_Response[4] ^= (byte)(int)(wTimeText >> 24 & 0xFFL);
            tb_Response[5] ^= (byte)(int)(wTimeText >> 16 & 0xFFL);
            tb_Response[6] ^= (byte)(int)(wTimeText >> 8 & 0xFFL);
            tb_Response[7] ^= (byte)(int)(wTimeText & 0xFFL);
          }
        }
      }

      // Xor the response with the datafields
      if( lSwapBytes_0_7 > 0L || lSwapBytes_4_7 > 0L )
      {
        byte[] tb_Output = new byte[16];

        // A null input becomes a 138-byte zero buffer whose count byte 0 selects the branch that
        // encrypts without mixing.
        if( i_DataFields == null )
        {
          i_DataFields = new byte[138];
          for(int k = 0; k < 138; k++)
          {
            i_DataFields[k] = 0;
          }
        }
        else
        {
          // validateDataFields upper-cases letters in the caller's array in place. It accepts A to
          // Z for packings 1 and 2 or the isMCYC0011 flag, and only A to F otherwise.
          retCode = validateDataFields(i_DataFields, isMCYC0011 || lEx4Algo == 1L || lEx4Algo == 2L);
          if (retCode != 0) {
        	  return new DigipassOutput(retCode);
          }
        }

        int nNumberOfDF;

        // Application 2 chains every non-empty field up to the count byte; any other application
        // mixes only the first field.
        if( i_AppNumber == (byte)2 )
        {
          nNumberOfDF = countDataFields(i_DataFields);
        }
        else
        {
          nNumberOfDF = 1;
        }

        // Layout: byte 0 is the field count, and each field is a length byte followed by that many
        // ASCII characters, e.g. {2, 3,'1','2','3', 1,'9'}.
        if( i_DataFields[0] == 0 )
        {
          if( isF8F9 )
          {
            // Chaining
            for( short jI = 0; jI < 8; jI += 8 )
            {
              // The outer loop runs a single pass with jI 0. The 8 block bytes are repeated to
              // fill 16 and encrypted under AES-CBC with the current IV.
              for( short jK = 0; jK < 16; ++jK )
              {
                baChainBlock[jK] = tb_Response[jK % 8 + jI];
              }

              byte[] baTmpOutput;
              if(jI == 0)
              {
                objCipher.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
                baTmpOutput = new byte[objCipher.getOutputSize(16)];
              }
              else
              {
                objCipher1.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
                baTmpOutput = new byte[objCipher1.getOutputSize(16)];
              }

              int length = objCipher.processBytes(baChainBlock, 0, 16, baTmpOutput, 0);
              try
              {
                objCipher.doFinal(baTmpOutput, length);
              }
              catch (CryptoException e)
              {
                return new DigipassOutput( -199 );
              }

              clearBytes(baInitialValue);
              for( short nI = 0; nI < 8; ++nI )
              {
                // Fold: IV byte n becomes out[n] XOR out[n+8] and is written to both halves; the
                // first 8 bytes become the new block.
                baInitialValue[nI] = (byte)(baTmpOutput[nI] ^ baTmpOutput[nI+8]);
                baInitialValue[nI + 8] = baInitialValue[nI];
              }
            }

            System.arraycopy(baInitialValue, 0, tb_Response, 0, 8);
          }
          else
          {
            // Without AES, the 8 block bytes are encrypted as one block under the first DES key.
            objCipher.init(true, new KeyParameter(baBlockCipherKey));

            byte[] baOutput2 = new byte[objCipher.getOutputSize(8)];
            int length2 = objCipher.processBytes(tb_Response, 0, 8, baOutput2, 0);
            try
            {
              objCipher.doFinal(baOutput2, length2);
            }
            catch (CryptoException e)
            {
              return new DigipassOutput( -199 );
            }

            System.arraycopy(baOutput2, 0, tb_Response, 0, 8);
          }
        }
        else
        {
          // Each field builds a fresh 8-byte mix block, XORs it into the block and encrypts, so
          // every field changes the input of the next.
          for( short juI = 0; juI < nNumberOfDF; ++juI )
          {
            // Calculate tb_Output
            for( int jI = 0; jI < 16; ++jI )
            {
              tb_Output[jI] = 0;
            }

            switch ((int) lEx4Algo)
            {
              // Packing 0: each character becomes one hex nibble, filled high then low, with 'A'
              // to 'F' minus 0x37 giving 10 to 15 and digits minus 0x30. Unused nibbles up to 16
              // take the pad nibble. Example: "12A" with pad F gives 12 AF FF FF FF FF FF FF.
              case 0: // LMCR6
                {
                  for( short jIterate = 0; jIterate < i_DataFields[wDataFieldOffset]; ++jIterate )
                  {
                    if( (jIterate & 0x0001) > 0 )
                    {
                      if(i_DataFields[wDataFieldOffset + jIterate + 1] > 0x39)
                      {
                        tb_Output[jIterate >> 1] ^= i_DataFields[wDataFieldOffset + jIterate + 1] - 0x37;
                      }
                      else
                      {
                        tb_Output[jIterate >> 1] ^= i_DataFields[wDataFieldOffset + jIterate + 1] - 0x30;
                      }
                    }
                    else
                    {
                      if(i_DataFields[wDataFieldOffset + jIterate + 1] > 0x39)
                      {
                        tb_Output[jIterate >> 1] ^= (byte)(i_DataFields[wDataFieldOffset + jIterate + 1] - 0x37 << 4);
                      }
                      else
                      {
                        tb_Output[jIterate >> 1] ^= (byte)(i_DataFields[wDataFieldOffset + jIterate + 1] - 0x30 << 4);
                      }
                    }
                  }
                  for( short jIterate = (short) i_DataFields[wDataFieldOffset]; jIterate < 16; ++jIterate )
                  {
                    if( (jIterate & 0x0001) > 0 )
                    {
                      tb_Output[jIterate >> 1] = (byte)(tb_Output[jIterate >> 1] ^ lPad2FillA);
                    }
                    else
                    {
                      tb_Output[jIterate >> 1] ^= (byte)(lPad2FillA << 4);
                    }
                  }
                }
                break;

              // Packing 1: one character per byte, masked to its low 6 bits, at most 8 characters;
              // the remaining bytes get the pad nibble in both halves. Example: "5A" with pad 3
              // gives 35 01 33 33 33 33 33 33.
              case 1: // LMCR7
                {
                  for( short jIterate = 0; jIterate < i_DataFields[wDataFieldOffset]; ++jIterate )
                  {
                    tb_Output[jIterate] ^= (byte)(i_DataFields[wDataFieldOffset + jIterate + 1] & 0x3F);
                    if( jIterate == 7) break;
                  }
                  for( short jIterate = (short) i_DataFields[wDataFieldOffset]; jIterate < 8; ++jIterate )
                  {
                    tb_Output[jIterate] ^= (byte)(lPad2FillA | (byte)(lPad2FillA << 4));
                  }
                }
                break;

              // Packing 2: as packing 1, but padding bytes are pad OR 0x30; pad 3 gives 0x33 and
              // pad 0 gives 0x30.
              case 2: // LMCR65
                {
                  for( short jIterate = 0; jIterate < i_DataFields[wDataFieldOffset]; ++jIterate )
                  {
                    tb_Output[jIterate] ^= (byte)(i_DataFields[wDataFieldOffset + jIterate + 1] & 0x3F);
                    if( jIterate == 7) break;
                  }
                  for( short jIterate = (short) i_DataFields[wDataFieldOffset]; jIterate < 8; ++jIterate )
                  {
                    tb_Output[jIterate] ^= (byte)(lPad2FillA | 0x30L);
                  }
                }
                break;

              // Packing 3: right-aligns the characters in the 16 nibbles with the pad nibble on
              // the left. Example: "12A" with pad F gives FF FF FF FF FF FF F1 2A.
              case 3: // LMCR7 Nibble
                {
                  for( short jIterate = 0; jIterate < 16 - i_DataFields[wDataFieldOffset]; ++jIterate )
                  {
                    if( (jIterate & 0x0001) > 0 )
                    {
                      tb_Output[jIterate >> 1] = (byte)(tb_Output[jIterate >> 1] ^ lPad2FillA);
                    }
                    else
                    {
                      tb_Output[jIterate >> 1] = (byte)(lPad2FillA << 4);
                    }
                  }

                  for( short jIterate = (short)(16 - i_DataFields[wDataFieldOffset]); jIterate < 16; jIterate++ )
                  {
                    if( (jIterate & 0x0001) > 0 )
                    {
                      if(i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] > 0x39)
                      {
                        tb_Output[jIterate >> 1] ^= (i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] - 0x37);
                      }
                      else
                      {
                        tb_Output[jIterate >> 1] ^= (i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] - 0x30);
                      }
                    }
                    else
                    {
                      if(i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] > 0x39)
                      {
                        tb_Output[jIterate >> 1] = (byte)((i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] - 0x37) << 4);
                      }
                      else
                      {
                        tb_Output[jIterate >> 1] = (byte)((i_DataFields[wDataFieldOffset + 1 + (jIterate + i_DataFields[wDataFieldOffset] - 16)] - 0x30) << 4);
                      }
                    }
                  }
                }
                break;

              // lEx4Algo holds two bits, so its values 0 to 3 are all handled above.
              default:
                break;
            }

            // The swap bits choose which half or halves of the block receive the mix bytes.
            if( lSwapBytes_0_7 == 0x20000L)
            {
              tb_Response[0] ^= tb_Output[0];
              tb_Response[1] ^= tb_Output[1];
              tb_Response[2] ^= tb_Output[2];
              tb_Response[3] ^= tb_Output[3];
            }
            if( lSwapBytes_4_7 == 0x10000L)
            {
              tb_Response[4] ^= tb_Output[4];
              tb_Response[5] ^= tb_Output[5];
              tb_Response[6] ^= tb_Output[6];
              tb_Response[7] ^= tb_Output[7];
            }

            // Ciphering ******************************************************************

            if( isF8F9 )
            {
              // Chaining
              for( short jI = 0; jI < 8; jI += 8 )
              {
                for( short jK = 0; jK < 16; ++jK )
                {
                  baChainBlock[jK] = tb_Response[jK % 8 + jI];
                }

                byte[] baTmpOutput;
                // The first field encrypts through objCipher and later fields through objCipher1,
                // while the IV carries from each field's fold into the next.
                if(juI == 0)
                {
                  objCipher.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
                  baTmpOutput = new byte[objCipher.getOutputSize(16)];
                }
                else
                {
                  objCipher1.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
                  baTmpOutput = new byte[objCipher1.getOutputSize(16)];
                }

                BufferedBlockCipher objCurrent = (juI == 0) ? objCipher : objCipher1;
                int length2 = objCurrent.processBytes(baChainBlock, 0, 16, baTmpOutput, 0);
                try
                {
                  objCurrent.doFinal(baTmpOutput, length2);
                }
                catch (CryptoException e)
                {
                  return new DigipassOutput( -199 );
                }

                for( short nI = 0; nI < 8; ++nI )
                {
                  baInitialValue[nI] = (byte)(baTmpOutput[nI] ^ baTmpOutput[nI+8]);
                  baInitialValue[nI + 8] = baInitialValue[nI];
                }
              }

              // Store the Cipher (the last part only)
              System.arraycopy(baInitialValue, 0, tb_Response, 0, 8);

              // next datafield
              wDataFieldOffset += (short)(i_DataFields[wDataFieldOffset] + 1);
            }
            else
            {
              // Apply the DES
              objCipher.init(true, new KeyParameter(baBlockCipherKey));

              byte[] baCipherOutput = new byte[objCipher.getOutputSize(8)];
              int length = objCipher.processBytes(tb_Response, 0, 8, baCipherOutput, 0);
              try
              {
                objCipher.doFinal(baCipherOutput, length);
              }
              catch (CryptoException e)
              {
                return new DigipassOutput( -199 );
              }

              // The encrypted 8 bytes replace the block before the next field is mixed in.
              System.arraycopy(baCipherOutput, 0, tb_Response, 0, 8);

              // next datafield
              wDataFieldOffset += (short)(i_DataFields[wDataFieldOffset] + 1);
            }
          }
        }
      }
      else if( isF8F9 )
      {
        // Chaining
        for( short jI = 0; jI < 8; jI += 8 )
        {
          // Without data fields, the AES path does a single fold of the block, exactly as in the
          // zero-count branch.
          for( short jK = 0; jK < 16; ++jK )
          {
            baChainBlock[jK] = tb_Response[jK % 8 + jI];
          }

          byte[] baTmpOutput;
          if(jI == 0)
          {
            objCipher.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
            baTmpOutput = new byte[objCipher.getOutputSize(16)];
          }
          else
          {
            objCipher1.init(true, new ParametersWithIV(new KeyParameter(baBlockCipherKey), baInitialValue));
            baTmpOutput = new byte[objCipher1.getOutputSize(16)];
          }

          int length1 = objCipher.processBytes(baChainBlock, 0, 16, baTmpOutput, 0);
          try
          {
            objCipher.doFinal(baTmpOutput, length1);
          }
          catch (CryptoException e)
          {
            return new DigipassOutput( -199 );
          }

          clearBytes(baInitialValue);
          for( short nI = 0; nI < 8; ++nI )
          {
            baInitialValue[nI] = (byte)(baTmpOutput[nI] ^ baTmpOutput[nI+8]);
            baInitialValue[nI + 8] = baInitialValue[nI];
          }
        }

        System.arraycopy(baInitialValue, 0, tb_Response, 0, 8);
      }
      else if( isFDate_10_11 )
      {
        // HMAC-SHA1 with dynamic truncation
        System.arraycopy(tb_Response, 0, baMacInput, 4, 4);
        // The HMAC key is block bytes 4 to 7 followed by all 16 key bytes (20 bytes); the message
        // is 4 zero bytes followed by block bytes 0 to 3, where the time step was XORed.
        System.arraycopy(tb_Response, 4, baInitialValue, 0, 4);
        System.arraycopy(baBlockCipherKey, 0, baInitialValue, 4, 16);
        byte[] baTruncated = new byte[10];
        byte[] baMac = new byte[20];
        SHA1Digest digest = new SHA1Digest();
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(baInitialValue));
        mac.update(baMacInput, 0, 8);
        mac.doFinal(baMac, 0);
        // Dynamic truncation: the low nibble of the last MAC byte picks an offset from 0 to 15,
        // and 4 bytes from there go to bytes 4 to 7 with the top bit cleared, while bytes 0 to 3,
        // 8 and 9 become zero. Example: last byte 0x5A takes MAC bytes 10 to 13.
        int nTruncOffset = baMac[19] & 0x0F;
        clearBytes(baTruncated);
        System.arraycopy(baMac, nTruncOffset, baTruncated, 4, 4);
        baTruncated[4] &= 0x7F;
        System.arraycopy(baTruncated, 0, tb_Response, 0, 10);
      }
      else
      {
        // Simple cipher
        objCipher.init(true, new KeyParameter(baBlockCipherKey));

        // Plain single-block encryption with the first DES key.
        byte[] baOutput1 = new byte[objCipher.getOutputSize(8)];
        int length1 = objCipher.processBytes(tb_Response, 0, 8, baOutput1, 0);
        try
        {
          objCipher.doFinal(baOutput1, length1);
        }
        catch (CryptoException e)
        {
          return new DigipassOutput( -199 );
        }

        System.arraycopy(baOutput1, 0, tb_Response, 0, 8);
      }

      // Triple DES: decrypt with the second key, then encrypt with the first one
      if( bTripleDes && !isF8F9 && !isFDate_10_11 )
      {
        // Decrypting with the second 8 key bytes and then encrypting with the first completes an
        // encrypt-decrypt-encrypt chain whose first step ran above.
        objCipher1.init(false, new KeyParameter(baDesKey2));

        byte[] baOutput1 = new byte[objCipher1.getOutputSize(8)];
        int length1 = objCipher1.processBytes(tb_Response, 0, 8, baOutput1, 0);
        try
        {
          objCipher.doFinal(baOutput1, length1);
        }
        catch (CryptoException e)
        {
          return new DigipassOutput( -199 );
        }

        System.arraycopy(baOutput1, 0, tb_Response, 0, 8);

        objCipher.init(true, new KeyParameter(baBlockCipherKey));

        byte[] baOutput2 = new byte[objCipher.getOutputSize(8)];
        int length2 = objCipher.processBytes(tb_Response, 0, 8, baOutput2, 0);
        try
        {
          objCipher.doFinal(baOutput2, length2);
        }
        catch (CryptoException e)
        {
          return new DigipassOutput( -199 );
        }
        System.arraycopy(baOutput2, 0, tb_Response, 0, 8);
      }

      // Extra encryption
      if( !bTripleDes && !isF8F9 && !isFDate_10_11 && isFindDec )
      {
        // The extra pass applies only to single-key DES when isFindDec is set.
        objCipher.init(true, new KeyParameter(baBlockCipherKey));

        byte[] baOutput = new byte[objCipher.getOutputSize(8)];
        int length = objCipher.processBytes(tb_Response, 0, 8, baOutput, 0);
        try
        {
          objCipher.doFinal(baOutput, length);
        }
        catch (CryptoException e)
        {
          return new DigipassOutput( -199 );
        }

        System.arraycopy(baOutput, 0, tb_Response, 0, 8);
      }

      if( lFold4 > 0L )
      {
        // Folding XORs bytes 4 to 7 into bytes 0 to 3, so the first half depends on all 8 bytes.
        tb_Response[0] ^= tb_Response[4];
        tb_Response[1] ^= tb_Response[5];
        tb_Response[2] ^= tb_Response[6];
        tb_Response[3] ^= tb_Response[7];
      }

      if( isExtEncrypt )
      {
        // Ext-encrypt pairs bytes 0 and 1 into 2 and 3, and bytes 6 and 7 into 4 and 5.
        tb_Response[2] ^= tb_Response[0];
        tb_Response[3] ^= tb_Response[1];
        tb_Response[4] ^= tb_Response[6];
        tb_Response[5] ^= tb_Response[7];
      }

      byte[] tb_RHC = new byte[16];
      StringBuffer strOutput = new StringBuffer("");

      // Output format: 0 = decimal, 1 = hexadecimal, 2 = decimal conversion
      if( bOutputFormat == 0 )
      {
        // Decimal format lowers nibbles A to F by 10 (or 6 for ext-encrypt) so each lands on a
        // digit. Example: 0xBC becomes 0x12 with 10 and 0x56 with 6. Each nibble then becomes an
        // ASCII digit, giving 16 characters.
        int nSubstract = 10;
        if( isExtEncrypt )
        {
          nSubstract = 6;
        }
        for( short jJ = 0; jJ < 8; ++jJ )
        {
          if( (tb_Response[jJ] & 0xFF) >= 0xA0 )
          {
            tb_Response[jJ] -= nSubstract << 4;
          }
          if( (tb_Response[jJ] & 0x0F) >= 0x0A )
          {
            tb_Response[jJ] -= nSubstract;
          }

          if( !isExtEncrypt )
          {
            tb_RHC[jJ << 1] = (byte)((tb_Response[jJ] >> 4 & 0x0F) + 0x30);
            tb_RHC[(jJ << 1) + 1] = (byte)((tb_Response[jJ] & 0x0F) + 0x30);
          }
        }
      }
      else
      {
        // Hex and converted formats start from the 8 raw bytes; format 2 converts them to decimal
        // through VDS_Utils and drops the first 4 characters.
        System.arraycopy(tb_Response, 0, tb_RHC, 0, 8);
        if( bOutputFormat == 2 )
        {
          strOutput.append(VDS_Utils.from8BytesToDEC2(tb_RHC));
          strOutput.delete(0, 4);
        }
      }

      if( isExtEncrypt )
      {
        if( bOutputFormat == 2 )
        {
          // Format 2 shifts bytes 2 to 9 down by two before scrambling.
          System.arraycopy(tb_Response, 2, tb_Response, 0, 8);
        }
        // The saved challenge byte goes into byte 6, so scrambleBytes mixes it with bytes 4 and 5.
        tb_Response[6] = bChallenge;
        scrambleBytes(tb_Response);
        if( bOutputFormat == 1 )
        {
          // Ext-encrypt hex output stores raw nibble values from 0 to 15 rather than characters;
          // the string builder later turns each one into a single hex digit.
          for( short jIx = 0; jIx < 8; ++jIx )
          {
            tb_RHC[jIx << 1] = (byte)(tb_Response[jIx] >> 4 & 0x0F);
            tb_RHC[(jIx << 1) + 1] = (byte)(tb_Response[jIx] & 0x0F);
          }
        }
        if( bOutputFormat == 0 )
        {
          for( short jIx = 0; jIx < 8; ++jIx )
          {
            tb_RHC[jIx << 1] = (byte)((tb_Response[jIx] >> 4 & 0x0F) + 0x30);
            tb_RHC[(jIx << 1) + 1] = (byte)((tb_Response[jIx] & 0x0F) + 0x30);
          }
        }
      }

      if( isFPwd )
      {
        // Counter value modulo 10, computed byte by byte
        short nCounterDigit = (short)((((nResponseCounter >> 8) & 0xFF) % 10) & 0x0F);
        // Computes (counter << 16 | shift) mod 10 with both read unsigned, one byte at a time.
        // Example: counter 1 and shift 2 give 65538, and the steps run 0, 1, 6, 8 to digit 8.
        nCounterDigit = (short)((((nCounterDigit << 8) + (nResponseCounter & 0xFF)) % 10) & 0x0F);
        nCounterDigit = (short)((((nCounterDigit << 8) + ((nShiftTimeSign >> 8) & 0xFF)) % 10) & 0x0F);
        nCounterDigit = (short)((((nCounterDigit << 8) + (nShiftTimeSign & 0xFF)) % 10) & 0x0F);
        byte bCounterDigit = (byte) nCounterDigit;

        // The digit becomes the second output character for hex and decimal, or position 1 of the
        // converted string when isFSign is set.
        if( bOutputFormat == 1 )
        {
          tb_RHC[0] = (byte)((tb_RHC[0] & 0xF0) + bCounterDigit);
        }
        if( bOutputFormat == 0 )
        {
          tb_RHC[1] = (byte)(bCounterDigit + 0x30);
        }
        if( bOutputFormat == 2 && isFSign )
        {
          strOutput.setCharAt(1, Integer.toString(bCounterDigit).charAt(0));
        }

        // Save the values
        writeShort( io_DynamicVector, (short)(iDVAppOffset + 34), nResponseCounter );
        // The only write this method makes to the dynamic vector; without isFPwd, the vector is
        // only read.
        writeShort( io_DynamicVector, (short)(iDVAppOffset + 36), nShiftTimeSign );
      }

      // The last decimal digit of the time step replaces the first output character. Example: step
      // 12345 puts 5 first.
      if( isXORT )
      {
        if( bOutputFormat == 1 )
        {
          tb_RHC[0] = (byte)((byte)(tb_RHC[0] & 0x0F) + ((byte)(int)(wTimeText % 10L) << 4));
        }
        if( bOutputFormat == 0 )
        {
          tb_RHC[0] = (byte)((byte)(int)(wTimeText % 10L) + 0x30);
        }
        if( bOutputFormat == 2 && isFDate )
        {
          strOutput.setCharAt(0, Long.toString(wTimeText % 10L).charAt(0));
        }
      } // isXORT

      // Include Final Check Sum Digit
      if( bAddCheckDigit )
      {
        // For hex, VDS_Utils turns the raw bytes into ASCII first; for decimal, the 16 ASCII
        // digits are used as they are. The check covers the first sResultLength characters.
        byte[] baResultGen = new byte[sResultLength << 1];

        if( bOutputFormat == 1 )
        {
          baResultGen = VDS_Utils.BytesToAscii(tb_RHC, 8);
        }
        if( bOutputFormat == 0 )
        {
          baResultGen = new byte[16];
          System.arraycopy(tb_RHC, 0, baResultGen, 0, 16);
        }

        byte bCheckChar;
        // The check character goes right after the result: at index sResultLength for decimal, or
        // into nibble sResultLength for hex. Example: 6 decimal digits put it at index 6, and the
        // length becomes 7; a result of -1 skips the digit.
        if( (bCheckChar = computeCheckChar( bOutputFormat == 0, baResultGen, sResultLength )) != -1 )
        {
          if( bOutputFormat == 1 )
          {
            bCheckChar = VDS_Utils.AsciiToHex_F( bCheckChar );
            if( sResultLength % 2 == 0 )
            {
              tb_RHC[sResultLength / 2] = (byte)(tb_RHC[sResultLength / 2] & 0x0F | bCheckChar << 4);
            }
            else
            {
              tb_RHC[sResultLength / 2] = (byte)(tb_RHC[sResultLength / 2] & 0xF0 | bCheckChar);
            }
          }
          if( bOutputFormat == 0 )
          {
            tb_RHC[sResultLength] = bCheckChar;
          }
          sResultLength++;
        }
      } // End of the Final Check CheckSum

      String strResult = "";

      int nResponseLength;
      // Response length is the low nibble of the app's length byte (0 means 16); host-code length
      // is the high nibble of its host-code byte.
      if( (nResponseLength = i_StaticVector[iSVAppOffset + VDS_Constant.SV_IDX_APPi_LNG] & 0x0F) == 0 )
      {
        nResponseLength = 16;
      }
      int nHostCodeLength = (i_StaticVector[iSVAppOffset + VDS_Constant.SV_IDX_APPi_RHC_LNG] & 0xF0) >> 4;

      if( bOutputFormat == 1 )
      {
        // Non-ext hex output writes 16 bytes as 2 hex digits each (32 characters) and cuts them to
        // the result length.
        for( int jIterate = 0; jIterate < 16; ++jIterate )
        {
          String sHex = Integer.toHexString(tb_RHC[jIterate] & 0xFF);
          if( !isExtEncrypt && sHex.length() == 1 )
          {
            sHex = "0" + sHex;
          }
          strResult = strResult + sHex.toUpperCase();
        }

        if( isExtEncrypt )
        {
          // Ext-encrypt entries are single nibbles, so the string holds 16 digits and the result
          // ends before position 14. Example: result length 8 takes characters 6 to 13. When
          // response plus host code reach 14 or more, the whole string is kept.
          if( nResponseLength + nHostCodeLength < 14 )
          {
            strResult = strResult.substring( 14 - sResultLength, 14 );
          }
        }
        else
        {
          strResult = strResult.substring( 0, sResultLength );
        }
      }

      if( bOutputFormat == 0 )
      {
        if( isExtEncrypt )
        {
          // The same window applies to the decimal ASCII digits.
          if( nResponseLength + nHostCodeLength < 14 )
          {
            strResult = new String(tb_RHC, 14 - sResultLength, sResultLength);
          }
        }
        else
        {
          strResult = new String(tb_RHC, 0, sResultLength);
        }
      }

      String sResponse;
      String sHostCode;

      if( bOutputFormat == 2 )
      {
        // Converted format: without the sign or date flags, the last response-plus-host characters
        // are kept with the host code first; otherwise the first ones are kept, with the response
        // first unless ext-encrypt is set.
        if( !isFSign && !isFDate )
        {
          // Keep the last characters only
          strOutput.delete(0, strOutput.length() - (nResponseLength + nHostCodeLength));
          String sDigits = strOutput.toString();
          sResponse = nResponseLength > 0 ? sDigits.substring(nHostCodeLength, nHostCodeLength + nResponseLength) : sDigits;
          sHostCode = nHostCodeLength > 0 ? sDigits.substring(0, nHostCodeLength) : "";
        }
        else
        {
          // Keep the first characters only
          strOutput.delete(nResponseLength + nHostCodeLength, strOutput.length());
          String sDigits = strOutput.toString();
          if( isExtEncrypt )
          {
            sResponse = nResponseLength > 0 ? sDigits.substring(nHostCodeLength, nHostCodeLength + nResponseLength) : sDigits;
            sHostCode = nHostCodeLength > 0 ? sDigits.substring(0, nHostCodeLength) : "";
          }
          else
          {
            sResponse = nResponseLength > 0 ? sDigits.substring(0, nResponseLength) : sDigits;
            sHostCode = nHostCodeLength > 0 ? sDigits.substring(nResponseLength, nResponseLength + nHostCodeLength) : "";
          }
        }

        if( bAddCheckDigit )
        {
          // Add the check digit at the end of the string
          byte[] baTmpOut = sResponse.getBytes();
          byte bCheckDigit = computeCheckChar(true, baTmpOut, (short)(baTmpOut.length));

          // Appends the check character's distance from '0' as a decimal number: '7' gives "7".
          sResponse = sResponse + (bCheckDigit - 0x30);
        }
      }
      else if( isExtEncrypt )
      {
        // Ext-encrypt strings hold the host code and then the response; other formats put the
        // response first. In both, a check digit extends the response by one character.
        sResponse = nResponseLength > 0 ? strResult.substring(nHostCodeLength, nHostCodeLength + nResponseLength + (bAddCheckDigit ? 1 : 0)) : strResult;
        sHostCode = nHostCodeLength > 0 ? strResult.substring(0, nHostCodeLength) : "";
      }
      else
      {
        sResponse = nResponseLength > 0 ? strResult.substring(0, nResponseLength + (bAddCheckDigit ? 1 : 0)) : strResult;
        sHostCode = nHostCodeLength > 0 ? strResult.substring(nResponseLength, nResponseLength + nHostCodeLength) : "";
      }

      return new DigipassOutput( sResponse, sHostCode );
    }
    catch (Exception ex) {
        // Any exception in generation, including out-of-range indexes, becomes -199.
        return new DigipassOutput( -199 );
    }
    
  }
  //=====================================================================================================
  // This method is the vdsComputeCheckChar function
  // Return value : byte CheckChar (ASCII) or -1 on an invalid character
  //=====================================================================================================
  private static byte computeCheckChar( boolean isDecimal, byte[] i_CodeToCheck, short sCharLength)
  {
    byte bTempLen;
    byte checkChar;
    short  i_Inter=0;

    byte b_CheckChar;

    // The modulus is 11 for decimal and 17 for hex, and the running value starts at modulus − 1.
    if( isDecimal) bTempLen = 11;
    else bTempLen = 17;

    // Initialize values
    checkChar = (byte)(bTempLen - 1);

    // Calculate Check Char
    for( short i = 0; i < sCharLength; ++i )
    {
      // Convert characters to byte values
      if( i_CodeToCheck[i] >= 0x30 && i_CodeToCheck[i] <= 0x39 )
      {
        // Both modes accept digits and hex letters in either case; any other byte returns -1.
        i_Inter = (short)(i_CodeToCheck[i] - 0x30);
      }
      else if( i_CodeToCheck[i] >= 0x61 && i_CodeToCheck[i] <= 0x66 )    //  'a'
      {
        i_Inter = (short)(10 + i_CodeToCheck[i] - 0x61);
      }
      else if( i_CodeToCheck[i] >= 0x41 && i_CodeToCheck[i] <= 0x46 )    //  'A'
      {
        i_Inter = (short)(10 + i_CodeToCheck[i] - 0x41);
      }
      else
      {
        return -1;
      }

      // Add byte value
      checkChar = (byte)(checkChar + i_Inter);

      // Check Max and subtract max value if necessary
      if( checkChar > (byte)(bTempLen - 1))
      {
        // Each step adds the value, reduces by modulus − 1 when above it, doubles, and reduces by
        // the modulus when above it. Example for "12" in decimal: 10 + 1 = 11 → 1, doubled to 2; 2
        // + 2 = 4, doubled to 8; the end value is 11 − 8 = 3, giving '3'.
        checkChar -= bTempLen - 1;
      }

      // Multiply check char by 2
      checkChar <<= 1;

      // Check Max and subtract max value if necessary
      if( checkChar > bTempLen)
      {
        checkChar -= bTempLen;
      }
    }

    checkChar = (byte)(bTempLen - checkChar);

    // Check Max and subtract max value if necessary

    if( checkChar == (byte)(bTempLen - 1))
    {
      // A final value of modulus − 1 maps to 0.
      checkChar = 0;
    }

    // Convert check char to ASCII code
    if( checkChar < 10 )
    {
      b_CheckChar = (byte)(checkChar + 0x30);
    }
    else
    {
      // Values 10 to 15 become uppercase 'A' to 'F', the characters isERCValid compares against.
      b_CheckChar = (byte)(checkChar + 0x41 - 10);
    }

    return b_CheckChar;
  }

  //=====================================================================================================
  // This method is the vdsActivationProcess function
  // Return value : vb_DeriveKey - Derived Activation Key
  //=====================================================================================================
  private static byte[] deriveActivationKey( String i_ActivationPassword,
      					  byte[] i_SerialNumber,
      					  byte[] i_DESKey,
      					  boolean i_bPwdWithPadding)
  {
    // Result: byte 0 is 0 on failure or 8 on success, followed by the 8 derived bytes.
    byte[] baDESData             = new byte[9];
    byte[] baDPDVKey             = new byte[8];
    byte[] baDES_TripleKey       = new byte[8];

    baDESData[0] = 0;

    // Octet0 = SERIAL NUMBER Octet0
    // Octet1 = SERIAL NUMBER Octet1
    // Octet2 = SERIAL NUMBER Octet2
    // Octet3 = SERIAL NUMBER Octet3 + SERIAL NUMBER Octet4
    // Octet4 = SERIAL NUMBER Octet5 + SERIAL NUMBER Octet6
    // Octet5 = SERIAL NUMBER Octet7 + SERIAL NUMBER Octet8
    // Octet6 = SERIAL NUMBER Octet8
    // Octet7 = SERIAL NUMBER Octet9

    for( int i = 0; i < 3; i++ )
    {
      // The third cipher input is built from the 10 ASCII serial bytes; the summed bytes wrap
      // within a byte.
      baDES_TripleKey[i] = i_SerialNumber[i];
    }

    // Built DES triple Key From Serial Number
    baDES_TripleKey[3] = (byte)(i_SerialNumber[3] + i_SerialNumber[4]);
    baDES_TripleKey[4] = (byte)(i_SerialNumber[5] + i_SerialNumber[6]);
    baDES_TripleKey[5] = (byte)(i_SerialNumber[7] + i_SerialNumber[8]);
    baDES_TripleKey[6] = i_SerialNumber[8];
    baDES_TripleKey[7] = i_SerialNumber[9];

    // Compute the Activation Password

    byte[] baCode = VDS_Utils.from_20DEC_2_To_8Bytes( i_ActivationPassword );

    byte[] baTemp;
    // Padding selects cipher mode 8 and sets parity at once; no padding selects mode 9 and keeps
    // the raw output.
    if (i_bPwdWithPadding) {
        // Calculate the DESKey
        baTemp = VDS_Crypto.vdsDESCipher( (byte)8, i_DESKey, baCode, baDES_TripleKey );
        // Set the DES Parity
        DESParameters.setOddParity( baTemp );
    }
    else {
    	baTemp = VDS_Crypto.vdsDESCipher( (byte)9, i_DESKey, baCode, baDES_TripleKey );
    }
    System.arraycopy( baTemp, 0, baDPDVKey, 0, 8 );

    // Set the DES Parity
    DESParameters.setOddParity( baDPDVKey );

    // A block passes only if all 8 bytes already had odd parity, so that setting parity changed
    // nothing. In the padded path parity was already set, so that path always passes.
    if( java.util.Arrays.equals( baDPDVKey, 0, 8, baTemp, 0, 8 ) )
    {
      baDESData[0] = 8;
      System.arraycopy( baTemp, 0, baDESData, 1, baDESData[0] );
    }

    return baDESData;
  }

  //=====================================================================================================
  // This method is the vdsComputePinHash function
  // Return value : int - 0 or -4 on invalid decimal PIN
  //=====================================================================================================
  private static int computePinHash( byte[] pin, byte bPinEncoding, byte[] o_PINHash )
  {
		int returnValue = 0;

		// The hash starts at zero, which is also the final result for encoding 0 and for any
		// encoding other than 1 and 2.
		for (int i = 0; i < 4; i++) {
			o_PINHash[i] = (byte) 0x00;
		}

		switch (bPinEncoding) {
		// No Encoding Bin
		case 0:
		    break;

		// Decimal BCD
		case 1:
		{
		    int dec = 0;
			boolean incr = true;

		    // Digits 1 to pin[0] are summed with every other digit doubled, starting with the
		    // first, and 9 is subtracted when a doubled digit exceeds 9. Example: "1234" gives 2 +
		    // 2 + 6 + 4 = 14, stored as 4.
		    for (int idx = 1; idx <= pin[0]; idx++)
			{
				int digit = (int) pin[idx] - 0x30;

				if (incr)
				{
					if ((digit << 1) > 9)
					{
					    dec += ((digit << 1) - 9);
					}
					else
					{
					    dec += (digit << 1);
					}
				}
				else
				{
				    dec += digit;
				}
				incr = !incr;
			}

			// A sum of 0 or less, such as an all-zero PIN, gives -4, yet the digit is still
			// written.
			if (dec <= 0)
			{
			    returnValue = -4;
			}

			o_PINHash[0] = (byte)(dec % 10);
			break;
		}

		// MD5
		case 2:
				{
					// MD5 covers bytes 1 to the end of the array rather than pin[0] bytes; only
					// the first 4 digest bytes are kept.
					byte[] bPIN = new byte[pin.length - 1];

					System.arraycopy(pin, 1, bPIN, 0, bPIN.length);

					MD5Digest md5 = new MD5Digest();

					byte[] bHash = new byte[md5.getDigestSize()];

					md5.update(bPIN, 0, bPIN.length);

					md5.doFinal(bHash, 0);

					System.arraycopy(bHash, 0, o_PINHash, 0, 4);
				}
				break;

		}

		return returnValue;
  }

  //=====================================================================================================
  // This method is the vdsComputeDynamicKey function
  // Return value : bResult - Derived DV Key
  //=====================================================================================================
  private static byte[] deriveDynamicKey( byte[] i_PIN, byte[] i_StaticVector, byte[] i_DynamicVector )
  {
    // Hash input: the PIN digits, then 10 serial bytes (3 from the static vector and 7 from the
    // dynamic vector), then 16 zero bytes.
    byte[] bResult;

    // Process bytes appended to the hash input
    byte[] Process = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};


    // PIN + serial number (10 bytes) + process bytes (16 bytes)
    byte bHashInput[] = new byte[i_PIN[0] + 10 + 16];

    // Copy the PIN
    System.arraycopy(i_PIN,1,bHashInput,0,i_PIN[0]);

    // Copy the Serial Number
    System.arraycopy(i_StaticVector,VDS_Constant.SV_IDX_SNP,bHashInput,i_PIN[0],VDS_Constant.SNP_LNG);
    System.arraycopy(i_DynamicVector,VDS_Constant.DV_IDX_SNS,bHashInput,i_PIN[0]+3,VDS_Constant.SNS_LNG);

    // Copy the Process Bytes
    System.arraycopy(Process,0,bHashInput,i_PIN[0]+10,16);


    // Define the Number of Iteration
    int bIteration = i_StaticVector[VDS_Constant.SV_IDX_ITERATION_NB] & 0x0F;

    // Hashes iteration count + 1 times with SHA-256 through VDS_Crypto; the first 16 bytes of the
    // last digest are the DV key. Example: low nibble 2 gives 3 rounds.
    for( int bI = 0; bI < bIteration + 1; bI++ )
    {
      bHashInput = VDS_Crypto.VDS_bHash(bHashInput,VDS_Crypto.SHA_256,32);
    }
    bResult = new byte[16];
    System.arraycopy(bHashInput,0,bResult,0,16);

    // Re-encrypt a DIGIPASS key stored with the previous derivation
    if( i_DynamicVector[0] == 0x38 )
    {
      // Dynamic byte 0 equal to 0x38 marks a stored key wrapped under the older PIN derivation; it
      // is unwrapped and rewrapped with the new key, and byte 0 is then cleared so this runs only
      // once.
      byte[] oldKey = new byte[16];
      String repeatedPIN = new String(i_PIN,1,i_PIN[0]);
      int loop = 1;
      // Doubles the PIN string until it exceeds 10 characters (at most 7 doublings) and keeps the
      // first 10 bytes. Example: "1234" → "12341234" → "1234123412341234", keeping "1234123412".
      while(loop < 8 && (repeatedPIN = repeatedPIN + repeatedPIN).length() <= 10)
      {
          loop++;
      }
      System.arraycopy(repeatedPIN.getBytes(),0,oldKey,0,10);
      // The last 6 seed bytes are dynamic bytes 3 to 8.
      System.arraycopy(i_DynamicVector,3,oldKey,10,6);


      byte[] baMasterKey = new byte[16];
      System.arraycopy(i_StaticVector,5,baMasterKey,0,16);

      // Compute the OLD KEY
      for( int bI = 0; bI <= (i_StaticVector[VDS_Constant.SV_IDX_ITERATION_NB] & 0x0F); bI++)
      {
        // The 16-byte seed is encrypted with the static master key (bytes 5 to 20) iteration count
        // + 1 times.
        oldKey = VDS_Crypto.vdsDESCipher( VDS_Crypto.ENCR_T, baMasterKey, oldKey, null );
      }

      byte[] baTmp = new byte[16];

      System.arraycopy(i_DynamicVector,VDS_Constant.DV_IDX_DES1KEY,baTmp,0,16);
      baTmp = VDS_Crypto.vdsDESCipher( VDS_Crypto.DECR_S, oldKey, baTmp, null );
      baTmp = VDS_Crypto.vdsDESCipher( VDS_Crypto.ENCR_S, bResult, baTmp, null );

      // Save the value
      System.arraycopy(baTmp,0,i_DynamicVector,VDS_Constant.DV_IDX_DES1KEY,baTmp.length);
      // Clearing the marker makes every later call skip this rewrap.
      i_DynamicVector[0] = 0;
    }

    return bResult;
  }

  //=====================================================================================================
  private static short readShort(byte[] data, short offset)
  {
    // Reads a big-endian pair and casts it to a signed short: 0xFF 0xFF reads as -1.
    return (short) (
		    ((data[offset] & 0xff) << 8) |
		    (data[offset + 1] & 0xff)
	    );
  }

  //=====================================================================================================
  private static void writeShort(byte[] data, short offset, short value)
  {
    byte [] tmp = new byte[2];
    tmp[(byte)1] = (byte) (value >>> (byte)8);
    tmp[(byte)0] = (byte) (value);
    // Writes the high byte first, the inverse of readShort.
    data[offset] = tmp[(byte)1];
    data[offset + 1] = tmp[(byte)0];
  }

  //=====================================================================================================
  private static void clearBytes(byte[] value)
   {
   	  // The index is a byte, so this suits arrays of up to 127 elements; every caller here passes
   	  // 20 bytes or fewer.
   	  for(byte i=0; i<value.length; i++)
   	  {
   		 value[i]=0;
   	  }
   }

  //=====================================================================================================
  private static void resetDynamicVector( byte[] i_DynamicVector )
  {
      // Clears the state bytes 0 and 1, bytes 10 to 25 where vdsActivate stores the wrapped key,
      // bytes 38 to 41 and everything from byte 46 on. The serial (2 to 8), tries byte 9, and
      // bytes 26 to 37 and 42 to 45 are kept.
      for(int bI=0; bI<2; bI++)
      {
	          i_DynamicVector[bI] = 0;
      }
      for(int bI=10; bI<26; bI++)
      {
       	  i_DynamicVector[bI] = 0;
      }
      for(int bI=38; bI<42; bI++)
      {
 	      i_DynamicVector[bI] = 0;
      }
      for(int bI=46; bI<i_DynamicVector.length; bI++)
      {
 		  i_DynamicVector[bI] = 0;
      }
  }

  //=====================================================================================================
  public boolean isHighSecurity( byte[] staticVector )
  {
	// A non-zero static byte 22 decides through bit 0x20; otherwise static byte 21 must equal
	// 0x2F.
	if( staticVector[22] != 0x00 )
    {
	  return ((staticVector[22] & (byte) 0x20) == 0x20);
    }

    return (staticVector[21] == (byte) 0x2F);
  }
  
  //=====================================================================================================
  private static int countDataFields(byte[] i_DataFields)
  {
    int nLength = 0;
    int nOffset = 0;
    int nCount = 0;
    boolean bMore = true;

    while( bMore )
    {
      // Skip to the length byte of the next datafield
      nOffset = nOffset + nLength + 1;
      // Walks the length bytes from offset 1 and counts non-empty fields until an empty one or the
      // count byte is reached. Example: {2, 3,'1','2','3', 1,'9'} reads lengths 3 and 1 and
      // returns 2.
      nLength = i_DataFields[nOffset];
      if( nLength > 0 )
      {
        nCount ++;
      }
      bMore = (nLength > 0) && (nCount < i_DataFields[0]);
    }
    return nCount;
  }

  //=====================================================================================================
  private static int scrambleBytes(byte[] i_Input)
  {
    byte[] b_TempL = new byte[18];
    byte[] nibbles = new byte[2];

    // Each of 6 rounds substitutes bytes 4 to 6 through the table and then rotates their six
    // nibbles right by one; bytes outside 4 to 6 are untouched, and the return value is always 0.
    for (byte bRound = 0; bRound < 6; bRound++)
    {
      // Substitute bytes 4 to 6
      for (byte bI = 0; bI < 3; bI++)
      {
        b_TempL[bI * 2 + 0] = (byte)((i_Input[bI + 4] & 0xF0) >> 4);
        b_TempL[bI * 2 + 1] = (byte)(i_Input[bI + 4] & 0x0F);

        nibbles[0] = b_TempL[bI * 2 + 0];
        nibbles[1] = b_TempL[bI * 2 + 1];
        // (high << 4) + low rebuilds the unsigned byte value, from 0 to 255, as the table index.
        i_Input[bI + 4] = (byte)substitutionTable[(nibbles[0] << 4) + nibbles[1]];
      }

      // Rotate the nibbles of bytes 4 to 6
      b_TempL[6] = (byte)(i_Input[6] & 0x0F);
      // Nibble rotation: bytes 12 34 56 become 61 23 45, with the low nibble of byte 6 moving to
      // the top of byte 4.
      i_Input[6] = (byte)(((i_Input[5] & 0x0F) << 4) + ((i_Input[6] & 0xF0) >> 4));
      i_Input[5] = (byte)(((i_Input[4] & 0x0F) << 4) + ((i_Input[5] & 0xF0) >> 4));
      i_Input[4] = (byte)(((b_TempL[6] & 0x0F) << 4) + ((i_Input[4] & 0xF0) >> 4));
    }
    return 0;
  }

  //=====================================================================================================
  public boolean isERCValid( String erc )
  {
	String strResultNoECS;
	byte[] baResultNoECS;

    // An empty string throws StringIndexOutOfBoundsException here.
    char ECS = erc.charAt(erc.length() - 1);

    strResultNoECS = erc.substring (0, erc.length() - 1);

    baResultNoECS = strResultNoECS.getBytes();

	// Hex mode, so the expected last character is a digit or an uppercase letter from A to F.
	byte bDPIN_LastDecimal = computeCheckChar(false, baResultNoECS,(short)baResultNoECS.length);

	return ((char)bDPIN_LastDecimal == ECS)?  true : false;
  }
  
  //=====================================================================================================
  private static byte getMaxTries(byte[] i_StaticVector) {
	  // The low nibble of static byte 50 gives a retry maximum from 0 to 15.
	  return (byte)(i_StaticVector[50] & 0x0F);
  }

  //=====================================================================================================
  // This method checks the content of datafields
  // Return value : int 0 for no error or an error ( -108 invalid character / -109 datafield too large )
  //=====================================================================================================
  private static int validateDataFields(byte[] i_DataFields, boolean isdecOpe)
  {
    // A null or empty buffer passes, and computeResponse then treats it as having no fields.
    if( i_DataFields == null || i_DataFields.length == 0 )
    {
    	return 0;
    }

    int index = 0;
    int dataIndex = 1; // first byte of datafields is the count of datafields
    int dfCount = 0;
    byte bytLen = 0;
    int max = 16;

    dfCount = (int)i_DataFields[index];

    // Walks at most the byte-0 count of fields and stops early at the end of the buffer.
    while ((index < dfCount) && ( dataIndex < i_DataFields.length )) // validata all datafields
    {
    	bytLen = i_DataFields[dataIndex];

    	// 16 bytes max for datafield
    	if (bytLen > max)
    	{
        	// A field longer than 16 characters returns -109 before any of its characters is
        	// checked.
        	return -109;
    	}

    	for (int i = 0; (i < bytLen) && ((dataIndex + 1 + i) < i_DataFields.length); ++i)
    	{
    		int currentPos = dataIndex + 1 + i;

    		// always uppercase
    		if ((i_DataFields[currentPos] >= 0x61) && (i_DataFields[currentPos] <= 0x7A))
    		{
    			// Lowercase a to z is upper-cased in the caller's array, so callers see the
    			// changed bytes afterwards.
    			i_DataFields[currentPos] -= 0x20;
    		}

    		if (isdecOpe)
    		// decimal and uppercase letters
    		{
    			// Decimal mode accepts digits and A to Z; any other character returns -108.
    			if (!((i_DataFields[currentPos] >= 0x30) && (i_DataFields[currentPos] <= 0x39)) &&
    			    !((i_DataFields[currentPos] >= 0x41) && (i_DataFields[currentPos] <= 0x5A)))
    			{
    				return -108;
    			}
    		}
    		else
    		// decimal and hexadecimal letters
    		{
    			// Hex mode accepts only digits and A to F.
    			if (!((i_DataFields[currentPos] >= 0x30) && (i_DataFields[currentPos] <= 0x39)) &&
    			    !((i_DataFields[currentPos] >= 0x41) && (i_DataFields[currentPos] <= 0x46)))
    			{
    				return -108;
    			}
    		}
    	}
    	// continue for next datafield, until count of datafields reached (or end of buffer)
    	dataIndex += (bytLen + 1);
    	index++;
    }
	   
	return 0;
  }
} // DP4Java
