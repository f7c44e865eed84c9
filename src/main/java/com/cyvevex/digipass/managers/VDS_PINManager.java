package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.VDS_Constant;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Utils;

/**
 * This is the PIN Manager helping applications to manage the security of their PIN
 * data. You can either use a byte array or a String to represent a PIN.
 *
 * */
public class VDS_PINManager 
{
    /**
     * The constructor replaces this array with the caller's SV array itself, so changes made by
     * the native calls are shared with the caller.
     */
    private byte [] sv = new byte [56];
    private byte [] pinDigits = new byte [11]; // pinDigits[0] = length
    /**
     * The DV is kept in this 56-byte array, and setDV copies into it.
     */
    private byte [] dv = new byte [56];
    private String pin ;
    
    private DP4Java dp4Java ;
    
    /**
     * Creates a new <code>VDS_PINManager</code> using the <code>pin</code>, <code>sv</code> and <code>dv</code>.
     * @param pin the pin to be managed
     * @param sv the Secure Values of the Digipass to be managed
     * @param dv the Dynamic Values of the Digipass to be managed
     * @throws VDS_PINException if the <code>sv</code> holds improper values or the <code>pin</code> is too short
     */
    public VDS_PINManager(DP4Java dpJav, String pin, byte []sv, byte []dv) throws VDS_PINException
    {
        int err= 0;
        dp4Java = dpJav;
        this.sv = sv;
        // The PIN check runs before the SV checks, so a too-short PIN reports -114 even when the
        // SV is invalid. sv must already be assigned, because setPINValue reads it.
        setPINValue(pin);
        byte pinCheckLevel;
        pinCheckLevel=this.sv[VDS_Constant.SV_IDX_PIN_CHK_LVL]; 
        
        // only the first failing check is reported
        if((pinCheckLevel&0xFF)!=1 & (pinCheckLevel&0xFF)!=2 & (pinCheckLevel&0xFF)!=0 & (pinCheckLevel&0xFF)!=15 ) //PackingRule
              err = -24;
        else if((this.sv[VDS_Constant.SV_IDX_PIN_MIN_LNG]&0xFF) < 0 | (this.sv[VDS_Constant.SV_IDX_PIN_MIN_LNG]&0xFF) > 15) //MinLenPIN
              err = -25;
        else if((this.sv[25]&0xFF)!=0 & (this.sv[25]&0xFF)!=1 & (this.sv[25]&0xFF)!=2) //PINAlgo
             err = -26;  
        else if((this.sv[26]&0xFF) < 0 | (this.sv[26]&0xFF) > 15) //NumberOfUserDVs
            err = -27;
        else if((this.sv[27]&0xFF) < 0 | (this.sv[27]&0xFF) > 15) //SV Version
            err = -28;
        else if((this.sv[28]&0xFF) < 0 | (this.sv[28]&0xFF) > 255) //InitialSCounter
            err = -29;
        else if((this.sv[29]&0x0F&0xFF) < 0 | (this.sv[29]&0x0F&0xFF) > 255) //AOS
            err = -30;
        else if(((this.sv[29]&0xF0)>>4&0xFF) < 0 | ((this.sv[29]&0xF0)>>4&0xFF) > 255)
            err = -33;
        else if((this.sv[30]&0xFF)!=0 & (this.sv[30]&0xFF)!=1) //ActiNum
            err = -31;
        
        
        // When the SV is invalid, the exception is thrown before the DV is copied.
        if(err<0) throw new  VDS_PINException(err);
        
        setDV(dv);
        if(err<0) throw new  VDS_PINException(err);
        
    }
    
    /**
     * Modifies the PIN value of the application. You use it for example during the PIN
     * change process.
     * @param pin the new PIN to set
     * @throws VDS_PINException if the <code>pin</code> is shorter than the minimum PIN length of the Digipass held in the manager
     */
    public void setPINValue(String pin) throws VDS_PINException
    {
        int err=0;
        int pinsize=0;
        
        if(pin==null || "".compareTo(pin)==0)
        {
            if(sv[VDS_Constant.SV_IDX_PIN_CHK_LVL]==VDS_Constant.SEC_LVL_NONE)
            {
                // With check level NONE, an empty PIN is built from SV bytes 5, 7, ..., 15 as
                // unpadded lower-case hex. For example, 0x0A gives "a" and 0x1F gives "1f".
                Integer temp=sv[5]&0xFF;
                pin=Integer.toHexString(temp);
                temp=sv[7]&0xFF;
                pin+=Integer.toHexString(temp);
                temp=sv[9]&0xFF;
                pin+=Integer.toHexString(temp);
                temp=sv[11]&0xFF;
                pin+=Integer.toHexString(temp);
                temp=sv[13]&0xFF;
                pin+=Integer.toHexString(temp);
                temp=sv[15]&0xFF;
                pin+=Integer.toHexString(temp);
            }
        }
        
        if(pin!=null) pinsize=pin.length() ;
        
        if(pinsize < sv[VDS_Constant.SV_IDX_PIN_MIN_LNG])  //MinLenPIN
            err  += -114;
        // The pin field is updated even when the length check throws, while pinDigits keeps its
        // previous value.
        this.pin = pin;
         
        if(err<0) throw new  VDS_PINException(err);
        
        this.pinDigits = VDS_Utils.DigitsToBytesLngIn0 (pin);
         
    }
    
    /**
     * Method that checks the validity of the PIN held by <code>this</code> and
     * modifies DV accordingly.
     * @param dvKey receives the DV key
     * @return the result of the PIN validation: a valid code or a PIN error code
     */
    public VDS_ApplicationError validPIN(byte[] dvKey)
    {
        // On success the result is 0 with attemptsLeft -1.
        int err = 0,attemptsLeft=-1;
        // Check the PIN min size before call vdspin
        if(pinDigits[0] < (sv[VDS_Constant.SV_IDX_PIN_MIN_LNG]&0xFF)) return new VDS_ApplicationError(-32);
        
        else
        {
            if (!dp4Java.vdsPINManagement(sv, dv, pinDigits, dvKey))
            {
                // error part
                err=-101;
                // dv[1] is read after the call, so it reflects the state that the call left.
                // Values other than 1-3 keep -101 with attemptsLeft -1.
                switch(dv[1])
                {
                    case 1:
                            attemptsLeft = dv[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER];
                    break;
                    case 2:
                            attemptsLeft = dv[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER];
                            err = -105;
                    break;
                    case 3:
                            attemptsLeft = dv[VDS_Constant.DV_IDX_PIN_FATAL_COUNTER]+dv[VDS_Constant.DV_IDX_PIN_WAIT_COUNTER];
                    break;
                }       
            }
        }
        return (new VDS_ApplicationError(err,attemptsLeft));
        
    }
    
    /**
     * Same as {@link #weakPINControlEx}.
     * This method checks if the PINs respect a simple weakness check according to the following rules:
     * PIN must have different digits and must respect one of the following rules:
     * - no replication of the digits
     * - no increase or decrease value from a digit to the other
     * @param oldPINS the old PIN value
     * @param newPINS the new PIN
     * @return <code>0</code> if the new PIN is valid, <code>-102</code> if it is empty,
     *         equal to <code>oldPINS</code> or weak
     */
    public int weakPINControl(String oldPINS, String newPINS)
    {
		return weakPINControlEx(oldPINS, newPINS);
    }

    /**
     * This method checks if the PINs respect a simple weakness check according to the following rules:
     * PIN must have different digits and must respect one of the following rules:
     * - no replication of the digits
     * - no increase or decrease value from a digit to the other
     *
     * @param oldPINS the old PIN value
     * @param newPINS the new PIN
     * @return <code>0</code> if the new PIN is valid, <code>-102</code> if it is empty,
     *         equal to <code>oldPINS</code> or weak
     */
    public static int weakPINControlEx(String oldPINS, String newPINS)
    {
    	int ret = -102;
    	
        // If "PIN" is empty return error
    	if (newPINS == null || "".compareTo(newPINS) == 0)
    		return ret;
    	
        int taille = newPINS.length();
        
        //Check for duplicate PINS
        if (oldPINS != null && oldPINS.length() == taille)
        	if(oldPINS.compareTo(newPINS) == 0) 
        		return -102;

        boolean oPinIsNum = false;
        
        if(VDS_Utils.isDec(newPINS)) oPinIsNum = true ;
        
        // The steps between consecutive chars are compared. A PIN of 1 or 2 chars never has two
        // steps to differ, so it is always rejected.
        int tabNumericValue[] = new int[taille-1];
        byte pnBytes[];
        pnBytes = newPINS.getBytes();
        for (int i=0;i<taille-1;i++){
        	tabNumericValue[i] =  (pnBytes[i] -  pnBytes[i+1]);
        	if (oPinIsNum){
        		// For decimal PINs, steps wrap modulo 10 into -4..5, so "8901" has the constant
        		// step -1 and is rejected.
        		if(tabNumericValue[i]>5){
        			tabNumericValue[i]-=10;
        		} else if (tabNumericValue[i]<=-5){
        			tabNumericValue[i]+=10;
        		}
        	}
        }
        // the PIN is accepted only if the step between digits is not constant
        for(int i=1;i<taille-1;i++){
        	// A single differing step is enough to accept the PIN.
        	if (tabNumericValue[i]!= tabNumericValue[i-1]){
        		ret =  0;
        	}
        }
        
        return ret;
    }

    /**
     * Method that provides a new PIN for the Digipass application.
     * @param oldPIN the current PIN
     * @param newPIN the new PIN to set
     * @param newDVKey receives the new DV key
     * @return <code>0</code>if there are no errors. A non 0 code if any error occurs
     */
    public int setNewPIN(String oldPIN, String newPIN, byte[] newDVKey)
    {
       return setNewPIN (VDS_Utils.DigitsToBytesLngIn0 (oldPIN), VDS_Utils.DigitsToBytesLngIn0 (newPIN), newDVKey);
    }
    
    /**
     * Method that provides a new PIN for the Digipass application.
     * @param oldPIN the current PIN
     * @param newPIN the new PIN to set
     * @param newDVKey receives the new DV key
     * @return <code>0</code>if there are no errors. A non 0 code if any error occurs
     */
    public int setNewPIN(byte[] oldPIN, byte[] newPIN, byte[] newDVKey)
    {
        int ret=dp4Java.vdsSetNewPIN(sv,dv,oldPIN, newPIN, newDVKey);
        
        if (ret==0)
        {
            // The stored PIN changes only when the native call returns 0, and any other code is
            // passed through.
            pinDigits = newPIN.clone();
            pin = VDS_Utils.BytesLngIn0ToDigitsNoLng(newPIN);
        }
        
        return ret;
    }
    
    /**
     * Method that return the dynamic values to be stored by the caller.
     * @return the dynamic values to be stored by the caller.
     */
    public byte[] getDV()
    {
        // This returns the internal array, not a copy.
        return dv;
    }
    
    /**
     * Method that set the dynamic values to be stored by the caller. Used for example in the 
     * PIN change method.
     * @param dv the dynamic values to be stored by the caller
     */
    public void setDV(byte[] dv)
    {
        // Input longer than 56 bytes throws ArrayIndexOutOfBoundsException. Shorter input leaves
        // the trailing bytes as they were.
        System.arraycopy(dv, 0, this.dv, 0, dv.length);
    }
    
    /**
     * Method to get the PIN value held by <code>this</code>
     * @return the PIN value held by <code>this</code>
     */
    public String getPIN()
    {
        return pin;
    }
    
}
