package com.raltebex.filestore.client;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class used to provide informatation about the backup status of a file.
 */
public class FSBackupRecord implements Serializable {
    
    private String name;
    private long lastModified;
    private boolean errorFlag;
    
    /**
     * Constructor used for creating a brand new record.
     */
    public FSBackupRecord(String name, long lastModified, boolean errorFlag) {
        this.name = name;
        this.lastModified = lastModified;
        this.errorFlag = errorFlag;
    }
    
    /**
     * Constructor used to create a record from an array list.
     */
    public FSBackupRecord(ArrayList values) {
        this.name = (String)values.get(0);
        this.lastModified = ((Long)values.get(1)).longValue();
        this.errorFlag = ((Boolean)values.get(2)).booleanValue();
    }
    
    public String getName() {
        return this.name;
    }
    
    public long getLastModified() {
        return this.lastModified;
    }
    
    public boolean getErrorFlag() {
        return this.errorFlag;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(String.valueOf(name));
        sb.append(", ");
        sb.append(Long.toString(lastModified));
        sb.append(", ");
        sb.append(Boolean.toString(errorFlag));
        return sb.toString();
    }
    
    /**
     * Returns the record as a list of its values, in the order the list constructor reads them.
     */
    public ArrayList getArrayList() {
        ArrayList retval = new ArrayList();
        retval.add(name);                      // String
        retval.add(new Long(lastModified));    // Long
        retval.add(new Boolean(errorFlag));    // Boolean
        return retval;
    }

}
