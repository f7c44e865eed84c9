package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;

/**
 * The application manager keeps its state under the keys "sv" and "dv". It reads them after
 * update() and calls write() after every setBytes. A null from getBytes leaves it without sv or
 * dv, which it reports as errors -34 and -35.
 */
public interface IVDS_Storage {
    /**
     * This method is to be called in order to make modifications done in the application permanent
     * within the permanent storage.
     */
    public void write() throws VDS_StorageException;

    /**
     * This method is to be called in order to find out if the permanent storage is used by another
     * instance of a storage. Typically a multi application situation. If the implementation of this
     * provided class can always being sure to be the only instance of running storage in the environment
     * then this method can be empty.
     */
    public void update() throws VDS_StorageException;

    /**
     * This method is used to retrieve a certain member of type string, stored in the memory.
     *
     * @param sID is a string provided to identify which value is to be retrieved
     * @return the string associated with the provided id sID, or null
     * if such an object can't be found
     */
    public String getString(String sID) throws VDS_StorageException;

    /**
     * This method is used to retrieve a certain member of type array of byte, stored in the memory.
     *
     * @param sID is a string provided to identify which value is to be retrieved
     * @return the array of byte associated with the provided id sID, or null
     * if such an object can't be found
     */
    public byte[] getBytes(String sID) throws VDS_StorageException;

    /**
     * This method is used to store a member of type string, to the memory.
     *
     * @param sID is a string provided to identify which value is to be set
     * @param sVal is the new value to be stored
     */
    public void setString(String sID, String sVal) throws VDS_StorageException;

    /**
     * This method is used to store a member of type array of byte, to the memory.
     *
     * @param sID is a string provided to identify which value is to be set
     * @param bVal is an array of byte to be stored
     */
    public void setBytes(String sID, byte[] bVal) throws VDS_StorageException;

    /**
     * This method is used to indicate that the application is being completely closed.
     */
    public void close();
}
