/*
 * Orders FSBackupRecord objects by name using String.compareTo, so sorting follows plain string
 * order of the file paths.
 */
package com.raltebex.filestore.client;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Class used to compare FSBackupRecords.
 */
public class  FSBackupRecordComparator implements Comparator,Serializable {

    /**
     * Compare file paths. 
     *
     */
    public int compare(Object o1, Object o2) throws ClassCastException {
        String s1 = null;
        String s2 = null;
        
        if( o1 instanceof FSBackupRecord && o2 instanceof FSBackupRecord ) {
            s1 = ((FSBackupRecord)o1).getName();
            s2 = ((FSBackupRecord)o2).getName();
        }
        // A non-record argument leaves its name null, so both a wrong type and a record with a
        // null name throw here.
        if( s1 == null || s2 == null ) throw new ClassCastException();
            
        return s1.compareTo(s2);
    }
}
