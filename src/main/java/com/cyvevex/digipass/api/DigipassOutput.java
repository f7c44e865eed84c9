package com.cyvevex.digipass.api;

import java.util.Hashtable;

/**
 * Result of a Digipass operation: either an info table, a response with its
 * host code, or an error code.
 */
public class DigipassOutput {

    private String dpResponse;
    private Hashtable info;
    private String rhc;
    /**
     * Defaults to 0, so the info and response constructors count as success. VDS_ApplicationError
     * treats any nonzero value as a failure.
     */
    private int errorCode = 0;


    /**
     * get the info table
     */
    public Hashtable getInfo() {
        return info;
    }

    /**
     * set the info table
     */
    public void setInfo(Hashtable obj) {
        info = obj;
    }

    /**
     * DigipassOutput constructor holding an info table
     */
    public DigipassOutput(Hashtable info) {
        this.info = info;
    }

  /**
   * Holds a generated response and its host code. The info table stays null and the error code
   * stays 0.
   */
  public DigipassOutput(String dpResponse, String rhc)
  {
	  this.dpResponse = dpResponse;
	  this.rhc = rhc;
  }

    /**
     * DigipassOutput constructor holding an error code
     */
    public DigipassOutput(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDpResponse() {
    	return dpResponse;
    }

    public String getRhc() {
    	return rhc;
    }

    public int getErrorCode() {
    	return errorCode;
    }

}
