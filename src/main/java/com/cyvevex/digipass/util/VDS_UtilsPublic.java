/*
 * Exposes a fixed set of VDS_Utils conversions, date/time and string helpers as public static
 * methods. Each method forwards its arguments unchanged to the VDS_Utils method of the same name
 * and returns that result, adding no logic, checks or state of its own.
 */
package com.cyvevex.digipass.util;

import java.util.Calendar;

public class VDS_UtilsPublic {

	static public String BytesToDigits(final byte b[]) {
		return VDS_Utils.BytesToDigits(b);
	}

	static public byte[] HexStringToBytes(final String szBuf) {
		return VDS_Utils.HexStringToBytes(szBuf);
	}

	static public String BytesToHexString(final byte b[]) {
		return VDS_Utils.BytesToHexString(b);
	}

	static public String myFormatDate(Calendar theDate, String szFormat) {
		return VDS_Utils.myFormatDate(theDate, szFormat);
	}

	/**
	 * The shift value is passed through as given; its units and sign follow VDS_Utils.
	 */
	static public Calendar calculatedServerGMTDateTime(long csTimeShift) 
	{		
		return VDS_Utils.calculatedServerGMTDateTime(csTimeShift);
	}

	static public String getFormattedGMTDateTime() {
		return VDS_Utils.getFormattedGMTDateTime();
	}

	static public String getGMTDateTime() {
		return VDS_Utils.getGMTDateTime();
	}

	static public byte[] BytesToAscii(byte[] data, int radix) {
		return VDS_Utils.BytesToAscii(data, radix);
	}

	static public int isSVCorrect(final String szToCheck) {
		return VDS_Utils.isSVCorrect(szToCheck);
	}

	static public String strReplaceAll(String s, String delimiter, String replacement) {
		return VDS_Utils.strReplaceAll(s, delimiter, replacement);
	}

	static public String[] strSplit(String s, String delimiter) {
		return VDS_Utils.strSplit(s, delimiter);
	}

	/**
	 * Two overloads accept the server time as text or as a long, and each forwards to the matching
	 * VDS_Utils overload.
	 */
	static public long getCSTimeShiftFromServerTime(String szServerTime) {
		return VDS_Utils.getCSTimeShiftFromServerTime(szServerTime);
	}

	static public long getCSTimeShiftFromServerTime(long lServerTime) {
		return VDS_Utils.getCSTimeShiftFromServerTime(lServerTime);
	}

	static public boolean isTimeBased(byte[] i_sv) {
		return VDS_Utils.isTimeBased(i_sv);
	}

	static public String bytesToHexaString(byte[] bArray) {
		return VDS_Utils.bytesToHexaString(bArray);
	}
}
