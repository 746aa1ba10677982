/*
 * Describes one file or directory by its name, its modification time in milliseconds and its
 * length in bytes. A length of -1 marks a directory. Names may use either separator:
 * getUnixFileName normalises them for comparison, and getArrayList flattens the four fields in a
 * fixed order.
 */
package com.raltebex.filestore.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Description: object encapsulating properties of a file, i.e. the modified date or indication that this object
 * represents a directory.</p>
 */

public class FileProperties implements Serializable {
    static final long serialVersionUID = -8176639925749632952L;

    /** Full file name (including path information) */
    private String fileName;

    /** last modified date in milliseconds */
    private long lastModified;
    
    /** length of file in bytes */
    private long length;
    
    /** true if file object represents a directory name, otherwise false */
    private boolean isDirectory;

    /**
     * Initiates a normal fileProperties object
     */
    public FileProperties(String fileName, long lastModified, long length) {
        this.fileName = fileName;
        this.lastModified = lastModified;
        this.length = length;
        // Only a length of exactly -1 counts as a directory, matching the two-argument
        // constructor; any other length, including 0, is a file.
        this.isDirectory = (length == -1);
    }

    public FileProperties(String fileName, long lastModified) {
        this.fileName = fileName;
        this.lastModified = lastModified;
        this.length = -1;
        this.isDirectory = true;
    }
    
    public FileProperties() {
        this.fileName = "";
        this.lastModified = 0;
        this.length = 0;
        this.isDirectory = false;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getUnixFileName() {
        return convertToUnix(this.fileName);
    }

    /* converts windows filenames to unix */
    public static String convertToUnix(String fileNameToConvert) {
        // Only the first character is checked, and a leading slash is added when it is neither
        // separator. Examples: "dir\a.txt" and "\dir\a.txt" both become "/dir/a.txt", and an empty
        // name becomes "/".
        if ((fileNameToConvert.indexOf('/') == 0) || (fileNameToConvert.indexOf('\\') == 0)) {
            return (fileNameToConvert.replace('\\', '/'));
        } else {
            return ("/" + fileNameToConvert.replace('\\', '/')) ;
        }
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public long getLength() {
        return this.length;
    }
    
    public boolean getIsDirectory() {
        return this.isDirectory;
    }

    public void setFileName(String f) {
        this.fileName = f;
    }

    public boolean setLastModified(String rootDir, long time) {
        // The stored name is appended to rootDir with no separator added, so one of them must
        // supply it. This returns the result of File.setLastModified and leaves the lastModified
        // field unchanged.
        File f = new File(rootDir + this.getFileName());
        return f.setLastModified(time);
    }
    
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    public void setLength(long length) {
        this.length = length;
    }
    
    public void setIsDirectory(boolean isDir) {
        this.isDirectory = isDir;
    }

    public String toString() {
        return this.getFileName() + ", " + Long.toString(this.getLastModified()) + ", " + Long.toString(this.getLength());
    }
    
    public ArrayList getArrayList() {
        ArrayList retval = new ArrayList();
        retval.add(this.fileName);
        retval.add(new Long(this.lastModified));
        retval.add(new Long(this.length));
        retval.add(new Boolean(this.isDirectory));
        return retval;
    }
}
