/*
 * Wraps the MIDP record store so that each named store holds a single record. readRecord returns
 * the bytes of record 1, or null on any failure, a missing store included. writeRecord deletes the
 * store and creates it again with the data as its only record, which is record 1 in a new store.
 * Every exception is swallowed.
 */
package com.talvatec.akatis;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{

    private static final RecordStorage instance = new RecordStorage();
    
    public static RecordStorage getInstance()
    {
        return instance;
    }
    
    private RecordStorage()
    {
        
    }
    
    public static byte[] readRecord(String storeName)
    {
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(1);
        }
        catch(Exception e)
        {
            
        }
        // Runs on failure too; when the open failed, rs is null and closeStore swallows the
        // resulting exception.
        closeStore(rs);
        return data;
    }

    public static void writeRecord(String storeName, byte[] data)
    {
        RecordStore rs = null;
        deleteStore(storeName);
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            // A failure here leaves no store, so the next read returns null.
            rs.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {

        }
        closeStore(rs);
    }

    
    private static void closeStore(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
    
    private static void deleteStore(String storeName)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e)
        {
        }
    }

    public final String readString(String storeName, String defaultValue)
    {
        byte[] data = readRecord(storeName);
        if(data == null)
            return defaultValue;
        // Bytes are read and written with the platform default encoding.
        return new String(data);
    }
    public final void writeString(String storeName, String value)
    {
        writeRecord(storeName, value.getBytes());
    }
}
